/*
 * Loads BMDL meshes named by raw resource and caches them by name. getMeshByName returns the
 * cached mesh or loads it. Both createMeshFromFile overloads always load anew and replace the
 * cache entry.
 */
package valrarix._engine20;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/** Loads BMDL meshes from res/raw and caches them by name. */
public class MeshManager {
	private final Context context;
	private final HashMap<String, Mesh> meshes = new HashMap<>();

	public MeshManager(Context context) {
		this.context = context;
	}

	public Mesh getMeshByName(GL20 gl, String name) {
		Mesh mesh = meshes.get(name);
		return mesh != null ? mesh : createMeshFromFile(gl, name);
	}

	public Mesh createMeshFromFile(GL20 gl, String name) {
		// A plain Mesh with createTangents false.
		return createMeshFromFile(gl, name, false, new Mesh());
	}

	/** Loads raw/name into the given mesh (whose createFromData may be overridden) and caches it. */
	public Mesh createMeshFromFile(GL20 gl, String name, boolean createTangents, Mesh into) {
		Resources r = context.getResources();
		// An unknown name makes getIdentifier return 0, and openRawResource then throws
		// Resources.NotFoundException rather than IOException.
		try (InputStream in = r.openRawResource(r.getIdentifier(name, "raw", context.getPackageName()))) {
			into.load(gl, in, createTangents);
		} catch (IOException e) {
			// Read failures become unchecked, and the mesh is not cached.
			throw new RuntimeException("mesh " + name, e);
		}
		meshes.put(name, into);
		return into;
	}
}
