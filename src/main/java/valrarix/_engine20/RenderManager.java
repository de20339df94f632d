/*
 * The per-context hub for drawing. It owns the GL entry, the three resource managers, and the
 * model, camera and projection matrices that callers set directly. bindTransforms combines the
 * matrices and sends them to the program last passed to bind, so bind has to come first; render
 * builds on this. BaseRenderer makes a new RenderManager per context, so its caches start empty.
 */
package valrarix._engine20;

import android.content.Context;

/** Holds the GL entry, the resource managers, the transform stack and the bound program. */
public class RenderManager {
	public final GL20 gl;
	public final MeshManager meshManager;
	public final TextureManager texManager;
	public final ShaderManager shaderManager;
	public final Matrix4 matModel = new Matrix4();
	public final Matrix4 matCamera = new Matrix4();
	public final Matrix4 matProject = new Matrix4();
	/**
	 * Results of getModelViewProj, rewritten on every call.
	 */
	private final Matrix4 modelView = new Matrix4();
	private final Matrix4 modelViewProj = new Matrix4();
	/**
	 * Set only by bind; read by bindTransforms and render.
	 */
	private ShaderProgram bound;
	/**
	 * Surface size, restored as the viewport when drawing returns to the default framebuffer.
	 */
	private int width, height;

	public RenderManager(Context context, GL20 gl) {
		this.gl = gl;
		meshManager = new MeshManager(context);
		texManager = new TextureManager(context);
		shaderManager = new ShaderManager(context);
	}

	public void setSurfaceSize(int width, int height) {
		this.width = width;
		this.height = height;
		gl.glViewport(0, 0, width, height);
	}

	public void bind(ShaderProgram program) {
		bound = program;
		program.use(gl);
	}

	/** Uploads model-view-projection and model-view (for fog distance) to the bound program. */
	public void bindTransforms() {
		// Called for its side effect of refreshing modelView and modelViewProj.
		getModelViewProj();
		bound.setMatrix(gl, ShaderProgram.MVP, modelViewProj);
		bound.setMatrix(gl, ShaderProgram.MODEL_VIEW, modelView);
	}

	public Matrix4 getModelViewProj() {
		// modelView = camera · model, then MVP = projection · modelView. A point is therefore
		// moved by model first, then camera, then projection.
		Matrix4.multiply(modelView, matCamera, matModel);
		Matrix4.multiply(modelViewProj, matProject, modelView);
		return modelViewProj;
	}

	public void transformVec4(Vector4 in, Vector4 out) {
		// The result is in clip space; dividing by out.a gives normalised device coordinates.
		getModelViewProj().transform(in, out);
	}

	/** Draws frame 0 of the mesh with the bound program. */
	public void render(Mesh mesh) {
		bindTransforms();
		// Always frame 0 with no second frame, so an animated mesh drawn here shows only its first
		// frame.
		mesh.renderFrame_setup(gl, bound, 0, -1, 0f);
		mesh.renderFrame_render(gl);
		mesh.renderFrame_clear(gl);
	}

	/** A frame buffer is cleared when bound, so every pass into it starts from empty depth. */
	public void bindFrameBuffer(FrameBuffer fb) {
		if (fb == null) {
			// null selects the default framebuffer with the surface-sized viewport, and does not
			// clear it.
			gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);
			gl.glViewport(0, 0, width, height);
		} else {
			gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, fb.fbo);
			gl.glViewport(0, 0, fb.width, fb.height);
			gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		}
	}
}
