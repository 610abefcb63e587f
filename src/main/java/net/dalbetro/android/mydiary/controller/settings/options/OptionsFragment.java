/*
 * Shows the top-level options screen as a list of three preferences loaded from XML, each of which
 * opens its own options activity when tapped. onCreate inflates the preference hierarchy first and
 * only then calls initPreferences, which looks up each preference by its string-resource key and
 * attaches an Intent that the framework starts on click.
 */
package net.dalbetro.android.mydiary.controller.settings.options;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BasePreferenceFragment;
import net.dalbetro.android.mydiary.controller.settings.options.entry.EntryOptionsActivity;
import net.dalbetro.android.mydiary.controller.settings.options.export.ExportOptionsActivity;
import net.dalbetro.android.mydiary.controller.settings.options.navigationdrawer.NavigationDrawerOptionsActivity;

public class OptionsFragment extends BasePreferenceFragment {

    private Preference navigationDrawerPreference;
    private Preference entryPreference;
    private Preference exportPreference;

    /**
     * Each lookup returns null if the inflated XML has no preference with that key, and setIntent
     * below would then throw, so this must run after addPreferencesFromResource.
     */
    private void initPreferences() {
        navigationDrawerPreference = findPreference(getString(R.string.preference_navigation_drawer_options));
        entryPreference = findPreference(getString(R.string.preference_entry_options));
        exportPreference = findPreference(getString(R.string.preference_export_options));

        navigationDrawerPreference.setIntent(new Intent(getActivity(), NavigationDrawerOptionsActivity.class));
        entryPreference.setIntent(new Intent(getActivity(), EntryOptionsActivity.class));
        exportPreference.setIntent(new Intent(getActivity(), ExportOptionsActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_options);
        initPreferences();
    }
}
