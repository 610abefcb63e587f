/*
 * Three-way comparisons of numbers, and the maximum of several change times.
 */
package net.dalbetro.android.util;

public final class CompareUtils {

    public static int compare(long a, long b) {
        return Long.compare(a, b);
    }

    public static int compare(int a, int b) {
        return Integer.compare(a, b);
    }

    /**
     * The latest of the given change times.
     */
    public static long combineTimes(long... times) {
        // Starting at 0 makes an empty call return 0 and keeps negative times out: (5, 12, 3)
        // gives 12, (-4) gives 0.
        long result = 0;
        for (long time : times) {
            result = Math.max(result, time);
        }
        return result;
    }
}
