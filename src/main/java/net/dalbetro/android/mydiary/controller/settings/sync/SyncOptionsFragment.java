/*
 * Builds the main sync settings screen: auto-sync mode, sync frequency, and a link to the advanced
 * screen. Clicks open dialogs that target this fragment. Their callbacks store the choice in
 * SyncPrefs, reschedule through SyncScheduler.autoSync and refresh the summaries. Both summaries
 * depend on SyncHelper.isAutoSyncAllowed() and the stored SyncMode. When auto sync is not allowed,
 * the mode item opens an upgrade dialog instead; its upgrade path launches BuyPremiumActivity with
 * request code 1, and that result refreshes the summaries.
 */
package net.dalbetro.android.mydiary.controller.settings.sync;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BasePreferenceFragment;
import net.dalbetro.android.mydiary.DiaryConstants.ReminderInterval;
import net.dalbetro.android.mydiary.DiaryConstants.SyncMode;
import net.dalbetro.android.mydiary.inappbilling.BuyPremiumActivity;
import net.dalbetro.android.mydiary.inappbilling.PremiumHelper;
import net.dalbetro.android.mydiary.inappbilling.UpgradeDialogFragment;
import net.dalbetro.android.mydiary.sync.SyncPrefs;
import net.dalbetro.android.mydiary.sync.SyncScheduler;

public class SyncOptionsFragment extends BasePreferenceFragment implements AutoSyncDialogFragment.Listener, SyncFrequencyDialogFragment.Listener, UpgradeDialogFragment.UpgradeListener, Preference.OnPreferenceClickListener {

	private Preference autoSyncPreference;
	private Preference autoSyncFrequencyPreference;
	private Preference advancedOptionsPreference;

	private void initPreferences() {
		autoSyncPreference = findPreference(getString(R.string.preference_auto_sync));
		autoSyncFrequencyPreference = findPreference(getString(R.string.preference_auto_sync_frequency));
		advancedOptionsPreference = findPreference(getString(R.string.preference_sync_options_advanced));

		autoSyncPreference.setOnPreferenceClickListener(this);
		autoSyncFrequencyPreference.setOnPreferenceClickListener(this);
		// This item gets an intent but no click listener, so clicking it starts the advanced
		// options activity through the standard Preference intent handling.
		advancedOptionsPreference.setIntent(new Intent(getActivity(), SyncOptionsAdvancedActivity.class));

		// Summaries are set once here and afterwards only from the dialog callbacks and
		// onActivityResult.
		updateSummaries();
	}

	private void showBuyPremium() {
		PremiumHelper.setPurchaseFlowPending(false);
		Intent intent = new Intent(getActivity(), BuyPremiumActivity.class);
		// Request code 1 is the only code onActivityResult handles. It re-reads the summaries
		// after the purchase screen closes, since the allowed state may have changed.
		startActivityForResult(intent, 1);
	}

	private void updateAutoSyncSummary() {
		SyncMode syncMode = SyncPrefs.getSyncMode();

		// Example: allowed with Enabled_WifiOnly gives the "wifi only" text. Allowed with any
		// other non-Disabled mode gives "wifi or mobile network". Not allowed gives "disabled"
		// whatever mode is stored.
		int summaryResId = (SyncHelper.isAutoSyncAllowed() && syncMode != SyncMode.Disabled ?
				(syncMode == SyncMode.Enabled_WifiOnly ? R.string.auto_sync_wifi_only : R.string.auto_sync_wifi_or_mobile_network) :
				R.string.auto_sync_disabled);

		autoSyncPreference.setSummary(getString(summaryResId));
	}

	private void updateSummaries() {
		updateAutoSyncSummary();
		updateFrequencySummary();
	}

	private void updateFrequencySummary() {
		SyncMode syncMode = SyncPrefs.getSyncMode();

		// Uses the same condition as updateAutoSyncSummary. When auto sync is off or not allowed,
		// the frequency item is greyed out and its summary blanked, so it cannot be clicked.
		if (SyncHelper.isAutoSyncAllowed() && syncMode != SyncMode.Disabled) {
			autoSyncFrequencyPreference.setEnabled(true);

			// No default branch: a frequency value not listed here leaves the previous summary in
			// place.
			switch (SyncPrefs.getSyncFrequency()) {
				case Every_15_minutes:
					autoSyncFrequencyPreference.setSummary(getString(R.string.sync_frequency_every_15_minutes));
					break;
				case Every_30_minutes:
					autoSyncFrequencyPreference.setSummary(getString(R.string.sync_frequency_every_30_minutes));
					break;
				case Every_1_hour:
					autoSyncFrequencyPreference.setSummary(getString(R.string.sync_frequency_every_1_hour));
					break;
				case Every_6_hours:
					autoSyncFrequencyPreference.setSummary(getString(R.string.sync_frequency_every_6_hours));
					break;
				case Every_12_hours:
					autoSyncFrequencyPreference.setSummary(getString(R.string.sync_frequency_every_12_hours));
					break;
			}
		}
		else {
			autoSyncFrequencyPreference.setEnabled(false);
			autoSyncFrequencyPreference.setSummary("");
		}
	}

	@Override
	public void onAutoSyncSelected(SyncMode syncMode) {
		// Disabled is saved as well, but only a non-Disabled mode calls SyncScheduler from here.
		SyncPrefs.setSyncMode(syncMode);

		if (syncMode != SyncMode.Disabled) {
			SyncScheduler.autoSync(getActivity(), true, SyncOptionsFragment.class);
		}

		// Both summaries are refreshed, because the mode decides whether the frequency item is
		// enabled.
		updateAutoSyncSummary();
		updateFrequencySummary();
	}

	@Override
	public void onUpgradeRequested() {
		showBuyPremium();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 1, the purchase screen started by showBuyPremium, is handled; other
		// codes are ignored.
		switch (requestCode) {
			case 1:
				updateAutoSyncSummary();
				updateFrequencySummary();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_sync_options);

		initPreferences();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// While the host is paused no dialog is shown, but true is still returned below.
		if (!isHostPaused()) {
			if (preference == autoSyncPreference) {
				// When auto sync is not allowed, the mode chooser is replaced by the upgrade
				// dialog. Its onUpgradeRequested callback leads to showBuyPremium.
				if (SyncHelper.isAutoSyncAllowed()) {
					AutoSyncDialogFragment dlg = new AutoSyncDialogFragment();
					dlg.setTargetFragment(this, 0);
					dlg.show(getFragmentManager(), "autosynctype");
				}
				else {
					UpgradeDialogFragment dlg = UpgradeDialogFragment.newInstance();
					dlg.setTargetFragment(this, 0);
					dlg.show(getFragmentManager(), "premiumfeature");
				}
			}
			else if (preference == autoSyncFrequencyPreference) {
				SyncFrequencyDialogFragment dlg = new SyncFrequencyDialogFragment();
				dlg.setTargetFragment(this, 0);
				dlg.show(getFragmentManager(), "autosyncfrequency");
			}
		}

		return true;
	}

	@Override
	public void onFrequencySelected(ReminderInterval frequency) {
		SyncPrefs.setSyncFrequency(frequency);
		// Every frequency choice reschedules, without checking the mode. The item can only be
		// clicked while it is enabled, that is, when the mode is not Disabled and auto sync is
		// allowed.
		SyncScheduler.autoSync(getActivity(), true, SyncOptionsFragment.class);
		updateFrequencySummary();
	}
}
