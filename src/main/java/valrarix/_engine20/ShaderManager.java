/*
 * Reads vertex and fragment shader text from raw resources by name, builds a ShaderProgram from
 * the two, and stores it under its own name for later getProgram lookups.
 */
package valrarix._engine20;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** Builds programs from the shader texts in res/raw and keeps them by name. */
public class ShaderManager {
	private final Context context;
	private final HashMap<String, ShaderProgram> programs = new HashMap<>();

	public ShaderManager(Context context) {
		this.context = context;
	}

	public ShaderProgram createProgram(GL20 gl, String name, String vsName, String psName) {
		// Always builds anew; a second call with the same name replaces the earlier entry.
		ShaderProgram program = new ShaderProgram(gl, name, readText(vsName), readText(psName));
		programs.put(name, program);
		return program;
	}

	public ShaderProgram getProgram(String name) {
		// null when no program has been created under that name.
		return programs.get(name);
	}

	String readText(String name) {
		Resources r = context.getResources();
		try (InputStream in = r.openRawResource(r.getIdentifier(name, "raw", context.getPackageName()))) {
			// Reads the whole resource as US-ASCII, so any byte above 127 becomes a replacement
			// character.
			return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
		} catch (IOException e) {
			// A missing resource throws Resources.NotFoundException from openRawResource instead
			// of reaching this.
			throw new RuntimeException("shader " + name, e);
		}
	}
}
