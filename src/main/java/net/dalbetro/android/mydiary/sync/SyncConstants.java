package net.dalbetro.android.mydiary.sync;

public class SyncConstants {
	/**
	 * 15,000 ms, i.e. 15 seconds.
	 */
	static int timeoutMillis = 15000;

	/**
	 * Period in milliseconds of the timer that refreshes the sync alarm while a sync runs.
	 */
	static int progressIntervalMillis = 10000;

	static int maxRetries = 1;
}
