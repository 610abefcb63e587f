/*
 * Builds the About screen from preferences_about and wires its rows. The legal row opens
 * LegalActivity through an intent attached to the preference. Change log, share, update and
 * privacy policy go through onPreferenceClick, which compares the clicked preference with the
 * fields captured in initPreferences: change log opens as a dialog fragment, share starts
 * ShareAppActivity, and update and privacy policy hand the host activity to AppInfo.
 */
package net.dalbetro.android.mydiary.controller.settings.info;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BasePreferenceFragment;
import net.dalbetro.android.mydiary.prefs.AppInfo;

public class AboutFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {

    private Preference shareAppPreference;
    private Preference changeLogPreference;
    private Preference updateAppPreference;
    private Preference legalPreference;
    private Preference privacyPolicyPreference;

    private void openPrivacyPolicy() {
        AppInfo.openPrivacyPolicy(getActivity());
    }

    private void shareApp() {
        Intent intent = new Intent(getActivity(), ShareAppActivity.class);
        startActivity(intent);
    }

    private void updateApp() {
        AppInfo.openStoreListing(getActivity());
    }

    /**
     * Must run after addPreferencesFromResource, because findPreference searches the inflated
     * hierarchy; each key must exist there, since each result is used right away.
     */
    private void initPreferences() {
        shareAppPreference = findPreference(getString(R.string.preference_share_with_friends));
        changeLogPreference = findPreference(getString(R.string.preference_change_log));
        updateAppPreference = findPreference(getString(R.string.preference_update_app));
        legalPreference = findPreference(getString(R.string.preference_legal));
        privacyPolicyPreference = findPreference(getString(R.string.preference_privacy_policy));

        shareAppPreference.setOnPreferenceClickListener(this);
        changeLogPreference.setOnPreferenceClickListener(this);
        updateAppPreference.setOnPreferenceClickListener(this);
        // The legal row gets an intent instead of a listener, so the preference framework opens it
        // and it never reaches onPreferenceClick.
        legalPreference.setIntent(new Intent(getActivity(), LegalActivity.class));
        privacyPolicyPreference.setOnPreferenceClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_about);

        initPreferences();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning true while the host is paused consumes the click, so nothing opens.
        if (isHostPaused()) return true;

        if (preference == changeLogPreference) {
            ChangeLogDialogFragment.newInstance(false).show(getFragmentManager(), "changelog");
        } else if (preference == shareAppPreference) {
            shareApp();
        } else if (preference == updateAppPreference){
            updateApp();
        } else if (preference == privacyPolicyPreference) {
            openPrivacyPolicy();
        }

        // Also true for a preference that matches no branch, so every click routed here counts as
        // handled.
        return true;
    }

}
