/*
 * Two static helpers for the sync settings: one allows automatic sync only after a premium
 * purchase, the other wipes the repository's record of remote Drive state.
 */
package net.dalbetro.android.mydiary.controller.settings.sync;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.inappbilling.PremiumHelper;
import net.dalbetro.android.mydiary.prefs.YearQuarter;

/**
 * Sync helpers for the sync settings screens.
 */
public class SyncHelper {
	/**
	 * Automatic sync is a premium feature; manual sync is always allowed.
	 */
	public static boolean isAutoSyncAllowed() {
		return PremiumHelper.isPremiumPurchased();
	}

	/**
	 * Forgets what is known about the Drive data (last listing time and remote versions), so the
	 * next sync reads the Drive data again.
	 */
	public static void clearSyncCache() {
		DiaryRepository repository = MyDiaryApp.getInstance().getDataStore();
		repository.deleteRemoteModifiedDate();
		repository.deleteRemoteFoldersVersion();
		// Passing true includes quarters that hold only trashed entries, so their remote versions
		// are cleared too.
		for (YearQuarter quarter : repository.getYearMonths(true)) {
			repository.deleteRemoteEntryVersion(quarter);
		}
	}
}
