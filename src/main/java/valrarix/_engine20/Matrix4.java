/*
 * A column-major 4x4 float matrix whose _m array can be passed to GL as it is. lookAt and
 * matrixPerspective overwrite the whole matrix. translate, rotate and scale post-multiply it in
 * place. multiply and transform combine it with other matrices and with Vector4s.
 */
package valrarix._engine20;

/** 4x4 matrix, column-major: element (row r, column c) is _m[c * 4 + r]. Starts as identity. */
public class Matrix4 {
    public final float[] _m = new float[16];
    /**
     * Scratch array for multiply, which lets out be one of its own operands.
     */
    private final float[] _t = new float[16];

    public Matrix4() { setIdentity(); }

    public void setIdentity() {
        java.util.Arrays.fill(_m, 0f);
        _m[0] = _m[5] = _m[10] = _m[15] = 1f;
    }

    /** Right-handed view matrix looking from eye at centre. */
    public void lookAt(float ex, float ey, float ez, float cx, float cy, float cz, float ux, float uy, float uz) {
        float fx = cx - ex, fy = cy - ey, fz = cz - ez;
        float l = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        fx /= l; fy /= l; fz /= l;
        // side = forward × up, then normalised. up must not be parallel to forward, or this length
        // is 0.
        float sx = fy * uz - fz * uy, sy = fz * ux - fx * uz, sz = fx * uy - fy * ux;
        l = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        sx /= l; sy /= l; sz /= l;
        // True up = side × forward, already unit length because side and forward are orthonormal.
        float vx = sy * fz - sz * fy, vy = sz * fx - sx * fz, vz = sx * fy - sy * fx;
        float[] m = _m;
        // The rows of the rotation are side, up and minus forward, and column 3 is that rotation
        // applied to -eye. Eye (0,0,5) looking at the origin with up y gives side (1,0,0), up
        // (0,1,0), forward (0,0,-1) and translation (0,0,-5).
        m[0] = sx; m[4] = sy; m[8] = sz;  m[12] = -(sx * ex + sy * ey + sz * ez);
        m[1] = vx; m[5] = vy; m[9] = vz;  m[13] = -(vx * ex + vy * ey + vz * ez);
        m[2] = -fx; m[6] = -fy; m[10] = -fz; m[14] = fx * ex + fy * ey + fz * ez;
        m[3] = m[7] = m[11] = 0f; m[15] = 1f;
    }

    /** OpenGL perspective projection; fovDegrees is the vertical field of view. */
    public void matrixPerspective(float fovDegrees, float aspect, float near, float far) {
        // f is the cotangent of half the field of view, so 90 degrees gives f = 1.
        float f = (float) (1.0 / Math.tan(Math.toRadians(fovDegrees) / 2.0));
        java.util.Arrays.fill(_m, 0f);
        _m[0] = f / aspect;
        _m[5] = f;
        // After the divide by w, z = -near maps to -1 and z = -far maps to +1.
        _m[10] = (far + near) / (near - far);
        // Sets w' = -z, so the perspective divide uses the distance in front of the camera.
        _m[11] = -1f;
        _m[14] = 2f * far * near / (near - far);
    }

    /** out = a * b; out may be a or b. */
    public static void multiply(Matrix4 out, Matrix4 a, Matrix4 b) {
        // Results go to out's scratch first, so a and b are read unchanged even when one of them
        // is out.
        float[] t = out._t;
        for (int c = 0; c < 4; c++) {
            for (int r = 0; r < 4; r++) {
                // Element (r, c) is row r of a dotted with column c of b.
                t[c * 4 + r] = a._m[r] * b._m[c * 4] + a._m[4 + r] * b._m[c * 4 + 1]
                        + a._m[8 + r] * b._m[c * 4 + 2] + a._m[12 + r] * b._m[c * 4 + 3];
            }
        }
        System.arraycopy(t, 0, out._m, 0, 16);
    }

    /** out = this * in; in and out may be the same object. */
    public void transform(Vector4 in, Vector4 out) {
        float[] m = _m;
        // Components are read before anything is written, so out may be in. The fourth component,
        // a, is used as w.
        float x = in.x, y = in.y, z = in.z, w = in.a;
        out.set(m[0] * x + m[4] * y + m[8] * z + m[12] * w,
                m[1] * x + m[5] * y + m[9] * z + m[13] * w,
                m[2] * x + m[6] * y + m[10] * z + m[14] * w,
                m[3] * x + m[7] * y + m[11] * z + m[15] * w);
    }

    /** this = this * T(x, y, z). */
    public void translate(float x, float y, float z) {
        for (int i = 0; i < 4; i++) {
            // Post-multiplying by a translation changes only column 3, which gains x·col0 + y·col1
            // + z·col2.
            _m[12 + i] += _m[i] * x + _m[4 + i] * y + _m[8 + i] * z;
        }
    }

    /** this = this * R(degrees about the axis ax, ay, az). */
    public void rotate(float degrees, float ax, float ay, float az) {
        float l = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // The axis is normalised first, so its length does not matter, only its direction.
        ax /= l; ay /= l; az /= l;
        double r = Math.toRadians(degrees);
        float c = (float) Math.cos(r), s = (float) Math.sin(r), k = 1f - c;
        // R[row][col] of the rotation
        float r00 = ax * ax * k + c, r01 = ax * ay * k - az * s, r02 = ax * az * k + ay * s;
        float r10 = ay * ax * k + az * s, r11 = ay * ay * k + c, r12 = ay * az * k - ax * s;
        float r20 = az * ax * k - ay * s, r21 = az * ay * k + ax * s, r22 = az * az * k + c;
        // Only columns 0..2 change, each becoming the old columns times R. For 90 degrees about z,
        // the new column 0 is the old column 1 and the new column 1 is minus the old column 0.
        for (int i = 0; i < 4; i++) {
            float a0 = _m[i], a1 = _m[4 + i], a2 = _m[8 + i];
            _m[i] = a0 * r00 + a1 * r10 + a2 * r20;
            _m[4 + i] = a0 * r01 + a1 * r11 + a2 * r21;
            _m[8 + i] = a0 * r02 + a1 * r12 + a2 * r22;
        }
    }

    /** this = this * S(x, y, z). */
    public void scale(float x, float y, float z) {
        // Scales columns 0, 1 and 2; the translation column is left untouched.
        for (int i = 0; i < 4; i++) {
            _m[i] *= x;
            _m[4 + i] *= y;
            _m[8 + i] *= z;
        }
    }
}
