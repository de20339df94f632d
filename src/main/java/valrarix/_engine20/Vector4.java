/*
 * A mutable four-float vector. a is the fourth component, and the tests divide by it as the clip
 * w.
 */
package valrarix._engine20;

public class Vector4 {
    public float x, y, z, a;

    public Vector4() {}
    public Vector4(float x, float y, float z, float a) { set(x, y, z, a); }

    public void set(Vector4 v) { set(v.x, v.y, v.z, v.a); }
    public void set(float x, float y, float z, float a) { this.x = x; this.y = y; this.z = z; this.a = a; }
    public void divide(float f) { x /= f; y /= f; z /= f; a /= f; }

    /** out = from + (to - from) * amount. */
    public static void mix(Vector4 out, Vector4 from, Vector4 to, float amount) {
        // All four values are computed before set, so out may be from or to. amount is not
        // clamped, so values past 1 extrapolate.
        out.set(from.x + (to.x - from.x) * amount, from.y + (to.y - from.y) * amount,
                from.z + (to.z - from.z) * amount, from.a + (to.a - from.a) * amount);
    }
}
