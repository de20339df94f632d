/*
 * Drives the helpers in SceneTest to run the live wallpaper without a device: it starts the
 * engine, advances frames, scrolls, taps one visible egg and prints the scene at each step. It
 * asserts nothing, so it only fails if a call throws. Every printed line carries the "[wallpaper]"
 * prefix, so the output can be filtered.
 */
package valrarix.eggs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valrarix._engine20.BaseRenderer;
import valrarix._engine20.BaseWallpaperService.GLEngine;
import valrarix._engine20.Thing;
import valrarix._engine20.ThingManager;
import valrarix._engine20.Vector4;

/**
 * The start here (`mvn -B test -Dtest=StartWallpaper`): starts the Wallpaper service in
 * Robolectric, plays the GL thread's part, scrolls and touches, and prints what the scene holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWallpaper {
	@Test
	public void start() throws Exception {
		GLEngine engine = SceneTest.start();
		BaseRenderer r = engine.renderer;
		say("started %s: engine %s, renderer %s, surface %dx%d", Wallpaper.class.getName(),
				engine.getClass().getSimpleName(), r.getClass().getSimpleName(), r.surfaceWidth(), r.surfaceHeight());
		SceneTest.frames(r, 100);
		ThingManager eggs = SceneTest.field(r, "eggManager"), things = SceneTest.field(r, "thingManager");
		int[] n = SceneTest.spawns(r);
		// The message counts 100 frames as 12.5 s, which is 0.125 s per frame.
		say("after 100 frames (12.5 s): %d eggs (spawn points: %d scene, %d basket 1, %d basket 2; basket %d)",
				eggs.countByTargetname("egg"), n[0], n[1], n[2], IsolatedRenderer.prefBasketNum);
		say("butterflies: %d", things.countByTargetname("butterfly"));
		say("camera at %s", eye(r));
		// Standard Engine arguments (xOffset, yOffset, xStep, yStep, xPixels, yPixels): this moves
		// to the rightmost page with a step of 0.25.
		engine.onOffsetsChanged(1, 0, 0.25f, 0, 0, 0);
		SceneTest.frames(r, 20);
		say("scrolled to offset 1: camera at %s", eye(r));

		Thing[] all = new Thing[100];
		eggs.getByTargetname(all, "egg");
		for (Thing egg : all) {
			Vector4 p = egg == null ? null : SceneTest.screen(r, egg);
			// Keeps only eggs inside ±0.9 in clip space, so the tap lands well within the surface.
			if (p == null || Math.abs(p.x) > 0.9f || Math.abs(p.y) > 0.9f)
				continue;
			// Maps clip space to pixels, with y flipped because pixel rows run downward; for
			// example, p.x = 0.5 on a 480-wide surface gives x = 360.
			float x = (p.x + 1) / 2 * r.surfaceWidth(), y = (1 - p.y) / 2 * r.surfaceHeight(), turn = egg.angles.a;
			SceneTest.touch(engine, x, y);
			SceneTest.frames(r, 2, 100);
			say("touched the egg at pixel (%.0f, %.0f): its turn went from %.3f to %.3f degrees", x, y, turn, egg.angles.a);
			break;
		}
		Vector4 l = IsolatedRenderer.todLightColorFinal, f = IsolatedRenderer.todFogColorFinal;
		say("light colour (%.2f, %.2f, %.2f), fog colour (%.2f, %.2f, %.2f)", l.x, l.y, l.z, f.x, f.y, f.z);
	}

	/** The camera's eye position, from the view matrix. */
	static String eye(BaseRenderer r) {
		// The matrix is column-major, with the translation at 12–14; the eye is −Rᵀt, which holds
		// only while the rotation part is orthonormal.
		float[] m = r.rm.matCamera._m, e = new float[3];
		for (int j = 0; j < 3; j++)
			for (int i = 0; i < 3; i++)
				e[j] -= m[j * 4 + i] * m[12 + i];
		return String.format("(%.2f, %.2f, %.2f)", e[0], e[1], e[2]);
	}

	static void say(String format, Object... args) {
		System.out.println("[wallpaper] " + String.format(format, args));
	}
}
