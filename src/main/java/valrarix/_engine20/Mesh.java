/*
 * Keeps a mesh on the GPU as vertex buffers. load parses a BMDL stream into arrays and hands them
 * to createFromData. createFromData makes one position buffer per frame, plus one each for
 * normals, UVs and indices. Drawing takes three calls in order. renderFrame_setup binds the
 * buffers to attributes 0 to 3 and sets the blend uniform. renderFrame_render issues one indexed
 * triangle draw. renderFrame_clear disables every attribute and unbinds the buffers. Tags are
 * named points kept from the file for callers to look up.
 */
package valrarix._engine20;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;

/** A mesh in VBOs: one position buffer per animation frame plus shared normals, UVs and indices. */
public class Mesh {
	/**
	 * GL buffer name holding one frame's positions, three floats per vertex.
	 */
	public static class Frame {
		public int bufVertexHandle;
	}

	public static class Tag {
		private final Vector3 position = new Vector3();
		private final Vector3 normal = new Vector3();

		public Vector3 getPosition() {
			return position;
		}

		public Vector3 getNormal() {
			return normal;
		}
	}

	/**
	 * Plain arrays in the layout createFromData uploads: 3 floats per position, 3 bytes per
	 * normal, 2 floats per UV and 16-bit indices.
	 */
	public static class Data {
		public final float[] positions;
		public final byte[] normals;
		public final float[] texcoords;
		public final byte[] colors;
		public final short[] indices;
		public final int frameCount;

		/** positions holds every frame, frame 0 first; colors may be null. */
		public Data(float[] positions, byte[] normals, float[] texcoords, byte[] colors, short[] indices, int frameCount) {
			this.positions = positions;
			this.normals = normals;
			this.texcoords = texcoords;
			this.colors = colors;
			this.indices = indices;
			this.frameCount = frameCount;
		}

		/** Vertices of one frame. */
		public int getVertexCount() {
			// Two frames with 600 floats of positions give 100 vertices per frame; every frame is
			// taken to have the same count.
			return positions.length / 3 / frameCount;
		}
	}

	/**
	 * Indexed by frame number; null until createFromData runs.
	 */
	public Frame[] frames;
	public int numIndices;
	int vertexCount;
	private int bufNormals, bufTexcoords, bufIndices;
	/**
	 * LinkedHashMap keeps insertion order for getTagNames. A repeated name replaces the earlier
	 * tag but keeps its first place in that order.
	 */
	private final LinkedHashMap<String, Tag> tags = new LinkedHashMap<>();

	public Mesh() {
	}

	/** Tag names in file order. */
	public String[] getTagNames() {
		return tags.keySet().toArray(new String[0]);
	}

	public Tag getTag(String name) {
		return tags.get(name);
	}

