/*
 * A frame clock that keeps per-frame and total time from one start mark, in both milliseconds and
 * seconds, and publishes the seconds elapsed to Thing.sTimeElapsed.
 */
package valrarix._engine20;

import android.os.SystemClock;

/** Frame clock driven by SystemClock.uptimeMillis(). */
public class GlobalTime {
    public float sTimeDelta;
    public float sTimeElapsed;
    public long msTimeElapsed;
    public long msTimeCurrent;
    private final long msStart;

    public GlobalTime() {
        msStart = msTimeCurrent = SystemClock.uptimeMillis();
    }

    /** Call once a frame. */
    public void updateTime() {
        long now = SystemClock.uptimeMillis();
        // Measured since the previous updateTime, or since construction on the first call; 16 ms
        // gives 0.016.
        sTimeDelta = (now - msTimeCurrent) / 1000f;
        msTimeCurrent = now;
        msTimeElapsed = now - msStart;
        sTimeElapsed = msTimeElapsed / 1000f;
        // Rewritten only here, so Thing's copy is as fresh as the last updateTime.
        Thing.sTimeElapsed = sTimeElapsed;
    }

    public static float waveSin(float time, float phase, float frequency, float base, float amplitude) {
        // frequency is in cycles per unit of time and phase in radians; with base 1 and amplitude
        // 0.5 the result swings between 0.5 and 1.5.
        return base + amplitude * (float) Math.sin(2.0 * Math.PI * frequency * time + phase);
    }
}
