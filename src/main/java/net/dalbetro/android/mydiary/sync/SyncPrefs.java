/*
 * Keeps sync settings and last-sync state in static fields backed by the DiaryRepository set
 * through setDatabase. A getter reads a value from the database only while its cached field is
 * null and serves the cache after that; setters update the cache and write through to the
 * database. The cache is static and never cleared, so values written to the database by other code
 * are not seen after the first read.
 */
package net.dalbetro.android.mydiary.sync;

import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.DiaryConstants.ReminderInterval;
import net.dalbetro.android.mydiary.DiaryConstants.SyncMode;
import net.dalbetro.android.mydiary.DiaryConstants.SyncStatus;

/**
 * Sync preferences stored in the diary database. Values are cached in static fields after they are first read or
 * written.
 */
public class SyncPrefs {
	private static DiaryRepository database;
	private static Boolean autoSyncRequested;
	private static ReminderInterval syncFrequency;
	private static SyncMode syncMode;
	private static Long lastSuccessTime;
	private static Boolean syncRunning;
	private static SyncStatus syncStatus;
	private static String statusMessage;
	private static Long lastSyncTime;

	/**
	 * Must be called before any other method, since each of them uses database without a null
	 * check.
	 */
	public static void setDatabase(DiaryRepository database) {
		SyncPrefs.database = database;
	}

	public static void setAutoSyncRequested(boolean autoSyncRequested) {
		SyncPrefs.autoSyncRequested = autoSyncRequested;
		database.setAutoSyncRequested(autoSyncRequested);
	}

	/**
	 * Returns the last sync status, message and time.
	 * @return the last sync status info
	 */
	public static SyncStatusInfo getSyncStatus() {
		SyncStatusInfo result = new SyncStatusInfo();
		result.status = getSyncResultCode();

		if (statusMessage == null) {
			statusMessage = database.getLastSyncMessage();
		}
		result.message = statusMessage;

		if (lastSyncTime == null) {
			lastSyncTime = database.getLastSyncFinishTime();
		}
		result.time = lastSyncTime;

		return result;
	}

	public static SyncStatus getSyncResultCode() {
		if (syncStatus == null) {
			syncStatus = database.getLastSyncResult();
		}
		return syncStatus;
	}

	public static ReminderInterval getSyncFrequency() {
		if (syncFrequency == null) {
			syncFrequency = database.getAutoSyncFrequency();
		}
		return syncFrequency;
	}

	public static boolean isAutoSyncRequested() {
		if (autoSyncRequested == null) {
			autoSyncRequested = database.isAutoSyncRequested();
		}
		return autoSyncRequested;
	}

	/**
	 * Backed by the sync start time, which SyncAdapter sets at the start of each run, before it
	 * knows whether the run succeeds.
	 */
	public static long getLastSuccessTime() {
		if (lastSuccessTime == null) {
			lastSuccessTime = database.getLastSyncStartTime();
		}
		return lastSuccessTime;
	}

	public static SyncMode getSyncMode() {
		if (syncMode == null) {
			syncMode = database.getAutoSyncType();
		}
		return syncMode;
	}

	public static long getSyncFrequencyMillis() {
		long result;

		// Converts the interval to milliseconds with int arithmetic, which fits: Every_12_hours
		// gives 12 * 60 * 60 * 1000 = 43,200,000. Any other interval falls to the default of
		// 60,000 ms, one minute.
		switch (getSyncFrequency()) {
			case Every_15_minutes:
				result = 15 * 60 * 1000;
				break;
			case Every_30_minutes:
				result = 30 * 60 * 1000;
				break;
			case Every_1_hour:
				result = 60 * 60 * 1000;
				break;
			case Every_6_hours:
				result = 6 * 60 * 60 * 1000;
				break;
			case Every_12_hours:
				result = 12 * 60 * 60 * 1000;
				break;
			default:
				result = 60 * 1000;
				break;
		}

		return result;
	}

	/**
	 * The account name is not cached; each call reads from or writes to the database.
	 */
	public static String getAccountName() {
		return database.getSyncAccountName();
	}

	public static void setAccountName(String accountName) {
		database.setSyncAccountName(accountName);
	}

	public static boolean isSyncRunning() {
		if (syncRunning == null) {
			// Stored in the database's auto-restart-interrupted-sync flag.
			syncRunning = database.isAutoRestartInterruptedSyncAllowed();
		}
		return syncRunning;
	}

	public static void setSyncStatus(SyncStatus status, String message) {
		syncStatus = status;
		statusMessage = message;
		// The finish time is set to now on every call, including the InProgress status set when a
		// sync starts.
		lastSyncTime = System.currentTimeMillis();

		database.setLastSyncResult(syncStatus);
		database.setLastSyncMessage(statusMessage);
		database.setLastSyncFinishTime(lastSyncTime);
	}

	public static void setSyncMode(SyncMode syncMode) {
		SyncPrefs.syncMode = syncMode;
		database.setAutoSyncType(syncMode);
	}

	public static void setSyncFrequency(ReminderInterval syncFrequency) {
		SyncPrefs.syncFrequency = syncFrequency;
		database.setAutoSyncFrequency(syncFrequency);
	}

	public static void setLastSuccessTime(long lastSuccessTime) {
		SyncPrefs.lastSuccessTime = lastSuccessTime;
		database.setLastSyncStartTime(lastSuccessTime);
	}

	public static void setSyncRunning(boolean syncRunning) {
		SyncPrefs.syncRunning = syncRunning;
		database.setAutoRestartInterruptedSyncAllowed(syncRunning);
	}

	/**
	 * Plain snapshot returned by getSyncStatus; time is unboxed from the cached Long.
	 */
	public static class SyncStatusInfo {
		public SyncStatus status;
		public String message;
		public long time;
	}
}
