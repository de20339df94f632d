/*
 * A quadratic Bezier built from three points. The constructor measures its length once by summing
 * 24 straight chords between sampled points. solveForOffset evaluates a point at any t using the
 * three Bernstein weights.
 */
package valrarix._engine20;

/** Quadratic Bezier curve from start to end, pulled toward control. */
public class CurvedPath {
    /**
     * More segments bring the chord sum closer to the true arc length, at more cost in the
     * constructor; the chord sum is never longer than the arc.
     */
    private static final int SEGMENTS = 24;
    private final Vector3 start = new Vector3();
    private final Vector3 end = new Vector3();
    private final Vector3 control = new Vector3();
    /**
     * Arc length of the whole curve. Equal steps in t do not cover equal distances along it.
     */
    private final float length;

    public CurvedPath(Vector3 start, Vector3 end, Vector3 control) {
        this.start.set(start);
        this.end.set(end);
        this.control.set(control);
        // Walks t = 1/24 .. 24/24 starting from start, adding the straight distance from each
        // sample to the one before.
        Vector3 prev = new Vector3(), cur = new Vector3();
        prev.set(start);
        float sum = 0f;
        for (int i = 1; i <= SEGMENTS; i++) {
            solveForOffset((float) i / SEGMENTS, cur);
            sum += cur.distanceTo(prev);
            prev.set(cur);
        }
        length = sum;
    }

    public float getLength() {
        return length;
    }

    /** Point at t (0 = start, 1 = end). */
    public void solveForOffset(float t, Vector3 out) {
        // The weights (1-t)², 2(1-t)t and t² always sum to 1. At t = 0.5 the point is 0.25·start +
        // 0.5·control + 0.25·end. A t outside 0..1 extrapolates past the ends.
        float u = 1f - t, a = u * u, b = 2f * u * t, c = t * t;
        out.set(a * start.x + b * control.x + c * end.x,
                a * start.y + b * control.y + c * end.y,
                a * start.z + b * control.z + c * end.z);
    }
}
