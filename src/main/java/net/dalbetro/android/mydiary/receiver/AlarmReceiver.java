/*
 * Reacts only to the sync wake-up alarm broadcast, asking SyncScheduler to request a sync after
 * interruption and passing its own class as the caller.
 */
package net.dalbetro.android.mydiary.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dalbetro.android.mydiary.sync.SyncScheduler;
import net.dalbetro.android.util.Logger;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("net.dalbetro.android.mydiary.ACTION_SYNC_WAKEUP".equals(intent.getAction())) {
			Logger.debugFrom(this, "onReceive(ACTION_SYNC_WAKEUP)");
			SyncScheduler.requestSyncAfterInterruption(context, AlarmReceiver.class);
		}
	}
}