	/**
	 * Reads a big-endian BMDL stream: "BMDL", version, flags, frame count, 12 reserved bytes, then
	 * sections VERT and one KFFR per extra frame (count, scale, 4 channel bytes, shorts/scale), NORM
	 * (bytes, padded to even), TEXC (count, scale, shorts/scale), INDX (shorts) and TAGS (name length,
	 * name padded to even, position and normal floats). Keeps the tags and uploads the rest.
	 */
	void load(GL20 gl, InputStream stream, boolean createTangents) throws IOException {
		// DataInputStream reads big-endian, matching the file. The stream is not closed here; the
		// caller owns it.
		DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
		byte[] tag = new byte[4];
		in.readFully(tag);
		// Any other first four bytes stop loading before GL is touched.
		if (!"BMDL".equals(new String(tag, "US-ASCII"))) {
			throw new IOException("not a BMDL mesh");
		}
		in.readInt();                           // version
		in.readInt();                           // flags
		// Sizes the positions array once the first position section arrives.
		int frameCount = in.readInt();
		in.skipBytes(12);
		// Sections a file omits stay as empty arrays, which createFromData treats as absent.
		float[] positions = new float[0];
		byte[] normals = new byte[0];
		float[] texcoords = new float[0];
		short[] indices = new short[0];
		// Counts position sections, so VERT and the KFFRs fill frames 0, 1, 2 and so on in file
		// order.
		int frame = 0;
		// Every section has an even length, so each next tag follows directly.
		for (int c; (c = in.read()) >= 0; ) {
			// The loop test already consumed the first tag byte to detect end of stream, so it
			// goes into tag[0] and the other three bytes are read after it. Running out of data
			// inside a section throws EOFException.
			tag[0] = (byte) c;
			in.readFully(tag, 1, 3);
			String section = new String(tag, "US-ASCII");
			// Every section begins with an int count, read before the switch.
			int count = in.readInt();
			switch (section) {
				case "VERT":
				case "KFFR": {
					// A stored scale of 0 means 128, so a short of 256 decodes as 2.0.
					float scale = scale(in.readInt());
					in.skipBytes(4);            // channels
					// Only the first position section allocates. With frameCount 3 and 100
					// vertices it makes 900 floats, which each later frame writes at its own
					// offset.
					if (frame == 0) {
						positions = new float[count * 3 * frameCount];
					}
					// Frame f starts at f * count * 3, so frame 2 of a 100-vertex mesh starts at
					// 600.
					for (int i = 0, o = frame * count * 3; i < count * 3; i++) {
						positions[o + i] = in.readShort() / scale;
					}
					frame++;
					break;
				}
				case "NORM":
					normals = new byte[count * 3];
					in.readFully(normals);
					// Normals are 3 bytes each, so an odd count gives an odd length and one pad
					// byte follows; 5 normals are 15 bytes plus 1.
					in.skipBytes(count * 3 % 2);
					break;
				case "TEXC": {
					// Same scale rule as positions, but no channel bytes follow it.
					float scale = scale(in.readInt());
					texcoords = new float[count * 2];
					for (int i = 0; i < texcoords.length; i++) {
						texcoords[i] = in.readShort() / scale;
					}
					break;
				}
				case "INDX":
					// Shorts are signed, so indices above 32767 are negative in Java; GL reads the
					// same bits as GL_UNSIGNED_SHORT.
					indices = new short[count];
					for (int i = 0; i < count; i++) {
						indices[i] = in.readShort();
					}
					break;
				case "TAGS":
					for (int i = 0; i < count; i++) {
						// The name length is a short, and an odd length is followed by one pad
						// byte.
						byte[] name = new byte[in.readShort()];
						in.readFully(name);
						in.skipBytes(name.length % 2);
						Tag t = new Tag();
						t.position.set(in.readFloat(), in.readFloat(), in.readFloat());
						t.normal.set(in.readFloat(), in.readFloat(), in.readFloat());
						tags.put(new String(name, "US-ASCII"), t);
					}
					break;
				default:
					// An unknown tag has to stop loading, since the reader cannot know that
					// section's length.
					throw new IOException("unknown mesh section " + section);
			}
		}
		// Colours never come from a file, so colors is null here.
		createFromData(gl, new Data(positions, normals, texcoords, null, indices, frameCount), createTangents);
	}

	private static float scale(int stored) {
		return stored == 0 ? 128f : stored;
	}

