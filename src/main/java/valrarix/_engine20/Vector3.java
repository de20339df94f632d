/*
 * A mutable three-float vector whose methods change it in place, with distance and Z-rotation
 * helpers.
 */
package valrarix._engine20;

public class Vector3 {
    public float x, y, z;

    public void set(Vector3 v) { x = v.x; y = v.y; z = v.z; }
    public void set(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    public void set(float all) { x = y = z = all; }

    public void add(Vector3 v) { x += v.x; y += v.y; z += v.z; }
    public void multiply(float f) { x *= f; y *= f; z *= f; }
    public void divide(float f) { x /= f; y /= f; z /= f; }

    public float magnitude() { return (float) Math.sqrt(x * x + y * y + z * z); }
    public float dotProduct(Vector3 v) { return x * v.x + y * v.y + z * v.z; }

    public float distanceTo(Vector3 v) { return distanceBetween(x, y, z, v.x, v.y, v.z); }
    public float distanceTo(float x, float y, float z) { return distanceBetween(this.x, this.y, this.z, x, y, z); }

    /** Counter-clockwise seen from +Z (+X turns toward +Y). */
    public void rotateAroundZ(float degrees) {
        double r = Math.toRadians(degrees);
        float c = (float) Math.cos(r), s = (float) Math.sin(r);
        // The new x is held back so the y line below still uses the old x: (1, 0) turned 90
        // degrees gives (0, 1).
        float nx = c * x - s * y;
        y = s * x + c * y;
        x = nx;
    }

    public static float distanceBetween(float x1, float y1, float z1, float x2, float y2, float z2) {
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Degrees from +X toward +Y (-180..180), the same sense as rotateAroundZ. */
    public static float angleFrom2dVector(float x, float y) {
        // atan2 takes y first: (0, -1) gives -90 and (-1, 0) gives 180.
        return (float) Math.toDegrees(Math.atan2(y, x));
    }
}
