/*
 * Manages the single sync account, named My Diary Sync with the app's account type, and starts,
 * cancels or checks syncs for the provider authority through ContentResolver. ensureSyncAccount
 * creates the account only when no account of that type exists. A SecurityException from the
 * account or sync APIs is logged, or is read as no account or no active sync.
 */
package net.dalbetro.android.mydiary.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import net.dalbetro.android.util.BackgroundExecutor;
import net.dalbetro.android.util.Logger;

public class SyncAccount {

	private static void createSyncAccount(AccountManager accountManager) {
		Account account = getSyncAccount();

		try {
			// addAccountExplicitly returns false when the account could not be added, for example
			// because it already exists.
			if (accountManager.addAccountExplicitly(account, null, null)) {
				Logger.debug("Account 'My Diary Sync' created.");
			} else {
				Logger.debug("Account 'My Diary Sync' not created.");
			}
		} catch (SecurityException e) {
			Logger.error("addSyncAccount: " + e.getMessage());
		}
	}

	public static Account getSyncAccount() {
		// A new Account object on each call still matches the stored account, since accounts
		// compare by name and type.
		return new Account("My Diary Sync", "net.dalbetro.android.mydiary.account");
	}

	public static boolean isSyncActive() {
		try {
			return ContentResolver.isSyncActive(getSyncAccount(), "net.dalbetro.android.mydiary.provider");
		} catch (SecurityException ignored) {
		}
		return false;
	}

	public static void requestSync(boolean byUser) {
		Bundle extras = new Bundle();
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		// The sync is marked manual and expedited and is not retried on failure; the extra flag
		// below lets SyncAdapter run it even when auto-sync is not allowed.
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
		if (byUser) {
			extras.putBoolean("net.dalbetro.android.mydiary.SYNC_PERFORMED_MANUALLY", true);
		}

		ContentResolver.requestSync(SyncAccount.getSyncAccount(), "net.dalbetro.android.mydiary.provider", extras);
	}

	public static void cancelSync() {
		try {
			ContentResolver.cancelSync(getSyncAccount(), "net.dalbetro.android.mydiary.provider");
		} catch (SecurityException ignored) {
		}
	}

	public static void ensureSyncAccount(final Context context, boolean inBackground) {
		final AccountManager accountManager = AccountManager.get(context);
		Account[] accounts;

		try {
			accounts = accountManager.getAccountsByType("net.dalbetro.android.mydiary.account");
		} catch (SecurityException e) {
			Logger.error("ensureSyncAccount: " + e.getMessage());
			return;
		}

		boolean accountExists = (accounts != null && accounts.length != 0);

		if (!accountExists) {
			if (inBackground) {
				BackgroundExecutor.execute(new Runnable() {
					@Override
					public void run() {
						SyncAccount.createSyncAccount(accountManager);
					}
				});
			} else {
				SyncAccount.createSyncAccount(accountManager);
			}
		}
	}
}
