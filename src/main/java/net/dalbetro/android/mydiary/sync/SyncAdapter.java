/*
 * Runs the Drive sync when the system calls the sync adapter. It first checks that the app is
 * ready and that the run is manual or auto-sync is allowed. It then records an in-progress status,
 * runs a new DriveSync with itself as listener, stores the outcome in SyncPrefs and broadcasts
 * status and data changes. While a sync runs, a timer keeps renewing SyncScheduler's alarm, and
 * the alarm is cancelled when the run ends. onError turns each exception type into a status, a
 * message and a SyncResult counter.
 */
package net.dalbetro.android.mydiary.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.DiaryConstants.SyncStatus;
import net.dalbetro.android.mydiary.sync.drive.DriveSync;
import net.dalbetro.android.mydiary.sync.drive.DriveUtils;
import net.dalbetro.android.util.Logger;
import net.dalbetro.android.util.NetworkUtils;
import net.dalbetro.android.util.ThreadUtils;

public class SyncAdapter extends AbstractThreadedSyncAdapter implements DriveSync.SyncProgressListener {

	/**
	 * Set by performSync before the engine starts, so onError counts failures on the current run's
	 * result.
	 */
	private SyncResult syncResult;
	private DriveSync syncEngine;
	/**
	 * Set by requestRestart; checked and cleared each time a sync run finishes.
	 */
	private boolean restartRequested;
	private Timer progressTimer;
	/**
	 * Last progress value broadcast; reset to -1 at the start of each run, so the first report is
	 * sent unless it is -1 itself.
	 */
	private int lastProgress;

	public SyncAdapter(Context context) {
		super(context, true);
	}

	private synchronized void scheduleSyncAlarm() {
		SyncScheduler.scheduleAlarm(getContext());
	}

