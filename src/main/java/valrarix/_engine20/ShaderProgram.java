/*
 * Compiles a vertex and fragment shader pair, links them, and caches uniform locations by slot, so
 * callers never pass names. Attribute slots 0 to 3 double as GL attribute locations, because the
 * constructor binds each name to its index before linking. Uniform slots from 4 up are looked up
 * once after linking. In GL, glUniform* writes to the current program, so use must be called
 * before any setMatrix, setUniform or setSample.
 */
package valrarix._engine20;

import android.util.Log;

/**
 * A linked program. Callers address shader variables by fixed slot numbers, which NAMES maps to
 * the names the shaders declare. Slots 0-3 are attributes bound to that location before linking.
 */
public class ShaderProgram {
	/**
	 * ATTRIBUTES is a count, not a slot: indices below it are attributes and the rest are
	 * uniforms. MVP has the same value 4, so the first uniform slot is exactly where attribute
	 * binding stops.
	 */
	static final int MVP = 4, MODEL_VIEW = 5, BLEND = 6, ATTRIBUTES = 4;
	/**
	 * Holes stay null, and the constructor gives those slots location -1. GL ignores location -1
	 * in glUniform calls, so setting an unused slot does nothing.
	 */
	static final String[] NAMES = new String[42];
	static {
		NAMES[0] = "a_pos";       // frame position
		NAMES[1] = "a_pos2";      // second position stream: blend frame, or a grass blade's place
		NAMES[2] = "a_normal";
		NAMES[3] = "a_uv";
		NAMES[MVP] = "u_mvp";
		NAMES[MODEL_VIEW] = "u_mv";
		NAMES[BLEND] = "u_blend";  // 0..1 from attribute 0 toward attribute 1
		NAMES[12] = "s_tex0";      // sampler on unit 0
		NAMES[17] = "s_tex1";      // sampler on unit 1
		NAMES[26] = "u_amount";    // mix_ps blend amount
		NAMES[27] = "u_offset";    // sky texture offset
		NAMES[37] = "u_color";     // fog colour (the tint of tint_ps and sky_ps)
		NAMES[38] = "u_light";     // light colour
		NAMES[41] = "u_wind";      // grass wind: x grows with time, z swings -1..1
	}

	private final int id;
	/**
	 * Indexed by slot. Entries 0 to 3 are never written, because setAttribute uses the slot itself
	 * as the location.
	 */
	private final int[] locations = new int[NAMES.length];

	ShaderProgram(GL20 gl, String name, String vsText, String psText) {
		id = gl.glCreateProgram();
		gl.glAttachShader(id, compile(gl, name, GL20.GL_VERTEX_SHADER, vsText));
		gl.glAttachShader(id, compile(gl, name, GL20.GL_FRAGMENT_SHADER, psText));
		// A bound location takes effect at link time, so binding has to come before glLinkProgram.
		for (int i = 0; i < ATTRIBUTES; i++) {
			gl.glBindAttribLocation(id, i, NAMES[i]);
		}
		gl.glLinkProgram(id);
		int[] status = new int[1];
		gl.glGetProgramiv(id, GL20.GL_LINK_STATUS, status, 0);
		// A failure is only logged. Construction carries on and the object is still returned.
		if (status[0] == 0) {
			Log.e("ShaderProgram", name + " link: " + gl.glGetProgramInfoLog(id));
		}
		for (int i = ATTRIBUTES; i < NAMES.length; i++) {
			// A name the linked program does not use also gets -1 from glGetUniformLocation, so
			// one table serves every shader.
			locations[i] = NAMES[i] == null ? -1 : gl.glGetUniformLocation(id, NAMES[i]);
		}
	}

	private static int compile(GL20 gl, String name, int type, String text) {
		int shader = gl.glCreateShader(type);
		gl.glShaderSource(shader, text);
		gl.glCompileShader(shader);
		int[] status = new int[1];
		gl.glGetShaderiv(shader, GL20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e("ShaderProgram", name + " compile: " + gl.glGetShaderInfoLog(shader));
		}
		return shader;
	}

	void use(GL20 gl) {
		gl.glUseProgram(id);
	}

	void setMatrix(GL20 gl, int slot, Matrix4 m) {
		// transpose is false, so m._m must hold the 16 values column by column.
		gl.glUniformMatrix4fv(locations[slot], 1, false, m._m, 0);
	}

	public void setUniform(GL20 gl, int slot, Vector4 v) {
		gl.glUniform4f(locations[slot], v.x, v.y, v.z, v.a);
	}

	public void setUniform(GL20 gl, int slot, Vector3 v) {
		gl.glUniform3f(locations[slot], v.x, v.y, v.z);
	}

	public void setUniform(GL20 gl, int slot, float f) {
		gl.glUniform1f(locations[slot], f);
	}

	/** Points the sampler at textureUnit and makes that unit active for the bind that follows. */
	public void setSample(GL20 gl, int slot, int textureUnit) {
		gl.glActiveTexture(GL20.GL_TEXTURE0 + textureUnit);
		gl.glUniform1i(locations[slot], textureUnit);
	}

	/** Feeds the attribute at this location from a VBO of 3 floats per vertex. */
	public void setAttribute(GL20 gl, int slot, int vboId) {
		gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, vboId);
		// Stride 0 means tightly packed 3-float vertices from offset 0. The pointer records the
		// VBO bound at this call, so unbinding afterwards still leaves the attribute fed.
		gl.glVertexAttribPointer(slot, 3, GL20.GL_FLOAT, false, 0, 0);
		gl.glEnableVertexAttribArray(slot);
		gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
	}
}
