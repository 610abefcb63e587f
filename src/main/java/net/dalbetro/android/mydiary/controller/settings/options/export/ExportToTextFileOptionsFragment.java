/*
 * Binds four checkboxes for text-file export (date, title, text, folder) to AppSettings. After
 * onCreate inflates the XML, initPreferences finds each box, sets this fragment as its change
 * listener and sets its checked state from AppSettings. A later toggle arrives in
 * onPreferenceChange and is handed to the matching text-file setter.
 */
package net.dalbetro.android.mydiary.controller.settings.options.export;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BasePreferenceFragment;
import net.dalbetro.android.mydiary.prefs.AppSettings;

/**
 * Fragment for "Export to text file options" screen.
 */
public class ExportToTextFileOptionsFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {
    private CheckBoxPreference dateVisiblePreference;
    private CheckBoxPreference titleVisiblePreference;
    private CheckBoxPreference textVisiblePreference;
    private CheckBoxPreference folderVisiblePreference;

    /**
     * The four text-file keys must be present in the loaded XML as CheckBoxPreferences, or the
     * listener calls fail on null or the casts fail.
     */
    private void initPreferences() {
        dateVisiblePreference = (CheckBoxPreference) findPreference(getString(R.string.preference_export_to_text_file_date_visible));
        titleVisiblePreference = (CheckBoxPreference) findPreference(getString(R.string.preference_export_to_text_file_title_visible));
        textVisiblePreference = (CheckBoxPreference) findPreference(getString(R.string.preference_export_to_text_file_text_visible));
        folderVisiblePreference = (CheckBoxPreference) findPreference(getString(R.string.preference_export_to_text_file_folder_visible));

        dateVisiblePreference.setOnPreferenceChangeListener(this);
        titleVisiblePreference.setOnPreferenceChangeListener(this);
        textVisiblePreference.setOnPreferenceChangeListener(this);
        folderVisiblePreference.setOnPreferenceChangeListener(this);

        // setChecked does not fire the change listener, so these loads reach AppSettings only
        // through its getters.
        loadPreferenceValues();
    }

    private void loadPreferenceValues() {
        loadDateVisible();
        loadTitleVisible();
        loadTextVisible();
        loadFolderVisible();
    }

    private void loadDateVisible() {
        dateVisiblePreference.setChecked(AppSettings.isExportToTextFileDateVisible());
    }

    private void loadFolderVisible() {
        folderVisiblePreference.setChecked(AppSettings.isExportToTextFileFolderVisible());
    }

    private void loadTextVisible() {
        textVisiblePreference.setChecked(AppSettings.isExportToTextFileTextVisible());
    }

    private void loadTitleVisible() {
        titleVisiblePreference.setChecked(AppSettings.isExportToTextFileTitleVisible());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede initPreferences, since findPreference only sees preferences already added.
        addPreferencesFromResource(R.xml.preferences_options_export_to_text_file);
        initPreferences();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Branches compare references, so only the four stored boxes reach a setter; newValue is
        // the box's new Boolean.
        if (preference == dateVisiblePreference) {
            AppSettings.setExportToTextFileDateVisible((Boolean) newValue);
        } else if (preference == titleVisiblePreference) {
            AppSettings.setExportToTextFileTitleVisible((Boolean) newValue);
        } else if (preference == textVisiblePreference) {
            AppSettings.setExportToTextFileTextVisible((Boolean) newValue);
        } else if (preference == folderVisiblePreference) {
            AppSettings.setExportToTextFileFolderVisible((Boolean) newValue);
        }

        // True accepts the change for any preference, so the new checked state is kept.
        return true;
    }
}