	private void startProgressTimer() {
		if (progressTimer != null) {
			progressTimer.cancel();
		}

		progressTimer = new Timer();
		// Fires at once and then every SyncConstants.progressIntervalMillis (10000 ms); each tick
		// cancels and re-schedules the alarm, so the alarm is renewed for as long as the sync
		// runs.
		progressTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				cancelSyncAlarm();
				scheduleSyncAlarm();
			}
		}, 0, SyncConstants.progressIntervalMillis);
	}

	private void stopProgressTimer() {
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
	}

	@Override
	public void onPerformSync(final Account account,
	                          final Bundle extras,
	                          final String authority,
	                          final ContentProviderClient provider,
	                          final SyncResult syncResult) {
		Logger.debugFrom(this, "onPerformSync");

		if (MyDiaryApp.isReady()) {
			SyncScheduler.allowSyncNow();

			// A sync requested by the user runs even when SyncScheduler.canAutoSync would refuse
			// it.
			if (extras.getBoolean("net.dalbetro.android.mydiary.SYNC_PERFORMED_MANUALLY", false)
				|| SyncScheduler.canAutoSync(getContext())) {

				startProgressTimer();
				try {
					performSync(syncResult);
				} finally {
					// The timer is stopped and the alarm cancelled even when performSync throws.
					stopProgressTimer();
					cancelSyncAlarm();
				}
			}
		}
	}

	@Override
	public void onSyncCanceled() {
		super.onSyncCanceled();

		if (syncEngine != null) {
			syncEngine.cancel();

			// A cancelled run that had not succeeded is recorded as Canceled, and auto-sync is
			// flagged as requested, so the pending sync is kept on record.
			if (!syncEngine.isSucceeded()) {
				SyncPrefs.setAutoSyncRequested(true);
				SyncPrefs.setSyncStatus(SyncStatus.Canceled, getContext().getString(R.string.sync_canceled));
				net.dalbetro.android.mydiary.prefs.Broadcasts.sendLastSyncInfoChanged(getContext());
			}

			if (syncEngine.hasChanges()) {
				net.dalbetro.android.mydiary.prefs.Broadcasts.sendSyncDataChanged(getContext());
			}
		}
	}

	private void performSync(SyncResult syncResult) {
		lastProgress = -1;
		SyncPrefs.setAutoSyncRequested(false);
		// The last success time is stamped at the start of every run, before its outcome is known.
		SyncPrefs.setLastSuccessTime(System.currentTimeMillis());
		SyncPrefs.setSyncStatus(SyncStatus.InProgress, "");
		SyncPrefs.setSyncRunning(true);

		this.syncResult = syncResult;
		syncEngine = new DriveSync(MyDiaryApp.getInstance(), MyDiaryApp.getInstance().getDataStore());
		syncEngine.setProgressListener(this);
		// The outcome is read back from the engine afterwards through isSucceeded and hasChanges.
		syncEngine.sync();

		if (syncEngine.isSucceeded()) {
			SyncPrefs.setSyncStatus(SyncStatus.Success, "");
			net.dalbetro.android.mydiary.prefs.Broadcasts.sendLastSyncInfoChanged(getContext());

			Logger.debug("anyLocalChange: " + syncEngine.hasChanges());

			if (syncEngine.hasChanges()) {
				net.dalbetro.android.mydiary.prefs.Broadcasts.sendSyncDataChanged(getContext());
			}
		}

		// A restart requested during the run waits 2000 ms, then runs again recursively with a
		// fresh DriveSync and the same SyncResult, resetting the prefs as on the first run.
		if (restartRequested) {
			restartRequested = false;
			ThreadUtils.sleepQuietly(2000L);
			performSync(syncResult);
		}
	}

	private synchronized void cancelSyncAlarm() {
		SyncScheduler.cancelAlarm(getContext());
	}

	@Override
	public void onError(Exception e) {
		Logger.debugFrom(this, "onSyncError: " + e.getClass().getName());

		String message;
		SyncStatus statusCode;

		// Type checks run in order. The Play services and user-recoverable auth exceptions are
		// IOException subclasses, so they must come before the generic IOException branch. Only
		// the auth-related and duplicate-file cases increment SyncResult stats.
		if (e instanceof DriveSync.PermissionDeniedException) {
			syncResult.stats.numAuthExceptions++;
			message = getContext().getString(R.string.last_sync_failed) + "\n"
					+ getContext().getString(R.string.required_permissions_colon) + "\n"
					+ getContext().getString(R.string.permission_get_accounts);
			statusCode = SyncStatus.Failure_NoPermission;
		} else if (e instanceof DriveSync.MissingAccountException) {
			syncResult.stats.numAuthExceptions++;
			message = getContext().getString(R.string.sync_no_google_account_failure);
			statusCode = SyncStatus.Failure_NoGoogleAccount;
		} else if (e instanceof GooglePlayServicesAvailabilityIOException) {
			syncResult.stats.numAuthExceptions++;
			int connectionStatusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
			message = getContext().getString(R.string.sync_google_play_services_auth_failure,
					GoogleApiAvailability.getInstance().getErrorString(connectionStatusCode));
			statusCode = SyncStatus.Failure_GooglePlayServices;
			net.dalbetro.android.mydiary.prefs.Broadcasts.sendSyncPlayServicesRequired(getContext());
		} else if (e instanceof UserRecoverableAuthIOException) {
			syncResult.stats.numAuthExceptions++;
			message = getContext().getString(R.string.sync_google_drive_auth_failure);
			statusCode = SyncStatus.Failure_Auth;
			net.dalbetro.android.mydiary.prefs.Broadcasts.sendSyncAuthRequired(getContext(), (UserRecoverableAuthIOException) e);
		} else if (e instanceof DriveSync.DuplicateFileException) {
			syncResult.stats.numConflictDetectedExceptions++;
			message = getContext().getString(R.string.sync_version_mismatch, getContext().getString(R.string.my_diary));
			statusCode = SyncStatus.Failure_Version;
		} else if (e instanceof IOException) {
			// Without a network, auto-sync is flagged as requested so the sync is retried later;
			// otherwise the DriveUtils checks are tried in order, and the first match picks the
			// code shown in the message.
			if (!NetworkUtils.isNetworkAvailable(getContext())) {
				message = getContext().getString(R.string.network_not_available);
				SyncPrefs.setAutoSyncRequested(true);
			} else {
				IOException ioException = (IOException)e;

				if (DriveUtils.isServerError(ioException)) {
					message = getContext().getString(R.string.google_drive_error);
				} else if (DriveUtils.isBadRequest(ioException)) {
					message = getContext().getString(R.string.google_drive_error_with_code, "400");
				} else if (DriveUtils.isUnauthorized(ioException)) {
					message = getContext().getString(R.string.google_drive_error_with_code, "401");
				} else if (DriveUtils.isForbidden(ioException)) {
					message = getContext().getString(R.string.google_drive_error_with_code, "403");
				} else if (DriveUtils.isRateLimited(ioException)) {
					message = getContext().getString(R.string.google_drive_error_with_code, "429");
				} else if (e instanceof GoogleAuthIOException) {
					message = getContext().getString(R.string.google_drive_error_with_code, "Authentication Error");
				} else {
					message = getContext().getString(R.string.network_error);
				}
			}
			statusCode = SyncStatus.Failure;
		} else {
			message = getContext().getString(R.string.unknown_error);
			statusCode = SyncStatus.Failure;
		}

		// Every branch ends here, storing the status and message with the current time and
		// broadcasting the change.
		SyncPrefs.setSyncStatus(statusCode, message);
		net.dalbetro.android.mydiary.prefs.Broadcasts.sendLastSyncInfoChanged(getContext());
	}

	@Override
	public void onProgress(int progress) {
		// Repeated values are dropped, so only changes are broadcast.
		if (lastProgress != progress) {
			lastProgress = progress;
			net.dalbetro.android.mydiary.prefs.Broadcasts.sendSyncProgressChanged(getContext(), progress);
		}
	}

	public void requestRestart() {
		restartRequested = true;

		// Once the engine is cancelled and sync() returns, performSync sees restartRequested and
		// runs again; with no engine yet, only the flag is set, and the next run to finish repeats
		// itself.
		if (syncEngine != null) {
			syncEngine.cancel();
		}
	}
}
