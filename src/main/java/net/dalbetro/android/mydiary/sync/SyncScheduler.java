/*
 * Decides when to ask for a background sync with the Drive account, and schedules or cancels a
 * wakeup alarm and runs a repeating timer that repeat the check. autoSync gates on the premium
 * purchase, idle backup and export, and a due or requested sync. performAutoSync then checks the
 * retry window, network, sync mode and whether a sync is already active.
 * requestSyncAfterInterruption restarts a sync whose saved state still says it is running. The
 * static busy and retryAfter fields are shared by all callers in the process.
 */
package net.dalbetro.android.mydiary.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Timer;
import java.util.TimerTask;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.backup.BackupManager;
import net.dalbetro.android.mydiary.DiaryConstants.SyncMode;
import net.dalbetro.android.mydiary.DiaryConstants.SyncStatus;
import net.dalbetro.android.mydiary.export.DiaryExporter;
import net.dalbetro.android.mydiary.inappbilling.PremiumHelper;
import net.dalbetro.android.mydiary.receiver.AlarmReceiver;
import net.dalbetro.android.mydiary.sync.drive.DriveAccount;
import net.dalbetro.android.util.BackgroundExecutor;
import net.dalbetro.android.util.Logger;
import net.dalbetro.android.util.NetworkUtils;

public class SyncScheduler
{
	/**
	 * Set by the first call to requestSyncAfterInterruption and not cleared here, so later calls
	 * return false at once.
	 */
	private static boolean busy;
	private static long retryAfter;

	private static void postponeSync()
	{
		// Each granted request blocks further ones for three seconds; a request at 1000000 ms
		// allows the next only after 1003000.
		retryAfter = System.currentTimeMillis() + 3000L;
	}

	private static boolean isBackupRunning()
	{
		BackupManager manager = MyDiaryApp.getInstance().getBackupManager();
		return manager != null && manager.isRunning();
	}

	private static boolean isExportRunning()
	{
		DiaryExporter exporter = MyDiaryApp.getInstance().getExporter();
		return exporter != null && exporter.isRunning();
	}

	public static void allowSyncNow()
	{
		resetRetryTime();
	}

	private static void resetRetryTime()
	{
		retryAfter = 0;
	}

	public static void stopSync(Context context)
	{
		context.stopService(new Intent(context, SyncService.class));
		cancelAlarm(context);
		SyncPrefs.setSyncRunning(false);

		SyncAccount.cancelSync();
	}

	private static boolean isRetryTimeElapsed()
	{
		return System.currentTimeMillis() > retryAfter;
	}

	/**
	 * A new sync is requested only when all of these hold: the retry window has passed, no sync is
	 * active, the saved result is InProgress with the running flag still set, and an account
	 * exists. Clearing the flag and the alarm afterwards keeps the same interruption from being
	 * handled again.
	 */
	public static boolean requestSyncAfterInterruption(Context context, Class action)
	{
		boolean result = false;
		// Only checked once per process
		if (!busy)
		{
			busy = true;
			result = isRetryTimeElapsed()
					&& !SyncAccount.isSyncActive()
					&& SyncPrefs.getSyncResultCode() == SyncStatus.InProgress
					&& SyncPrefs.isSyncRunning()
					&& hasAccount(context);
			if (result)
			{
				SyncAccount.requestSync(true);
				SyncPrefs.setSyncRunning(false);
				postponeSync();
				cancelAlarm(context);
				Logger.log(String.format("Request sync after interruption (%s)", action.getSimpleName()));
			}
		}
		return result;
	}

	/**
	 * Fires after SyncConstants.timeoutMillis on the elapsed-realtime clock, which ignores
	 * wall-clock changes and wakes the device; from KitKat on setExact is used because set may be
	 * delivered late there.
	 */
	public static void scheduleAlarm(Context context)
	{
		try
		{
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			if (alarmManager != null)
			{
				long triggerTime = SystemClock.elapsedRealtime() + SyncConstants.timeoutMillis;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				{
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, createSyncIntent(context));
				}
				else
				{
					alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, createSyncIntent(context));
				}
			}
		}
		catch (Exception e)
		{
			// Ignored
		}
	}

	/**
	 * Checks autoSync every two minutes, first two minutes from now, on the Timer's own thread;
	 * exceptions from a run are swallowed so the timer thread keeps running.
	 */
	public static void startTimer(final Context context)
	{
		Timer timer = new Timer();
		try
		{
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					try
					{
						autoSync(context, true, TimerTask.class);
					}
					catch (Exception e)
					{
						// Ignored
					}
				}
			}, 120000L, 120000L);
		}
		catch (Exception e)
		{
			// Ignored
		}
	}

	/**
	 * Wi-Fi-only mode also needs an active Wi-Fi connection; any mode other than the two enabled
	 * values blocks auto sync.
	 */
	public static boolean canAutoSync(Context context)
	{
		return PremiumHelper.isPremiumPurchased()
				&& NetworkUtils.isNetworkAvailable(context)
				&& (SyncPrefs.getSyncMode() == SyncMode.Enabled_WifiOrMobileNetwork
					|| (SyncPrefs.getSyncMode() == SyncMode.Enabled_WifiOnly && NetworkUtils.isWifiConnected(context)));
	}

	private static PendingIntent createSyncIntent(Context context)
	{
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction("net.dalbetro.android.mydiary.ACTION_SYNC_WAKEUP");
		// The same receiver, action and request code give an equal PendingIntent on each call,
		// which is how cancelAlarm reaches the alarm set by scheduleAlarm.
		return PendingIntent.getBroadcast(context, SyncConstants.maxRetries, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static boolean hasAccount(Context context)
	{
		DriveAccount account = new DriveAccount(context);
		return !TextUtils.isEmpty(account.getAccountName());
	}

	/**
	 * A sync is due once the time since the last success exceeds the frequency; a last success at
	 * 1000 ms with frequency 3600000 ms passes from 3601001 ms. inTimer moves the request off the
	 * timer thread.
	 */
	public static void autoSync(final Context context, boolean inTimer, final Class action)
	{
		if (PremiumHelper.isPremiumPurchased()
				&& !isBackupRunning()
				&& !isExportRunning()
				&& (SyncPrefs.isAutoSyncRequested()
						|| System.currentTimeMillis() - SyncPrefs.getLastSuccessTime() > SyncPrefs.getSyncFrequencyMillis()))
		{
			if (inTimer)
			{
				BackgroundExecutor.execute(new Runnable()
				{
					@Override
					public void run()
					{
						performAutoSync(context, action);
					}
				});
			}
			else
			{
				performAutoSync(context, action);
			}
		}
		else
		{
			Logger.log(String.format("AutoSync (%s): ", action.getSimpleName()) + false);
		}
	}

	private static boolean performAutoSync(Context context, Class action)
	{
		boolean autoSync = isRetryTimeElapsed() && canAutoSync(context) && !SyncAccount.isSyncActive();
		if (autoSync)
		{
			SyncAccount.ensureSyncAccount(context, false);
			SyncAccount.requestSync(false);
			postponeSync();
		}

		Logger.log(String.format("AutoSync (%s): ", action.getSimpleName()) + autoSync);
		return autoSync;
	}

	public static void cancelAlarm(Context context)
	{
		try
		{
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			if (alarmManager != null)
			{
				alarmManager.cancel(createSyncIntent(context));
			}
		}
		catch (Exception e)
		{
			// Ignored
		}
	}
}
