/*
 * Owns the scene's things in a copy-on-write list and runs the per-frame passes over them. update
 * advances animations. updateVisibility takes six frustum planes from the camera and projection
 * and marks each thing. render draws only the marked things. render and update(..., true) read the
 * flags left by the last updateVisibility, so that pass should run first in a frame.
 */
package valrarix._engine20;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps, updates, culls and draws things. The main thread may add and delete things while the GL
 * thread iterates: every loop walks a snapshot of the list.
 */
public class ThingManager {
	final CopyOnWriteArrayList<Thing> things = new CopyOnWriteArrayList<Thing>();
	private final Matrix4 viewProj = new Matrix4();
	private final float[] planes = new float[24];

	public void add(Thing t) {
		// manager is set before the thing is added, so delete works as soon as any loop can reach
		// the thing.
		t.manager = this;
		things.add(t);
	}

	public void update(float timeDelta) {
		update(timeDelta, false);
	}

	/** onlyVisible limits the update to things visible at the last updateVisibility. */
	public void update(float timeDelta, boolean onlyVisible) {
		for (Thing t : things) {
			if (!onlyVisible || t.visible)
				t.update(timeDelta);
		}
	}

	/** Culls every thing whose vis_width sphere (times its largest scale) lies outside the frustum. */
	public void updateVisibility(Matrix4 camera, Matrix4 projection) {
		Matrix4.multiply(viewProj, projection, camera);
		float[] m = viewProj._m;
		// Planes from the rows of the view-projection: row 3 +/- row 0 (left, right), 1 (bottom,
		// top), 2 (near, far); normalized so that the distances are in world units.
		for (int p = 0; p < 6; p++) {
			int row = p / 2;
			float sign = (p % 2 == 0) ? 1 : -1;
			float len = 0;
			for (int c = 0; c < 4; c++) {
				planes[p * 4 + c] = m[c * 4 + 3] + sign * m[c * 4 + row];
				if (c < 3)
					len += planes[p * 4 + c] * planes[p * 4 + c];
			}
			// Dividing all four values by the length of the normal part leaves the plane
			// unchanged, and makes the dot product below a signed distance.
			len = (float) Math.sqrt(len);
			for (int c = 0; c < 4; c++)
				planes[p * 4 + c] /= len;
		}
		for (Thing t : things) {
			Vector3 s = t.scale, o = t.origin;
			// Taking the largest absolute scale covers negative scales too: vis_width 2 with scale
			// (1, -3, 2) gives radius 6.
			float radius = t.vis_width * Math.max(Math.abs(s.x), Math.max(Math.abs(s.y), Math.abs(s.z)));
			boolean visible = true;
			// A thing stays visible unless its centre lies more than radius behind some plane, so
			// a sphere that is partly inside is kept. The loop stops at the first plane that
			// rejects it.
			for (int p = 0; p < 24 && visible; p += 4)
				visible = planes[p] * o.x + planes[p + 1] * o.y + planes[p + 2] * o.z + planes[p + 3] >= -radius;
			t.visible = visible;
		}
	}

	public void render(RenderManager rm) {
		for (Thing t : things) {
			if (t.visible)
				t.render(rm);
		}
	}

	public int countByTargetname(String name) {
		int count = 0;
		for (Thing t : things) {
			// name must not be null. Things with no targetName never match.
			if (name.equals(t.targetName))
				count++;
		}
		return count;
	}

	/** Fills out with the matches, null after the last one; stops at out.length. */
	public void getByTargetname(Thing[] out, String name) {
		int i = 0;
		for (Thing t : things) {
			if (i == out.length)
				return;
			if (name.equals(t.targetName))
				out[i++] = t;
		}
		// The null mark is written only when there is room, so a full array has no end mark.
		if (i < out.length)
			out[i] = null;
	}
}
