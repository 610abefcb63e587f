/*
 * Runs the entry options screen: it inflates checkbox and clickable preferences, mirrors their
 * values from AppSettings, and writes user changes back to AppSettings before broadcasting the
 * ones that affect how entries are shown. Checkbox toggles arrive through onPreferenceChange and
 * are saved directly. Font size, link types, link color and text length open dialog fragments
 * targeted at this fragment, and those dialogs call back through the listener interfaces
 * implemented here. Each callback refreshes the matching summary or color and sends the relevant
 * broadcast. The black background checkbox is synced in onStart rather than onCreate.
 */
package net.dalbetro.android.mydiary.controller.settings.options.entry;

import android.app.DialogFragment;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BasePreferenceFragment;
import net.dalbetro.android.mydiary.controller.base.ColorPickerDialog;
import net.dalbetro.android.mydiary.controller.settings.appearance.ColorPickerPreference;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.prefs.Broadcasts;

public class EntryOptionsFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, FontSizeDialog.FontSizeListener, LinkTypesDialog.LinkTypesListener, ColorPickerDialog.ColorPickerListener, TextLengthDialog.TextLengthListener {

    private Preference fontSizePreference;
    private Preference linkTypesPreference;
    private Preference textLengthPreference;
    private ColorPickerPreference linkTextColorPreference;
    private CheckBoxPreference blackBackgroundPreference;
    private CheckBoxPreference doubleTapPreference;
    private CheckBoxPreference addTitlePreference;
    private CheckBoxPreference moveCursorPreference;
    private CheckBoxPreference autoSavePreference;
    private CheckBoxPreference showDatePreference;

    /**
     * The casts require the XML to declare these keys as CheckBoxPreference or
     * ColorPickerPreference; a different type throws ClassCastException and a missing key leaves
     * null, which fails on the listener calls below. Toggles use change listeners because they
     * need the new value, while dialog openers use click listeners.
     */
    private void initPreferences() {
        fontSizePreference = findPreference(getString(R.string.preference_font_size));
        linkTypesPreference = findPreference(getString(R.string.preference_link_types));
        blackBackgroundPreference = (CheckBoxPreference)findPreference(getString(R.string.preference_black_background));
        linkTextColorPreference = (ColorPickerPreference)findPreference(getString(R.string.preference_link_text_color));
        addTitlePreference = (CheckBoxPreference)findPreference(getString(R.string.preference_add_title));
        doubleTapPreference = (CheckBoxPreference)findPreference(getString(R.string.preference_double_tap_to_edit));
        moveCursorPreference = (CheckBoxPreference)findPreference(getString(R.string.preference_move_cursor_to_end));
        autoSavePreference = (CheckBoxPreference)findPreference(getString(R.string.preference_auto_save));
        showDatePreference = (CheckBoxPreference)findPreference(getString(R.string.preference_show_date));
        textLengthPreference = findPreference(getString(R.string.preference_entry_text_length_limit));

        fontSizePreference.setOnPreferenceClickListener(this);
        linkTypesPreference.setOnPreferenceClickListener(this);
        blackBackgroundPreference.setOnPreferenceChangeListener(this);
        linkTextColorPreference.setOnPreferenceClickListener(this);
        addTitlePreference.setOnPreferenceChangeListener(this);
        doubleTapPreference.setOnPreferenceChangeListener(this);
        moveCursorPreference.setOnPreferenceChangeListener(this);
        autoSavePreference.setOnPreferenceChangeListener(this);
        showDatePreference.setOnPreferenceChangeListener(this);
        textLengthPreference.setOnPreferenceClickListener(this);
    }

    private void updateAddTitle() {
        addTitlePreference.setChecked(AppSettings.isAddTitle());
    }

    private void updateAutoSave() {
        autoSavePreference.setChecked(AppSettings.isAutoSave());
    }

    private void updateDoubleTap() {
        doubleTapPreference.setChecked(AppSettings.isDoubleTapToEdit());
    }

    /**
     * Only a dark resolved background lets the checkbox show the stored night mode value; on any
     * other background it is forced unchecked, disabled and given an explanatory summary, whatever
     * AppSettings holds.
     */
    private void updateBlackBackground() {
        if (AppSettings.getResolvedBackground() == DiaryConstants.ThemeMode.Dark) {
            blackBackgroundPreference.setChecked(AppSettings.isNightMode());
        } else {
            blackBackgroundPreference.setChecked(false);
            blackBackgroundPreference.setEnabled(false);
            blackBackgroundPreference.setSummary(getString(R.string.dark_theme_only));
        }
    }

    private void updateTextLengthSummary() {
        textLengthPreference.setSummary(AppSettings.getEntryTextLengthLimit().getLabelResId());
    }

