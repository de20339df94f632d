/*
 * Takes GLSurfaceView's three callbacks on the GL thread and turns them into the hooks below.
 * onSurfaceCreated builds a fresh RenderManager and then calls onContextChanged. onSurfaceChanged
 * records the size and sets the viewport. onDrawFrame throttles and then calls the no-argument
 * onDrawFrame. Subclasses override the empty hooks; rm exists only after the first
 * onSurfaceCreated.
 */
package valrarix._engine20;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL thread side of the wallpaper: builds the RenderManager for each GL context, caps the frame
 * rate and passes the host's events to the hooks below.
 */
public class BaseRenderer implements GLSurfaceView.Renderer {
	public final Context context;
	public RenderManager rm;
	private int width, height;
	private long lastFrameTime;

	public BaseRenderer(Context context) {
		this.context = context;
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		// A new context: the caches of the old one (meshes, textures, programs) are gone.
		rm = new RenderManager(context, new GL20());
		// Runs after rm is replaced, so the hook sees the new managers.
		onContextChanged();
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		this.width = width;
		this.height = height;
		// GLSurfaceView calls onSurfaceChanged only after onSurfaceCreated, so rm is already set
		// here.
		rm.setSurfaceSize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		// Sleeps the rest of the frame time to stay at or under getRenderFrequencyMax().
		long wait = lastFrameTime + (long) (1000 / getRenderFrequencyMax()) - SystemClock.uptimeMillis();
		if (wait > 0)
			SystemClock.sleep(wait);
		// Taken after the sleep, so the next wait is measured from when this frame really began.
		lastFrameTime = SystemClock.uptimeMillis();
		onDrawFrame();
	}

	/** The GL context was (re)created. */
	public void onContextChanged() {
	}

	public void onDrawFrame() {
	}

	public void onResume() {
	}

	/** Home screen scroll offsets, 0 (left) to 1 (right). */
	public void onOffsetsChanged(float xOffset, float yOffset) {
	}

	/** A touch in pixels, called on the GL thread. */
	public void onTouch(float x, float y) {
	}

	/** Frames per second cap. */
	public float getRenderFrequencyMax() {
		// Read on every frame, so an override may change the cap while running.
		return 60;
	}

	public int surfaceWidth() {
		return width;
	}

	public int surfaceHeight() {
		return height;
	}

	public float surfaceAspectRatio() {
		// Only meaningful once onSurfaceChanged has stored a size.
		return (float) width / height;
	}
}
