/*
 * Small helpers: a latitude and longitude for the sun table, touch coordinates mapped to the -1..1
 * square, direct float buffers for GL, and a lookup into values spread over 0..1.
 */
package valrarix._engine20;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.TimeZone;

public class Utility {
    /** {latitude, longitude} of the last known location; without one, latitude 45 and the
     *  longitude of the default time zone (raw offset in hours * 15). */
    public static double[] getLastGPS(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The first provider in getAllProviders order that has any fix wins, not the newest
            // fix.
            for (String provider : lm.getAllProviders()) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null) {
                    return new double[] { l.getLatitude(), l.getLongitude() };
                }
            }
        } catch (SecurityException e) {
            // no permission: use the fallback
        }
        // The raw offset is in milliseconds: UTC-5 gives -18000000 / 3600000 * 15 = -75 degrees.
        // Daylight saving is not counted.
        return new double[] { 45.0, TimeZone.getDefault().getRawOffset() / 3600000.0 * 15.0 };
    }

    /** Pixels to -1 (left) .. 1 (right). */
    public static float normalizeTouchX(float x, float width) {
        // 120 of 480 gives 0.25 * 2 - 1 = -0.5.
        return x / width * 2f - 1f;
    }

    /** Pixels to 1 (top) .. -1 (bottom). */
    public static float normalizeTouchY(float y, float height) {
        // The sign flips because screen y grows downward: 200 of 800 gives 1 - 0.5 = 0.5.
        return 1f - y / height * 2f;
    }

    public static FloatBuffer newFloatBuffer(int count) {
        // Four bytes per float, in native byte order.
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /** Puts count floats of array, starting at offset, at the buffer's position. */
    public static void putArrayToBuffer(float[] array, int offset, FloatBuffer buffer, int count) {
        // The buffer's position moves forward by count.
        buffer.put(array, offset, count);
    }

    /** The graph's points spread evenly over t = 0..1 (t is clamped); linear between points when
     *  interpolate, else the nearest lower point. */
    public static float floatFromPercentageGraph(float t, float[] graph, boolean interpolate) {
        // Three points give pos 0..2. t 0.25 gives pos 0.5 and i 0, so the result lies halfway
        // from graph[0] to graph[1]. An empty graph always throws.
        float pos = Math.min(Math.max(t, 0f), 1f) * (graph.length - 1);
        int i = (int) pos;
        // Covers t of 1 and a single-point graph, where graph[i + 1] would be out of range.
        if (i >= graph.length - 1) {
            return graph[graph.length - 1];
        }
        return interpolate ? graph[i] + (graph[i + 1] - graph[i]) * (pos - i) : graph[i];
    }
}
