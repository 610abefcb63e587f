/*
 * Runs tasks one at a time, in submission order, on a single background thread created lazily on
 * the first call.
 */
package net.dalbetro.android.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor {
    private static ExecutorService executor;

    /**
     * synchronized makes sure only one executor is ever created, even when the first calls race.
     */
    public static synchronized void execute(Runnable command) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        executor.execute(command);
    }
}
