/*
 * In one constructor, creates a colour texture of the given target and format, a 16-bit depth
 * renderbuffer of the same size, and a framebuffer object that joins them, then unbinds all three.
 * RenderManager.bindFrameBuffer reads fbo, width and height to draw into it. Afterwards,
 * bindColorTexture lets a later pass sample what was drawn.
 */
package valrarix._engine20;

/** An off-screen target: a colour texture plus a depth renderbuffer. */
public class FrameBuffer {
	/**
	 * Package-visible so RenderManager can bind it and size its viewport.
	 */
	final int fbo, width, height;
	/**
	 * The texture target given by the caller, reused by every later bind.
	 */
	private final int target, colorTexture;

	public FrameBuffer(GL20 gl, int width, int height, int target, int format) {
		this.width = width;
		this.height = height;
		this.target = target;
		// One array receives all three names: slot 0 is the texture, slot 1 the renderbuffer and
		// slot 2 the framebuffer.
		int[] id = new int[3];
		gl.glGenTextures(1, id, 0);
		gl.glGenRenderbuffers(1, id, 1);
		gl.glGenFramebuffers(1, id, 2);
		colorTexture = id[0];
		fbo = id[2];
		gl.glBindTexture(target, colorTexture);
		// Null data allocates storage with no pixels. format serves as both the internal and the
		// pixel format, which GL ES 2.0 requires to match.
		gl.glTexImage2D(target, 0, format, width, height, 0, format, GL20.GL_UNSIGNED_BYTE, null);
		gl.glBindRenderbuffer(GL20.GL_RENDERBUFFER, id[1]);
		gl.glRenderbufferStorage(GL20.GL_RENDERBUFFER, GL20.GL_DEPTH_COMPONENT16, width, height);
		gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, fbo);
		gl.glFramebufferTexture2D(GL20.GL_FRAMEBUFFER, GL20.GL_COLOR_ATTACHMENT0, target, colorTexture, 0);
		gl.glFramebufferRenderbuffer(GL20.GL_FRAMEBUFFER, GL20.GL_DEPTH_ATTACHMENT, GL20.GL_RENDERBUFFER, id[1]);
		// Restores the default framebuffer. The colour texture stays bound on the active unit.
		gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);
		gl.glBindRenderbuffer(GL20.GL_RENDERBUFFER, 0);
	}

	/**
	 * The constructor sets no filter. GL's default minification filter uses mipmaps, which this
	 * texture does not have, so the texture can only be sampled after a non-mipmap filter has been
	 * set here.
	 */
	public void setColorTextureParams(GL20 gl, int filter, int wrap) {
		gl.glBindTexture(target, colorTexture);
		gl.glTexParameteri(target, GL20.GL_TEXTURE_MIN_FILTER, filter);
		gl.glTexParameteri(target, GL20.GL_TEXTURE_MAG_FILTER, filter);
		gl.glTexParameteri(target, GL20.GL_TEXTURE_WRAP_S, wrap);
		gl.glTexParameteri(target, GL20.GL_TEXTURE_WRAP_T, wrap);
	}

	/** Binds the colour texture on the active unit. */
	public void bindColorTexture(GL20 gl) {
		gl.glBindTexture(target, colorTexture);
	}
}