    private void updateFontSizeSummary() {
        // The stored value is a percentage, so 150 shows as "150%"; the doubled percent sign in
        // the format is a literal percent sign.
        fontSizePreference.setSummary(String.format("%d%%", AppSettings.getViewEntryFontSizePerc()));
    }

    private void updateLinkTextColor() {
        linkTextColorPreference.setColor(AppSettings.getLinkTextColor(getActivity()));
    }

    private void updateMoveCursor() {
        moveCursorPreference.setChecked(AppSettings.isMoveCursorToEnd());
    }

    private void updateShowDate() {
        showDatePreference.setChecked(AppSettings.isEntryDateVisible());
    }

    /**
     * Saves first so updateLinkTextColor, which reads the color back from AppSettings, shows the
     * new value before listeners hear that entry appearance changed.
     */
    @Override
    public void onColorSelected(int color) {
        AppSettings.setLinkTextColor(color);
        updateLinkTextColor();
        Broadcasts.sendEntryAppearanceChanged(getActivity());
    }

    @Override
    public void onFontSizeChanged(int fontSize) {
        updateFontSizeSummary();
        Broadcasts.sendEntryAppearanceChanged(getActivity());
    }

    @Override
    public void onLinkTypesChanged() {
        Broadcasts.sendEntryAppearanceChanged(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_options_entry);

        initPreferences();

        // Black background is not synced here because onStart, which follows onCreate, sets it.
        updateFontSizeSummary();
        updateLinkTextColor();
        updateAddTitle();
        updateDoubleTap();
        updateMoveCursor();
        updateAutoSave();
        updateShowDate();
        updateTextLengthSummary();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == addTitlePreference) {
            AppSettings.setAddTitle((Boolean) newValue);
            Broadcasts.sendEntryAppearanceChanged(getActivity());
        } else if (preference == doubleTapPreference) {
            AppSettings.setDoubleTapToEdit((Boolean) newValue);
        } else if (preference == moveCursorPreference) {
            AppSettings.setMoveCursorToEnd((Boolean) newValue);
        } else if (preference == autoSavePreference) {
            AppSettings.setAutoSave((Boolean) newValue);
        } else if (preference == blackBackgroundPreference) {
            AppSettings.setNightMode((boolean)newValue);
            Broadcasts.sendEntryBlackBackgroundChanged(getActivity());
        } else if (preference == showDatePreference) {
            AppSettings.setEntryDateVisible((boolean)newValue);
            Broadcasts.sendEntryDateVisibilityChanged(getActivity());
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // While the host is paused, clicks open nothing but are still reported as handled.
        if (!isHostPaused()) {
            // Each dialog is targeted at this fragment so its onAttach picks this fragment as
            // listener; the tags identify the shown dialog in the fragment manager.
            if (preference == fontSizePreference) {
                DialogFragment dialogFragment = FontSizeDialog.newInstance();
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getFragmentManager(), "fontSize");
            } else if (preference == linkTextColorPreference) {
                // The palette depends on the resolved background: a dark one gets the
                // dark-background color array, any other the light one. The background name passed
                // to the dialog is what isBackgroundValid later compares against.
                int[] linkTextColors = getResources().getIntArray(AppSettings.getResolvedBackground() == DiaryConstants.ThemeMode.Dark ? R.array.dark_background_link_text_colors : R.array.light_background_link_text_colors);
                DialogFragment dialogFragment = ColorPickerDialog.newInstance(getString(R.string.links_color), linkTextColors, AppSettings.getLinkTextColor(getActivity()), AppSettings.getResolvedBackground().name());
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getFragmentManager(), "colorPicker");
            } else if (preference == linkTypesPreference) {
                DialogFragment dialogFragment = LinkTypesDialog.newInstance();
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getFragmentManager(), "linkTypes");
            } else if (preference == textLengthPreference) {
                DialogFragment dialogFragment = TextLengthDialog.newInstance();
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getFragmentManager(), "entryTextLengthLimit");
            }
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the checkbox state is recomputed from the current resolved
        // background each time this screen starts.
        updateBlackBackground();
    }

    @Override
    public void onTextLengthChanged() {
        updateTextLengthSummary();
        Broadcasts.sendEntryTextLengthLimitChanged(getActivity());
    }

    @Override
    public boolean isBackgroundValid(String background) {
        return AppSettings.getResolvedBackground().name().equals(background);
    }

    /**
     * The sender string is stored in the fragment arguments under the key "Sender".
     */
    public static EntryOptionsFragment newInstance(String sender) {
        EntryOptionsFragment fragment = new EntryOptionsFragment();
        Bundle arguments = new Bundle();
        arguments.putString("Sender", sender);
        fragment.setArguments(arguments);

        return fragment;
    }
}
