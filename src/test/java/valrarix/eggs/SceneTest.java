/*
 * Drives the whole wallpaper under Robolectric. It starts the service and plays the GL thread's
 * surface and frame calls by hand with a controlled clock. It then checks egg and butterfly
 * counts, touch and scroll reactions, preference changes and time-of-day colours. Helpers read
 * private renderer fields by reflection and recompute expected egg counts from the spawn tags of
 * the eggspawns mesh.
 */
package valrarix.eggs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import valrarix._engine20.BaseRenderer;
import valrarix._engine20.BaseWallpaperService.GLEngine;
import valrarix._engine20.GL20;
import valrarix._engine20.RenderManager;
import valrarix._engine20.Thing;
import valrarix._engine20.ThingManager;
import valrarix._engine20.Vector4;
import valrarix.skymanager.TimeOfDay;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {
	/** Starts Wallpaper, makes its engine visible and plays the GL thread's surface calls. */
	static GLEngine start() {
		Wallpaper service = Robolectric.buildService(Wallpaper.class).create().get();
		GLEngine engine = (GLEngine) service.onCreateEngine();
		engine.onVisibilityChanged(true);
		engine.renderer.onSurfaceCreated(null, null);
		// The 1080 by 1920 surface is the size that the pixel conversions in touch test below also
		// use.
		engine.renderer.onSurfaceChanged(null, 1080, 1920);
		return engine;
	}

	/** Draws n frames 125 ms of host time apart (8 frames a second, exact in floats). */
	static void frames(BaseRenderer r, int n) {
		frames(r, n, 125);
	}

	static void frames(BaseRenderer r, int n, long ms) {
		for (int i = 0; i < n; i++) {
			// Idling the main looper moves Robolectric's clock forward by ms before each frame, so
			// the renderer sees exactly that much elapsed time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
			r.onDrawFrame(null);
		}
	}

	/** Touches at pixel x, y and waits for the GL thread to run the touch. */
	static void touch(GLEngine e, float x, float y) throws InterruptedException {
		e.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		CountDownLatch done = new CountDownLatch(1);
		// Runnables queued on the GL surface run in order, so when this one counts down, the touch
		// queued before it has already run.
		e.glSurfaceView.queueEvent(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** Where a thing's origin lands on the screen, in -1..1 (y up). */
	static Vector4 screen(BaseRenderer r, Thing t) {
		Vector4 p = new Vector4(t.origin.x, t.origin.y, t.origin.z, 1);
		r.rm.matCamera.transform(p, p);
		// Applies camera, then projection, then the divide by w, giving coordinates in -1..1 with
		// y up.
		r.rm.matProject.transform(p, p);
		p.divide(p.a);
		return p;
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own runtime class, not its superclasses, so
		// the field must be declared there.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	static SharedPreferences prefs(BaseRenderer r) {
		// The name and mode must match the renderer's own preferences, or edits made here would
		// not reach it.
		return r.context.getSharedPreferences("WallpaperPrefs", 0);
	}

	/** Spawn tags of eggspawns: scene, basket 1, basket 2. */
	static int[] spawns(BaseRenderer r) {
		int[] n = new int[3];
		// A tag counts only if it contains egg. Tags with egg_b1 go to basket 1, tags with egg_b2
		// to basket 2, and the rest to the scene.
		for (String tag : r.rm.meshManager.getMeshByName(r.rm.gl, "eggspawns").getTagNames())
			n[tag.contains("egg_b1") ? 1 : tag.contains("egg_b2") ? 2 : 0] += tag.contains("egg") ? 1 : 0;
		return n;
	}

	@Test
	public void sceneLoadsAndDrawsWithDefaultPreferences() throws Exception {
		GLEngine e = start();
		// 41 frames of 125 ms is 5.125 s, just past the first butterfly at frame 40.
		frames(e.renderer, 41);
		assertTrue(((ThingManager) field(e.renderer, "eggManager")).countByTargetname("egg") > 0);
		assertEquals(1, ((ThingManager) field(e.renderer, "thingManager")).countByTargetname("butterfly"));
	}

	@Test
	public void eggsStandAtOneInQuantityOfSceneSpawnsPlusTheBasket() throws Exception {
		GLEngine e = start();
		frames(e.renderer, 1);
		int[] n = spawns(e.renderer);
		assertTrue(n[0] > 1 && n[2] > 0);
		ThingManager eggs = field(e.renderer, "eggManager");
		// With default preferences, the expected count is half the scene spawns rounded up, plus
		// every basket 2 spawn: 7 scene and 3 basket spawns give 4 + 3 = 7.
		assertEquals((n[0] + 1) / 2 + n[2], eggs.countByTargetname("egg"));
		// a new GL context sets the spawns up again without adding eggs
		e.renderer.onSurfaceCreated(null, null);
		assertEquals((n[0] + 1) / 2 + n[2], eggs.countByTargetname("egg"));
	}

	@Test
	public void grassWhoseLastBatchIsPartLoadsAndDraws() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Resources shipped = app.getResources();
		// the shipped file cut to its first 41 blades: a batch of 40 and a batch of 1
		byte[] file = new byte[44 + 41 * 6];
		new DataInputStream(shipped.openRawResource(shipped.getIdentifier("terrain_grass", "raw", "valrarix.eggs")))
				.readFully(file);
		// ByteBuffer writes big-endian, so 41 fills the four header bytes at offset 32 and the
		// header then claims 41 blades.
		ByteBuffer.wrap(file).putInt(32, 41);
		// Every raw resource opened through this Resources returns the cut file, whatever id is
		// asked for.
		Resources cut = new Resources(shipped.getAssets(), shipped.getDisplayMetrics(), shipped.getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				return new ByteArrayInputStream(file);
			}
		};
		Grass grass = new Grass();
		RenderManager rm = new RenderManager(app, new GL20());
		grass.reload(rm, new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return cut;
			}
		});
		// The test passes if reload and render finish without an exception on the part-filled last
		// batch.
		grass.render(rm, 1, 0);
	}

	@Test
	public void scrollTurnsTheCamera() {
		GLEngine e = start();
		frames(e.renderer, 10);
		float[] before = e.renderer.rm.matCamera._m.clone();
		frames(e.renderer, 10);
		// Equal matrices ten frames apart show the camera is at rest before the scroll.
		assertTrue(Arrays.equals(before, e.renderer.rm.matCamera._m));
		// xOffset 0.25 is a quarter of the way across the home screens, and the camera must move
		// within the next ten frames.
		e.onOffsetsChanged(1, 0, 0.25f, 0, 0, 0);
		frames(e.renderer, 10);
		assertFalse(Arrays.equals(before, e.renderer.rm.matCamera._m));
	}

	@Test
	public void touchWigglesTheEggAndASecondTouchWithin250msDoesNothing() throws Exception {
		GLEngine e = start();
		frames(e.renderer, 4);
		Thing[] eggs = new Thing[100];
		((ThingManager) field(e.renderer, "eggManager")).getByTargetname(eggs, "egg");
		Thing first = null, second = null;
		for (Thing t : eggs) {
			Vector4 p = t == null ? null : screen(e.renderer, t);
			// Only eggs whose origin is within 0.9 of the centre are used, so each touch lands on
			// screen. The second egg must be at least 0.3 away from the first, so the two touches
			// cannot hit the same egg.
			if (p == null || Math.abs(p.x) > 0.9f || Math.abs(p.y) > 0.9f)
				continue;
			if (first == null)
				first = t;
			else if (Math.hypot(p.x - screen(e.renderer, first).x, p.y - screen(e.renderer, first).y) > 0.3)
				second = t;
		}
		float firstTurn = first.angles.a, secondTurn = second.angles.a;
		for (Thing t : new Thing[] { first, second }) {
			Vector4 p = screen(e.renderer, t);
			// Maps -1..1 back to pixels with y flipped, so the centre (0, 0) becomes (540, 960).
			// No frame or clock step comes between the two touches, so both fall well inside 250
			// ms.
			touch(e, (p.x + 1) / 2 * 1080, (1 - p.y) / 2 * 1920);
		}
		for (int i = 0; i < 3; i++) {
			frames(e.renderer, 1, 100); // 8 fps would sample the 12 Hz wiggle at its zeros
			// Every 100 ms frame must change the touched egg's turn.
			assertNotEquals(firstTurn, first.angles.a, 1e-4f);
			firstTurn = first.angles.a;
		}
		// With a delta of 0, the second egg's turn must not change at all.
		assertEquals(secondTurn, second.angles.a, 0);
	}

	@Test
	public void butterfliesComeOnePerFiveSecondsUpToThePreference() throws Exception {
		GLEngine e = start();
		ThingManager things = field(e.renderer, "thingManager");
		int last = 0;
		// 200 frames of 125 ms cover 25 s. A new butterfly may appear only on every 40th frame,
		// which is every 5 s, and only one at a time. There must never be more than 2, and exactly
		// one by frame 40.
		for (int frame = 1; frame <= 200; frame++) {
			frames(e.renderer, 1);
			int n = things.countByTargetname("butterfly");
			if (n > last)
				assertTrue(frame % 40 == 0 && n == last + 1);
			assertTrue(n <= 2 && (frame != 40 || n == 1));
			last = n;
		}
	}

	@Test
	public void preferenceChangesTheSceneAtOnce() throws Exception {
		GLEngine e = start();
		frames(e.renderer, 1);
		ThingManager eggs = field(e.renderer, "eggManager");
		int[] n = spawns(e.renderer);
		prefs(e.renderer).edit().putString("pref_basketname", "1").commit();
		// Basket 1 now holds the eggs, so the count uses n[1] in place of n[2]. It is checked
		// right after commit, with no frame drawn.
		assertEquals((n[0] + 1) / 2 + n[1], eggs.countByTargetname("egg"));
		prefs(e.renderer).edit().putString("pref_eggquantity", "999").commit();
		// With quantity 999, the scene spawns give no eggs and only basket 1's n[1] remain.
		assertEquals(n[1], eggs.countByTargetname("egg"));
		assertTrue(field(e.renderer, "prefGrassRender"));
		prefs(e.renderer).edit().putString("pref_grassheight", "0").commit();
		// A grass height of 0 turns grass drawing off.
		assertFalse(field(e.renderer, "prefGrassRender"));
	}

	/**
	 * Rows follow TimeOfDay's indices: night, dawn, day, dusk.
	 */
	static final float[][] LIGHT = { { 0.40f, 0.40f, 0.55f }, { 1.00f, 0.92f, 0.86f }, { 0.85f, 0.95f, 1.00f }, { 1.00f, 0.95f, 0.86f } };
	static final float[][] FOG = { { 0.35f, 0.45f, 0.60f }, { 1.00f, 0.85f, 0.80f }, { 0.70f, 0.95f, 1.00f }, { 1.00f, 0.87f, 0.80f } };

	/** Whether colour c is the table's mix for the minutes, by a TimeOfDay at the fallback place. */
	static boolean mixed(Vector4 c, float[][] table, int minutes) {
		TimeOfDay tod = new TimeOfDay();
		// Latitude 45 and the time-zone longitude are the same fallback that Utility.getLastGPS
		// uses when there is no location.
		tod.calculateTimeTable(45, TimeZone.getDefault().getRawOffset() / 3600000f * 15);
		tod.update(minutes, true);
		float[] a = table[tod.getMainIndex()], b = table[tod.getBlendIndex()], got = { c.x, c.y, c.z };
		// Each channel must equal the main row mixed toward the blend row by the blend amount,
		// within 1e-4.
		for (int i = 0; i < 3; i++)
			if (Math.abs(a[i] + (b[i] - a[i]) * tod.getBlendAmount() - got[i]) > 1e-4f)
				return false;
		return true;
	}

	static int minutesNow() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	@Test
	public void lightAndFogArePinnedToDayOrFollowTheTimeOfDay() {
		GLEngine e = start();
		// Reading the clock on both sides of the frame covers a minute boundary crossed while the
		// frame is drawn.
		int before = minutesNow();
		frames(e.renderer, 1);
		int after = minutesNow();
		// These static objects are read again after the next frame, so the test relies on the
		// renderer updating them in place.
		Vector4 light = IsolatedRenderer.todLightColorFinal, fog = IsolatedRenderer.todFogColorFinal;
		// Without the preference, both colours stay at the day row.
		assertArrayEquals(LIGHT[2], new float[] { light.x, light.y, light.z }, 1e-6f);
		assertArrayEquals(FOG[2], new float[] { fog.x, fog.y, fog.z }, 1e-6f);
		prefs(e.renderer).edit().putBoolean("pref_usetimeofday", true).commit();
		frames(e.renderer, 1);
		// the renderer read the calendar on its first frame
		assertTrue(mixed(light, LIGHT, before) || mixed(light, LIGHT, after));
		assertTrue(mixed(fog, FOG, before) || mixed(fog, FOG, after));
	}
}
