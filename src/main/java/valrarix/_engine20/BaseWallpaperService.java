/*
 * Runs a GLSurfaceView without a window. Each wallpaper engine gets its own renderer and an
 * EngineGLSurfaceView whose getHolder returns the engine's surface holder. The engine forwards
 * surface created, changed and destroyed, visibility, scroll offsets and touch-downs to the view
 * and renderer. The GL thread then drives the BaseRenderer. Touches are queued onto that thread,
 * but offsets and onResume are called from the engine's thread. Destroying the engine detaches the
 * view.
 */
package valrarix._engine20;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * A wallpaper drawn by a BaseRenderer on a GLSurfaceView-style GL thread that draws on the
 * wallpaper's own surface.
 */
public abstract class BaseWallpaperService extends WallpaperService {
	/**
	 * Called as each engine is built, so every engine has its own renderer and, through it, its
	 * own RenderManager.
	 */
	protected abstract BaseRenderer createRenderer();

	@Override
	public Engine onCreateEngine() {
		return new GLEngine();
	}

	public class GLEngine extends Engine {
		/**
		 * Field initialisers run before the constructor body, so renderer already exists when
		 * setRenderer is called.
		 */
		public final BaseRenderer renderer = createRenderer();
		/** Runs the GL thread; queueEvent runs code on it. */
		public final GLSurfaceView glSurfaceView = new EngineGLSurfaceView();

		GLEngine() {
			// GLSurfaceView needs the client version set before setRenderer, which starts the GL
			// thread.
			glSurfaceView.setEGLContextClientVersion(2);
			glSurfaceView.setRenderer(renderer);
			// Without this the engine receives no onTouchEvent calls.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			// While hidden, the view is paused and stops drawing. On showing, the view resumes
			// first, then renderer.onResume runs on this thread, not on the GL thread.
			if (visible) {
				glSurfaceView.onResume();
				renderer.onResume();
			} else {
				glSurfaceView.onPause();
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset) {
			// Runs on the engine's thread. Only xOffset and yOffset reach the renderer; the steps
			// and pixel offsets are dropped.
			renderer.onOffsetsChanged(xOffset, yOffset);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// Only ACTION_DOWN is forwarded; moves and ups are ignored. x and y are copied into
			// finals, so the queued lambda uses this event's values even after the MotionEvent is
			// recycled.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				final float x = event.getX(), y = event.getY();
				glSurfaceView.queueEvent(() -> renderer.onTouch(x, y));
			}
			// super still sees every event, including those not forwarded.
			super.onTouchEvent(event);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			glSurfaceView.surfaceCreated(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			glSurfaceView.surfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			// The view is told before super, so the GL thread lets go of the surface while it is
			// still valid.
			glSurfaceView.surfaceDestroyed(holder);
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			((EngineGLSurfaceView) glSurfaceView).onDetachedFromWindow(); // ends the GL thread
		}

		/** Draws on the engine's surface instead of a window's. */
		class EngineGLSurfaceView extends GLSurfaceView {
			EngineGLSurfaceView() {
				super(BaseWallpaperService.this);
				// The view registered itself on the engine's holder; the engine forwards the
				// surface callbacks instead, so each arrives once.
				getHolder().removeCallback(this);
			}

			@Override
			public SurfaceHolder getHolder() {
				// Returning the engine's holder makes GLSurfaceView create its EGL window surface
				// on the wallpaper's surface.
				return getSurfaceHolder();
			}

			@Override
			protected void onDetachedFromWindow() {
				// Redeclared in this package so GLEngine.onDestroy can call it.
				super.onDetachedFromWindow();
			}
		}
	}
}
