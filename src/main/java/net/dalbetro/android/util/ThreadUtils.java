/*
 * Sleeps for the given milliseconds. An interrupt ends the sleep early and is swallowed, leaving
 * the interrupt flag cleared.
 */
package net.dalbetro.android.util;

public class ThreadUtils {

    public static void sleepQuietly(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ignored) {
        }
    }
}
