/*
 * Builds the export options screen from a preference XML resource and attaches an Intent to two
 * entries, so the preference framework opens the text-file or HTML-file option activity when one
 * is tapped; nothing is read or stored here.
 */
package net.dalbetro.android.mydiary.controller.settings.options.export;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BasePreferenceFragment;

/**
 * Fragment for "Export options" screen.
 */
public class ExportOptionsFragment extends BasePreferenceFragment {
    private Preference textFileOptionsPreference;
    private Preference htmlFileOptionsPreference;

    /**
     * Must run after the XML is added: findPreference returns null for a key it cannot find, and
     * the setIntent calls would then throw.
     */
    private void setIntents() {
        textFileOptionsPreference = findPreference(getString(R.string.preference_export_to_text_file_options));
        htmlFileOptionsPreference = findPreference(getString(R.string.preference_export_to_html_file_options));

        textFileOptionsPreference.setIntent(new Intent(getActivity(), ExportToTextFileOptionsActivity.class));
        htmlFileOptionsPreference.setIntent(new Intent(getActivity(), ExportToHtmlFileOptionsActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_options_export);
        setIntents();
    }
}
