/*
 * Builds the advanced sync settings screen, which has two actions: clearing the sync cache at
 * once, and deleting the app's hidden Drive data after confirmation. Clicking the delete item
 * checks the network and shows a ConfirmDialogFragment tagged "confirm" that targets this
 * fragment. onConfirmed matches that tag and calls deleteHiddenAppData. That method checks the
 * network again, stops scheduled sync, clears the cache and shows DeleteDriveDataDialogFragment.
 * The delete item is enabled only when a Drive account name is stored.
 */
package net.dalbetro.android.mydiary.controller.settings.sync;

import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BasePreferenceFragment;
import net.dalbetro.android.mydiary.controller.base.ConfirmDialogFragment;
import net.dalbetro.android.mydiary.sync.SyncScheduler;
import net.dalbetro.android.mydiary.sync.drive.DriveAccount;
import net.dalbetro.android.util.NetworkUtils;
import net.dalbetro.android.util.ToastUtils;

public class AdvancedSyncOptionsFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener, ConfirmDialogFragment.ConfirmListener {

	private Preference clearCachePreference;
	private Preference deleteHiddenAppDataPreference;

	private void initPreferences() {
		// findPreference returns null until the preferences XML has been added, so this must run
		// after addPreferencesFromResource, as onCreate does. Otherwise the listener calls below
		// throw.
		clearCachePreference  = findPreference(getString(R.string.preference_sync_clear_cache));
		deleteHiddenAppDataPreference  = findPreference(getString(R.string.preference_delete_hidden_app_data));

		clearCachePreference.setOnPreferenceClickListener(this);
		deleteHiddenAppDataPreference.setOnPreferenceClickListener(this);

		updateDeleteHiddenAppDataPreference();
	}

	private void updateDeleteHiddenAppDataPreference() {
		// TextUtils.isEmpty is true for both null and "", so without a stored account name the
		// item stays disabled. The check runs only from initPreferences, when the screen is
		// created.
		deleteHiddenAppDataPreference.setEnabled(!TextUtils.isEmpty(new DriveAccount(app).getAccountName()));
	}

	@Override
	public void onConfirmed(ConfirmDialogFragment dlg) {
		// Only the dialog shown under the tag "confirm" from onPreferenceClick starts the
		// deletion.
		if (dlg.getTag().equals("confirm")) {
			deleteHiddenAppData();
		}
	}

	public void deleteHiddenAppData() {
		// The network is checked again at confirm time, because the check at click time may no
		// longer hold once the user answers the dialog.
		if (NetworkUtils.isNetworkAvailable(getActivity())) {
			// Order: scheduled sync is stopped first, then the local sync cache is cleared, and
			// only then is the Drive deletion dialog shown.
			SyncScheduler.stopSync(getActivity());

			SyncHelper.clearSyncCache();
			DeleteDriveDataDialogFragment dlg = DeleteDriveDataDialogFragment.newInstance();
			dlg.show(getActivity().getFragmentManager(), "deleteHiddenAppData");
		}
		else {
			ToastUtils.showShortToast(getActivity(), R.string.network_not_available);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_sync_options_advanced);

		// Must follow addPreferencesFromResource, because initPreferences looks the items up by
		// key.
		initPreferences();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// While isHostPaused() is true no action runs, but the click is still reported as
		// handled.
		if (!isHostPaused()) {
			if (preference == clearCachePreference) {
				SyncHelper.clearSyncCache();
				ToastUtils.showShortToast(getActivity(), R.string.operation_completed_successfully);
			}
			else if (preference == deleteHiddenAppDataPreference) {
				if (NetworkUtils.isNetworkAvailable(getActivity())) {
					ConfirmDialogFragment dlg = ConfirmDialogFragment.newInstanceWithMessage(R.string.delete_app_data, R.string.execute_action_confirm);
					// The tag "confirm" given below is the one onConfirmed requires before
					// deleting anything.
					dlg.setTargetFragment(this, 0);
					dlg.show(getFragmentManager(), "confirm");
				}
				else {
					ToastUtils.showShortToast(getActivity(), R.string.network_not_available);
				}
			}
		}

		return true;
	}
}
