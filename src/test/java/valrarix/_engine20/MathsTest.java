/*
 * Tests the engine's maths and small helpers without Android. It covers projection through
 * Matrix4, the order in which Matrix4 applies transforms, and Z rotation against angle. It also
 * covers CurvedPath end points, GlobalRand's range, touch mapping, graph lookup and AnimPlayer
 * looping. Each result is compared within E.
 */
package valrarix._engine20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathsTest {
    private static final float E = 1e-4f;

    private static Vector4 project(Matrix4 mvp, float x, float y, float z) {
        Vector4 v = new Vector4(x, y, z, 1f);
        // The vector is both input and output, so transform must cope with aliasing.
        mvp.transform(v, v);
        return v;
    }

    @Test
    public void cameraSeesPointInFrontAndNotBehind() {
        Matrix4 cam = new Matrix4(), proj = new Matrix4();
        // The camera sits at (0, -5.86, 4.5), looks at (0, 0, 3.689), and has Z up.
        cam.lookAt(0, -5.86f, 4.5f, 0, 0, 3.689f, 0, 0, 1);
        proj.matrixPerspective(60, 0.6f, 0.1f, 32);
        Matrix4.multiply(cam, proj, cam);   // out aliases b
        Vector4 front = project(cam, 0, 0, 3.689f);
        // A positive w means the target is in front of the camera; after the divide it lands at
        // the screen centre.
        assertTrue(front.a > 0);
        front.divide(front.a);
        assertEquals(0f, front.x, E);
        assertEquals(0f, front.y, E);
        assertTrue(front.z > -1 && front.z < 1);
        Vector4 up = project(cam, 0, 0, 4.5f);   // above the target: upper half of the screen
        assertTrue(up.y / up.a > 0);
        Vector4 behind = project(cam, 0, -10f, 4.5f);
        assertTrue(behind.a < 0);   // fails the clip test |x|,|y|,|z| <= w
    }

    @Test
    public void transformsPostMultiply() {
        Matrix4 m = new Matrix4();
        m.translate(1, 0, 0);
        m.rotate(90, 0, 0, 1);
        m.scale(2, 2, 2);
        // (1, 0, 0) scales to (2, 0, 0), turns 90 degrees to (0, 2, 0), then moves to (1, 2, 0).
        Vector4 v = project(m, 1, 0, 0);   // scaled, then rotated, then translated
        assertEquals(1f, v.x, E);
        assertEquals(2f, v.y, E);
        assertEquals(0f, v.z, E);
    }

    @Test
    public void rotateAroundZMatchesAngleFrom2dVector() {
        Vector3 v = new Vector3();
        v.set(1, 0, 0);
        v.rotateAroundZ(90);
        assertEquals(0f, v.x, E);
        assertEquals(1f, v.y, E);
        // The vector just turned to (0, 1) must read back as 90 degrees, so both methods use the
        // same sense of rotation.
        assertEquals(90f, Vector3.angleFrom2dVector(v.x, v.y), E);
    }

    @Test
    public void curvedPathRunsFromStartToEnd() {
        Vector3 start = new Vector3(), end = new Vector3(), control = new Vector3(), out = new Vector3();
        start.set(0, 0, 0);
        end.set(4, 0, 0);
        control.set(2, 0, 4);
        CurvedPath path = new CurvedPath(start, end, control);
        end.set(100, 100, 100);   // the path keeps its own copy
        path.solveForOffset(0f, out);
        assertEquals(0f, out.distanceTo(start), E);
        path.solveForOffset(1f, out);
        assertEquals(0f, out.distanceTo(4, 0, 0), E);
        path.solveForOffset(0.5f, out);
        // Start and end are at height 0 and the control is at height 4. The expected 2 at 0.5 is
        // what a quadratic Bézier gives: 0.25 * 0 + 0.5 * 4 + 0.25 * 0.
        assertEquals(2f, out.z, E);
        // The path bows upward, so it is longer than the 4-unit straight line.
        assertTrue(path.getLength() > 4f);
    }

    @Test
    public void intRangeExcludesMax() {
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 1000; i++) {
            seen[GlobalRand.intRange(0, 3)] = true;   // 3 would throw
        }
        // The chance of missing a value in 1000 draws is near 3 * (2/3)^1000, so a failure points
        // to the range.
        assertTrue(seen[0] && seen[1] && seen[2]);
    }

    @Test
    public void normalizeTouchPutsYUp() {
        assertEquals(-1f, Utility.normalizeTouchX(0, 480), E);
        assertEquals(1f, Utility.normalizeTouchY(0, 800), E);
        assertEquals(1f, Utility.normalizeTouchX(480, 480), E);
        assertEquals(-1f, Utility.normalizeTouchY(800, 800), E);
    }

    @Test
    public void percentageGraphSpreadsPointsOverZeroToOne() {
        float[] g = { 0f, 1f, 3f };
        assertEquals(0f, Utility.floatFromPercentageGraph(0f, g, true), E);
        assertEquals(3f, Utility.floatFromPercentageGraph(1f, g, true), E);
        assertEquals(2f, Utility.floatFromPercentageGraph(0.75f, g, true), E);
        assertEquals(1f, Utility.floatFromPercentageGraph(0.75f, g, false), E);
        // 7 is clamped to 1, which gives the last point.
        assertEquals(3f, Utility.floatFromPercentageGraph(7f, g, false), E);
    }

    @Test
    public void loopingAnimBlendsLastFrameIntoFirst() {
        AnimPlayer anim = new AnimPlayer(30, 33, 1f, true);
        anim.update(1.875f);   // wraps once, then 3.5 frames in
        assertEquals(33, anim.getFrame());
        assertEquals(30, anim.getNextFrame());
        // Frame 33 with next frame 30 at blend 0.5 shows that the step after the last frame wraps
        // to the first, not on to 34.
        assertEquals(0.5f, anim.getBlend(), E);
    }
}
