/*
 * Lets the user show or hide drawer items through checkboxes backed by AppSettings and records
 * which kind of change was made. onCreate inflates the XML; initPreferences looks up six
 * checkboxes, makes this fragment their listener and loads current values, during which the
 * premium checkbox is removed from its category. onPreferenceChange writes each toggle through
 * AppSettings and raises one of two flags, which the hosting activity reads through the getters
 * when it finishes. Both flags survive recreation through onSaveInstanceState and onCreate.
 */
package net.dalbetro.android.mydiary.controller.settings.options.navigationdrawer;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BasePreferenceFragment;
import net.dalbetro.android.mydiary.prefs.AppSettings;

/**
 * Fragment for "Navigation drawer options" screen.
 */
public class NavigationDrawerOptionsFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {
    private CheckBoxPreference starredPreference;
    private CheckBoxPreference foldersPreference;
    private CheckBoxPreference trashPreference;
    private CheckBoxPreference settingsPreference;
    private CheckBoxPreference premiumPreference;
    private CheckBoxPreference syncStatusPreference;

    /**
     * Only ever goes from false to true here; toggling a box back does not clear it.
     */
    private boolean navigationDrawerUpdateRequired = false;
    /**
     * Set only by the sync status checkbox, kept apart so the host can send a separate broadcast
     * for it.
     */
    private boolean syncStatusChanged = false;

    /**
     * All six keys must resolve to CheckBoxPreferences; premium must be found too, since
     * removePremiumPreference needs that reference.
     */
    private void initPreferences() {
        starredPreference = (CheckBoxPreference) findPreference(getString(R.string.preference_navigation_drawer_starred));
        foldersPreference = (CheckBoxPreference) findPreference(getString(R.string.preference_navigation_drawer_folders));
        trashPreference = (CheckBoxPreference) findPreference(getString(R.string.preference_navigation_drawer_trash));
        settingsPreference = (CheckBoxPreference) findPreference(getString(R.string.preference_navigation_drawer_settings));
        premiumPreference = (CheckBoxPreference) findPreference(getString(R.string.preference_navigation_drawer_premium));
        syncStatusPreference = (CheckBoxPreference) findPreference(getString(R.string.preference_navigation_drawer_sync_status));

        starredPreference.setOnPreferenceChangeListener(this);
        foldersPreference.setOnPreferenceChangeListener(this);
        trashPreference.setOnPreferenceChangeListener(this);
        settingsPreference.setOnPreferenceChangeListener(this);
        premiumPreference.setOnPreferenceChangeListener(this);
        syncStatusPreference.setOnPreferenceChangeListener(this);

        // setChecked does not call change listeners, so loading leaves both flags false.
        loadPreferenceValues();
    }

    private void loadFoldersVisible() {
        foldersPreference.setChecked(AppSettings.isNavigationDrawerFoldersVisible(getActivity()));
    }

    /**
     * Takes the premium checkbox off the show/hide category so it is not displayed; if the
     * category key is not found the checkbox stays. The field still holds the reference.
     */
    private void removePremiumPreference() {
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(getString(R.string.preference_navigation_drawer_show_hide));

        if (preferenceCategory != null) {
            preferenceCategory.removePreference(premiumPreference);
        }
    }

    private void loadSettingsVisible() {
        settingsPreference.setChecked(AppSettings.isNavigationDrawerSettingsVisible(getActivity()));
    }

    private void loadStarredVisible() {
        starredPreference.setChecked(AppSettings.isNavigationDrawerStarredVisible(getActivity()));
    }

    private void loadSyncStatusVisible() {
        syncStatusPreference.setChecked(AppSettings.isNavigationDrawerSyncStatusVisible(getActivity()));
    }

    private void loadTrashVisible() {
        trashPreference.setChecked(AppSettings.isNavigationDrawerTrashVisible(getActivity()));
    }

    /**
     * Premium is removed rather than loaded, so it gets no value from AppSettings here.
     */
    private void loadPreferenceValues() {
        loadStarredVisible();
        loadFoldersVisible();
        loadTrashVisible();
        loadSettingsVisible();
        removePremiumPreference();
        loadSyncStatusVisible();
    }

    /**
     * Read by the hosting activity in finish to decide whether to send the drawer update
     * broadcast.
     */
    public boolean isNavigationDrawerUpdateRequired() {
        return navigationDrawerUpdateRequired;
    }

    public boolean isSyncStatusChanged() {
        return syncStatusChanged;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_options_navigation_drawer);
        initPreferences();

        // Restored after initPreferences so loading cannot reset them; keys must match
        // onSaveInstanceState. Example: toggle trash, rotate, then leave, and the restored true
        // still triggers the broadcast.
        if (savedInstanceState != null) {
            navigationDrawerUpdateRequired = savedInstanceState.getBoolean("navigationDrawerUpdateRequired", false);
            syncStatusChanged = savedInstanceState.getBoolean("syncStatusVisibilityChanged", false);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The first five branches write their setting and set navigationDrawerUpdateRequired; only
        // sync status sets syncStatusChanged instead.
        if (preference == starredPreference) {
            AppSettings.setNavigationDrawerStarredVisible((Boolean) newValue);
            navigationDrawerUpdateRequired = true;
        } else if (preference == foldersPreference) {
            AppSettings.setNavigationDrawerFoldersVisible((Boolean) newValue);
            navigationDrawerUpdateRequired = true;
        } else if (preference == trashPreference) {
            AppSettings.setNavigationDrawerTrashVisible((Boolean) newValue);
            navigationDrawerUpdateRequired = true;
        } else if (preference == settingsPreference) {
            AppSettings.setNavigationDrawerSettingsVisible((Boolean) newValue);
            navigationDrawerUpdateRequired = true;
        } else if (preference == premiumPreference) {
            AppSettings.setNavigationDrawerPremiumVisible((Boolean) newValue);
            navigationDrawerUpdateRequired = true;
        } else if (preference == syncStatusPreference){
            AppSettings.setNavigationDrawerSyncStatusVisible((Boolean) newValue);
            syncStatusChanged = true;
        }

        // Returning true accepts the new checked state for every preference.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match those read in onCreate; a mismatch would default both flags to
        // false after recreation.
        outState.putBoolean("navigationDrawerUpdateRequired", navigationDrawerUpdateRequired);
        outState.putBoolean("syncStatusVisibilityChanged", syncStatusChanged);
    }
}
