/*
 * Supplies a uniformly distributed random int below a positive bound.
 */
package net.garlelia.android.jellysquad;

import java.util.Random;

public class RandomUtil {

    /**
     * Returns a random number from 0 to max - 1.
     */
    public static int randomBelow(int max) {
        Random r = new Random();

        if (max <= 0) {
            throw new IllegalArgumentException("ERROR max <= 0");
        }

        // Each remainder appears three times in 0 to 3max-1. For max 4, a draw of 9 gives 1.
        return r.nextInt(max * 3) % max;
    }
}
