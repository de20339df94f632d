/*
 * Turns a resource name into a GL texture id, creating and uploading the texture only on the first
 * request for that name. A compressed ETC1 raw resource named name_etc1 wins over an image.
 * Otherwise the image is decoded to a Bitmap and uploaded, with mipmaps if asked for. Filtering
 * and wrap are set on the new texture before it is cached. bindTextureID builds on the same cache,
 * so drawing code can bind by name alone.
 */
package valrarix._engine20;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/** Loads textures (raw/<name>_etc1 as ETC1 PKM, else a drawable or raw PNG) and caches their ids. */
public class TextureManager {
	private static final int GL_ETC1_RGB8_OES = 0x8D64;
	private final Context context;
	/**
	 * Keyed by name alone, so later calls with other mipmap or clamp flags get the first texture
	 * unchanged.
	 */
	private final HashMap<String, Integer> ids = new HashMap<>();

	public TextureManager(Context context) {
		this.context = context;
	}

	public int loadTextureFromPath(GL20 gl, String name) {
		return loadTextureFromPath(gl, name, false, false);
	}

	/** Leaves the texture bound on the active unit. ETC1 textures get no mipmaps. */
	public int loadTextureFromPath(GL20 gl, String name, boolean mipmap, boolean clamp) {
		Integer cached = ids.get(name);
		if (cached != null) {
			// A cache hit binds nothing. Callers that need the texture bound use bindTextureID.
			return cached;
		}
		Resources r = context.getResources();
		String pkg = context.getPackageName();
		int[] id = new int[1];
		gl.glGenTextures(1, id, 0);
		// The texture is bound before any upload, because both the ETC1 and the Bitmap paths write
		// to whatever is bound to GL_TEXTURE_2D.
		gl.glBindTexture(GL20.GL_TEXTURE_2D, id[0]);
		int etc1 = r.getIdentifier(name + "_etc1", "raw", pkg);
		if (etc1 != 0) {
			// Only level 0 is uploaded for ETC1, so the minification filter set below must not ask
			// for mip levels.
			mipmap = false;
			try (InputStream in = r.openRawResource(etc1)) {
				loadPkm(gl, in);
			} catch (IOException e) {
				// A read failure is rethrown unchecked, so it stops the caller instead of leaving
				// an empty texture cached.
				throw new RuntimeException("texture " + name, e);
			}
		} else {
			int png = r.getIdentifier(name, "drawable", pkg);
			Bitmap bitmap = BitmapFactory.decodeResource(r, png != 0 ? png : r.getIdentifier(name, "raw", pkg));
			GLUtils.texImage2D(GL20.GL_TEXTURE_2D, 0, bitmap, 0);
			// The pixels are already in GL after texImage2D, so the Bitmap's memory is freed at
			// once.
			bitmap.recycle();
			if (mipmap) {
				gl.glGenerateMipmap(GL20.GL_TEXTURE_2D);
			}
		}
		gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, mipmap ? GL20.GL_LINEAR_MIPMAP_LINEAR : GL20.GL_LINEAR);
		gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_LINEAR);
		int wrap = clamp ? GL20.GL_CLAMP_TO_EDGE : GL20.GL_REPEAT;
		gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, wrap);
		gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, wrap);
		ids.put(name, id[0]);
		return id[0];
	}

	/** Header: "PKM 10", format, padded width and height, width and height (big-endian u16), then 8-byte blocks. */
	static void loadPkm(GL20 gl, InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		byte[] magic = new byte[4];
		in.readFully(magic);
		if (magic[0] != 'P' || magic[1] != 'K' || magic[2] != 'M' || magic[3] != ' ') {
			throw new IOException("not a PKM file");
		}
		in.skipBytes(4);                        // version "10", format
		// Java evaluates operands left to right, so this reads the padded width, then the padded
		// height. ETC1 stores 4x4 pixel blocks of 8 bytes each: 256 by 128 gives 64 * 32 = 2048
		// blocks, or 16384 bytes.
		int blocks = (in.readUnsignedShort() / 4) * (in.readUnsignedShort() / 4);
		int width = in.readUnsignedShort();
		int height = in.readUnsignedShort();
		byte[] data = new byte[blocks * 8];
		in.readFully(data);
		ByteBuffer buffer = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
		// put leaves the position at the end of the data. Rewinding to 0 lets GL read from the
		// first block.
		buffer.put(data).position(0);
		// GL gets the real width and height, while the byte count follows the padded size.
		gl.glCompressedTexImage2D(GL20.GL_TEXTURE_2D, 0, GL_ETC1_RGB8_OES, width, height, 0, data.length, buffer);
	}

	/** Binds the texture on the active unit, loading it on first use. */
	public void bindTextureID(GL20 gl, String name) {
		gl.glBindTexture(GL20.GL_TEXTURE_2D, loadTextureFromPath(gl, name));
	}
}
