/*
 * Range helpers on one shared static Random.
 */
package valrarix._engine20;

import java.util.Random;

public class GlobalRand {
    private static final Random random = new Random();

    /** min inclusive, max excluded. */
    public static int intRange(int min, int max) {
        // max has to exceed min, since nextInt throws for a bound of 0 or less; intRange(2, 5)
        // gives 2, 3 or 4.
        return min + random.nextInt(max - min);
    }

    public static float floatRange(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }
}
