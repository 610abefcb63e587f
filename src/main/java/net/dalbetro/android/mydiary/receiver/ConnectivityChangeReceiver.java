/*
 * Registers itself at runtime for connectivity-change broadcasts and, on each one, asks
 * SyncScheduler to auto-sync, passing true and its own class.
 */
package net.dalbetro.android.mydiary.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import net.dalbetro.android.mydiary.sync.SyncScheduler;
import net.dalbetro.android.util.Logger;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
	/**
	 * Process-wide flag, so init registers at most one receiver however often it is called; it is
	 * never reset.
	 */
	private static boolean mInitialized;

	public static void init(Context context) {
		if (!mInitialized) {
			mInitialized = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			ConnectivityChangeReceiver receiver = new ConnectivityChangeReceiver();
			context.registerReceiver(receiver, filter);
		}
	}
	
	public static boolean isInitialized() {
		return mInitialized;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			try {
				Logger.debugFrom(this, "onReceive");
				// Any exception from scheduling is swallowed, so it never escapes onReceive.
				SyncScheduler.autoSync(context, true, getClass());
			} catch (Exception ignored) {
			}
		}
	}
}
