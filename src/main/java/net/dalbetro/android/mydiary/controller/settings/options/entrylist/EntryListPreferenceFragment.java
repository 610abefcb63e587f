/*
 * Entry-list settings screen. It loads its preferences from XML, wires listeners, and fills
 * checkboxes and summaries from AppSettings. Checkbox changes write AppSettings directly. The date
 * format row opens DateFormatDialogFragment with this fragment as target, and onDateFormatSelected
 * receives the choice. The font size row starts EntryListFontSizeActivity with request code 1, and
 * onActivityResult refreshes its summary on return. updateRequired records changes that need the
 * entry list redrawn; it survives recreation and is read by EntryListOptionsActivity when it
 * finishes.
 */
package net.dalbetro.android.mydiary.controller.settings.options.entrylist;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import net.dalbetro.android.mydiary.DiaryConstants.DateStyle;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BasePreferenceFragment;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.prefs.Broadcasts;

public class EntryListPreferenceFragment extends BasePreferenceFragment
        implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener,
        DateFormatDialogFragment.DateFormatListener {

    private Preference fontSizePref;
    private Preference dateFormatPref;

    private CheckBoxPreference dateVisiblePref;
    private CheckBoxPreference titleVisiblePref;
    private CheckBoxPreference textVisiblePref;
    private CheckBoxPreference folderVisiblePref;
    private CheckBoxPreference fabVisiblePref;

    /**
     * Set by the date format, date, title, text and folder changes. The floating action button
     * change sends its own broadcast and leaves this false.
     */
    private boolean updateRequired = false;

    /**
     * Must run after addPreferencesFromResource. Every key used here must exist in that XML, or
     * the listener calls below fail on a null preference.
     */
    private void initPreferences() {
        fontSizePref = findPreference(getString(R.string.preference_entry_list_font_size));
        dateFormatPref = findPreference(getString(R.string.preference_entry_list_date_format));

        dateVisiblePref = (CheckBoxPreference) findPreference(getString(R.string.preference_entry_list_date_visible));
        titleVisiblePref = (CheckBoxPreference) findPreference(getString(R.string.preference_entry_list_title_visible));
        textVisiblePref = (CheckBoxPreference) findPreference(getString(R.string.preference_entry_list_text_visible));
        folderVisiblePref = (CheckBoxPreference) findPreference(getString(R.string.preference_entry_list_folder_visible));
        fabVisiblePref = (CheckBoxPreference) findPreference(getString(R.string.preference_floating_action_button_visible));

        fontSizePref.setOnPreferenceClickListener(this);
        dateFormatPref.setOnPreferenceClickListener(this);

        dateVisiblePref.setOnPreferenceChangeListener(this);
        titleVisiblePref.setOnPreferenceChangeListener(this);
        textVisiblePref.setOnPreferenceChangeListener(this);
        folderVisiblePref.setOnPreferenceChangeListener(this);
        fabVisiblePref.setOnPreferenceChangeListener(this);

        // Checkboxes are set from AppSettings, so what is shown matches the stored settings.
        refreshAllSummaries();
    }

    private void updateDateFormatSummary() {
        // No default branch: a style outside these three leaves the summary unchanged.
        switch (AppSettings.getEntryListDateFormat()) {
            case Long:
                dateFormatPref.setSummary(R.string.date_format_long);
                break;

            case Medium:
                dateFormatPref.setSummary(R.string.date_format_medium);
                break;

            case Short:
                dateFormatPref.setSummary(R.string.date_format_short);
                break;
        }
    }

    private void updateFabPreference() {
        fabVisiblePref.setChecked(AppSettings.isFloatingActionButtonVisible());
        // The title is built from resources as the button name, a colon separator and the quoted
        // new-entry text.
        fabVisiblePref.setTitle(
                getString(R.string.floating_action_button) +
                getString(R.string.colon_with_space) +
                getString(R.string.quotation_marks, getString(R.string.new_entry))
        );
    }

    private void updateFontSizeSummary() {
        fontSizePref.setSummary(String.format("%d%%", AppSettings.getEntryListFontSizePerc()));
    }

    private void refreshAllSummaries() {
        updateFontSizeSummary();
        updateDateFormatSummary();
        updateDateVisibleState();
        updateTitleVisibleState();
        updateTextVisibleState();
        updateFolderVisibleState();
        updateFabPreference();
    }

    private void updateDateVisibleState() {
        dateVisiblePref.setChecked(AppSettings.isEntryListDateVisible());
    }

    private void updateFolderVisibleState() {
        folderVisiblePref.setChecked(AppSettings.isEntryListFolderVisible());
    }

    private void updateTextVisibleState() {
        textVisiblePref.setChecked(AppSettings.isEntryListTextVisible());
    }

    private void updateTitleVisibleState() {
        titleVisiblePref.setChecked(AppSettings.isEntryListTitleVisible());
    }

    @Override
    public void onDateFormatSelected(DateStyle dateFormat) {
        // Reached from DateFormatDialogFragment.onClick through its target-fragment listener.
        AppSettings.setEntryListDateFormat(dateFormat);
        updateDateFormatSummary();
        updateRequired = true;
    }

    public boolean isUpdateRequired() {
        return updateRequired;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 matches the font size screen launch below. The result code is ignored because
        // that screen saves in finish and sets no result.
        if (requestCode == 1) {
            updateFontSizeSummary();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_options_entry_list);

        initPreferences();

        if (savedInstanceState != null) {
            // The key matches onSaveInstanceState, so a pending update is not lost when the
            // fragment is recreated.
            updateRequired = savedInstanceState.getBoolean("entryListUpdateRequired", false);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Returning true below lets each CheckBoxPreference accept the new checked state as well.
        if (preference == dateVisiblePref) {
            AppSettings.setEntryListDateVisible((boolean) newValue);
            updateRequired = true;
        } else if (preference == titleVisiblePref) {
            AppSettings.setEntryListTitleVisible((boolean) newValue);
            updateRequired = true;
        } else if (preference == textVisiblePref) {
            AppSettings.setEntryListTextVisible((boolean) newValue);
            updateRequired = true;
        } else if (preference == folderVisiblePref) {
            AppSettings.setEntryListFolderVisible((boolean) newValue);
            updateRequired = true;
        } else if (preference == fabVisiblePref) {
            AppSettings.setFloatingActionButtonVisible((boolean) newValue);
            // The floating action button broadcasts its change right away instead of waiting for
            // the activity to finish.
            Broadcasts.sendFabVisibilityChanged(getActivity());
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // When the host is paused, neither screen opens, but the click still counts as handled.
        if (!isHostPaused()) {
            if (preference == dateFormatPref) {
                DialogFragment fragment = DateFormatDialogFragment.newInstance();
                // Setting the target fragment lets the dialog's onAttach choose this fragment as
                // its listener. Request code 0 is not checked anywhere here.
                fragment.setTargetFragment(this, 0);
                fragment.show(getFragmentManager(), "entrylistdateformat");
            } else if (preference == fontSizePref) {
                startActivityForResult(new Intent(getActivity(), EntryListFontSizeActivity.class), 1);
            }
        }

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore it after recreation.
        outState.putBoolean("entryListUpdateRequired", updateRequired);
    }
}
