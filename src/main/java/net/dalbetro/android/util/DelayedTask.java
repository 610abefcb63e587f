/*
 * Wraps one task call in timing so that its caller waits at least minDurationMillis.
 */
package net.dalbetro.android.util;

import android.os.SystemClock;

/**
 * Runs a task on the calling (background) thread and makes the step last at least a given time,
 * so that a progress dialog does not just flash.
 */
public final class DelayedTask {

    public interface Task {
        Boolean run();
    }

    public static Boolean runDelayed(Task task, long minDurationMillis) {
        long start = SystemClock.elapsedRealtime();
        Boolean result = task.run();
        // elapsedRealtime does not move with wall-clock changes. With a 1500 ms minimum and a 400
        // ms task it sleeps 1100 ms, and a task over the minimum adds no wait.
        long remaining = minDurationMillis - (SystemClock.elapsedRealtime() - start);
        if (remaining > 0) {
            SystemClock.sleep(remaining);
        }
        return result;
    }
}
