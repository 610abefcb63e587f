/*
 * Hosts the process-wide SyncAdapter for the system sync framework and passes
 * SYNC_RESTART_REQUIRED broadcasts on to it. The adapter is created once, under a lock, in
 * onCreate and is returned by onBind. The restart receiver is registered in onCreate and removed
 * in onDestroy.
 */
package net.dalbetro.android.mydiary.sync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SyncService extends Service {
	/**
	 * Guards creation, so service instances in the same process share one adapter.
	 */
	private static final Object syncLock = new Object();
	private static SyncAdapter syncAdapter;

	private BroadcastReceiver restartReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A restart that arrives before any adapter exists is ignored.
			if (intent.getAction() != null
					&& intent.getAction().equals("net.dalbetro.android.mydiary.SYNC_RESTART_REQUIRED")
					&& syncAdapter != null) {
				syncAdapter.requestRestart();
			}
		}
	};

	private void registerRestartReceiver() {
		IntentFilter localFilter = new IntentFilter();
		localFilter.addAction("net.dalbetro.android.mydiary.SYNC_RESTART_REQUIRED");
		LocalBroadcastManager.getInstance(this).registerReceiver(restartReceiver, localFilter);

		IntentFilter globalFilter = new IntentFilter();
		globalFilter.addAction("net.dalbetro.android.mydiary.SYNC_RESTART_REQUIRED");
		// The same receiver is registered locally and with the context, so the action is handled
		// whichever way it is sent.
		registerReceiver(restartReceiver, globalFilter);
	}

	private void unregisterRestartReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(restartReceiver);
		unregisterReceiver(restartReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}

	@Override
	public void onCreate() {
		synchronized (syncLock) {
			if (syncAdapter == null) {
				syncAdapter = new SyncAdapter(getApplicationContext());
			}
		}

		registerRestartReceiver();
	}

	@Override
	public void onDestroy() {
		unregisterRestartReceiver();
		super.onDestroy();
	}
}
