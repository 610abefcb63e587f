/*
 * Keeps four PDF export checkboxes (date, title, text, folder) in step with AppSettings. onCreate
 * inflates the XML and calls initPreferences, which finds the boxes, makes this fragment their
 * listener and fills them from the AppSettings getters. When the user toggles one,
 * onPreferenceChange sends the Boolean to the matching PDF setter.
 */
package net.dalbetro.android.mydiary.controller.settings.options.export;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BasePreferenceFragment;
import net.dalbetro.android.mydiary.prefs.AppSettings;

/**
 * Fragment for "Export to PDF file options" screen.
 */
public class ExportToPdfFileOptionsFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {
    private CheckBoxPreference dateVisiblePreference;
    private CheckBoxPreference titleVisiblePreference;
    private CheckBoxPreference textVisiblePreference;
    private CheckBoxPreference folderVisiblePreference;

    /**
     * Relies on the PDF keys resolving to CheckBoxPreferences in the inflated hierarchy; a null
     * result fails at setOnPreferenceChangeListener, a different type at the cast.
     */
    private void initPreferences() {
        dateVisiblePreference = (CheckBoxPreference) findPreference(getString(R.string.preference_export_to_pdf_file_date_visible));
        titleVisiblePreference = (CheckBoxPreference) findPreference(getString(R.string.preference_export_to_pdf_file_title_visible));
        textVisiblePreference = (CheckBoxPreference) findPreference(getString(R.string.preference_export_to_pdf_file_text_visible));
        folderVisiblePreference = (CheckBoxPreference) findPreference(getString(R.string.preference_export_to_pdf_file_folder_visible));

        dateVisiblePreference.setOnPreferenceChangeListener(this);
        titleVisiblePreference.setOnPreferenceChangeListener(this);
        textVisiblePreference.setOnPreferenceChangeListener(this);
        folderVisiblePreference.setOnPreferenceChangeListener(this);

        // Because setChecked does not notify change listeners, filling the boxes here triggers no
        // setter calls even though the listeners are already set.
        loadPreferenceValues();
    }

    private void loadPreferenceValues() {
        loadDateVisible();
        loadTitleVisible();
        loadTextVisible();
        loadFolderVisible();
    }

    private void loadDateVisible() {
        dateVisiblePreference.setChecked(AppSettings.isExportToPdfFileDateVisible());
    }

    private void loadFolderVisible() {
        folderVisiblePreference.setChecked(AppSettings.isExportToPdfFileFolderVisible());
    }

    private void loadTextVisible() {
        textVisiblePreference.setChecked(AppSettings.isExportToPdfFileTextVisible());
    }

    private void loadTitleVisible() {
        titleVisiblePreference.setChecked(AppSettings.isExportToPdfFileTitleVisible());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflating comes first so the lookups in initPreferences can find the keys.
        addPreferencesFromResource(R.xml.preferences_options_export_to_pdf_file);
        initPreferences();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Identity comparison with the fields decides which AppSettings setter receives the new
        // Boolean.
        if (preference == dateVisiblePreference) {
            AppSettings.setExportToPdfFileDateVisible((Boolean) newValue);
        } else if (preference == titleVisiblePreference) {
            AppSettings.setExportToPdfFileTitleVisible((Boolean) newValue);
        } else if (preference == textVisiblePreference) {
            AppSettings.setExportToPdfFileTextVisible((Boolean) newValue);
        } else if (preference == folderVisiblePreference) {
            AppSettings.setExportToPdfFileFolderVisible((Boolean) newValue);
        }

        // Always accepting means the checkbox shows the new state whichever branch ran.
        return true;
    }
}