	/** Uploads the data into new VBOs. Colours and tangents are not used by any shader. */
	public synchronized void createFromData(GL20 gl, Data data, boolean createTangents) {
		// Synchronized on this mesh, so concurrent createFromData calls run one at a time; the
		// render methods are not synchronized.
		int count = data.getVertexCount();
		// One glGenBuffers call names everything. Slots 0..frameCount-1 hold frame positions, then
		// normals, UVs and indices follow at frameCount, +1 and +2. Two frames give 5 names.
		int[] ids = new int[data.frameCount + 3];
		gl.glGenBuffers(ids.length, ids, 0);
		frames = new Frame[data.frameCount];
		for (int f = 0; f < frames.length; f++) {
			frames[f] = new Frame();
			frames[f].bufVertexHandle = ids[f];
			// 12 bytes per vertex, three 4-byte floats. The FloatBuffer view shares the
			// ByteBuffer's storage and native order, so upload sends what put wrote.
			ByteBuffer b = direct(count * 12);
			b.asFloatBuffer().put(data.positions, f * count * 3, count * 3);
			upload(gl, GL20.GL_ARRAY_BUFFER, ids[f], b);
		}
		// Without normals or UVs the handle stays 0 and setup leaves that attribute disabled.
		bufNormals = data.normals.length == 0 ? 0
				: upload(gl, GL20.GL_ARRAY_BUFFER, ids[frames.length], direct(data.normals.length).put(data.normals));
		ByteBuffer uv = direct(data.texcoords.length * 4);
		uv.asFloatBuffer().put(data.texcoords);
		bufTexcoords = data.texcoords.length == 0 ? 0 : upload(gl, GL20.GL_ARRAY_BUFFER, ids[frames.length + 1], uv);
		ByteBuffer ix = direct(data.indices.length * 2);
		ix.asShortBuffer().put(data.indices);
		// Uploaded even when empty, so bufIndices is always a generated name.
		bufIndices = upload(gl, GL20.GL_ELEMENT_ARRAY_BUFFER, ids[frames.length + 2], ix);
		numIndices = data.indices.length;
		vertexCount = count;
	}

	private static ByteBuffer direct(int bytes) {
		// glBufferData needs direct buffers in native byte order.
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}

	private static int upload(GL20 gl, int target, int id, Buffer b) {
		// put on a ByteBuffer leaves its position at the end, so it is reset; capacity, not
		// remaining, gives the byte count.
		b.position(0);
		gl.glBindBuffer(target, id);
		// GL_STATIC_DRAW marks data that is uploaded once and drawn many times.
		gl.glBufferData(target, b.capacity(), b, GL20.GL_STATIC_DRAW);
		gl.glBindBuffer(target, 0);
		return id;
	}

	/**
	 * Binds frame1's positions to attribute 0, normals to 2, UVs to 3 and the indices. With frame2 >= 0
	 * its positions go to attribute 1 and blend to the program; with -1 attribute 1 is left alone
	 * (free for the caller) and the blend is 0.
	 */
	public void renderFrame_setup(GL20 gl, ShaderProgram prog, int frame1, int frame2, float blend) {
		// Attribute locations are fixed numbers, so the shaders' position, second position, normal
		// and UV inputs have to sit at 0, 1, 2 and 3.
		pointer(gl, 0, frames[frame1].bufVertexHandle, 3, GL20.GL_FLOAT, false);
		// Signed bytes normalised by GL, so a byte of 127 reads as 1.0.
		pointer(gl, 2, bufNormals, 3, GL20.GL_BYTE, true);
		pointer(gl, 3, bufTexcoords, 2, GL20.GL_FLOAT, false);
		if (frame2 >= 0) {
			prog.setAttribute(gl, 1, frames[frame2].bufVertexHandle);
		}
		prog.setUniform(gl, ShaderProgram.BLEND, frame2 >= 0 ? blend : 0f);
		// Stays bound for renderFrame_render, whose final 0 is an offset into this buffer.
		gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, bufIndices);
	}

	private static void pointer(GL20 gl, int location, int vbo, int size, int type, boolean normalized) {
		// A disabled attribute feeds the shader its current constant value instead.
		if (vbo == 0) {
			return;
		}
		gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, vbo);
		// Stride 0 means tightly packed; offset 0 is the start of the bound buffer.
		gl.glVertexAttribPointer(location, size, type, normalized, 0, 0);
		gl.glEnableVertexAttribArray(location);
	}

	public void renderFrame_render(GL20 gl) {
		// Draws numIndices / 3 triangles from the index buffer bound in setup.
		gl.glDrawElements(GL20.GL_TRIANGLES, numIndices, GL20.GL_UNSIGNED_SHORT, 0);
	}

	public void renderFrame_clear(GL20 gl) {
		// Disables every location below ShaderProgram.ATTRIBUTES, including 1 when the caller
		// enabled it, so the next draw starts with none enabled.
		for (int i = 0; i < ShaderProgram.ATTRIBUTES; i++) {
			gl.glDisableVertexAttribArray(i);
		}
		gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}
}
