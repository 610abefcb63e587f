/*
 * Shows the app's version history as an alert dialog whose body is an HTML string built when the
 * dialog is created and rendered in a text view. A boolean argument, stored by newInstance and
 * read back by isWhatsNew, picks one of two variants. The what's-new variant lists only the newer
 * releases and can offer a rate button that opens the store listing. The full variant also appends
 * the older releases and shows a single OK button. The fragment has to be created through
 * newInstance, because isWhatsNew reads the arguments bundle that only newInstance fills.
 */
package net.dalbetro.android.mydiary.controller.settings.info;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.prefs.AppInfo;
import net.dalbetro.android.mydiary.fingerprint.FingerprintUtils;
import net.dalbetro.android.util.IntentUtils;

/**
 * The title, the button set and the length of the text all read the same isWhatsNew flag, so they
 * always match one variant.
 */
public class ChangeLogDialogFragment extends BaseDialogFragment {

    /**
     * Falls back to false when the key is missing, so a bundle without it gives the full change
     * log. The value is read again at each call rather than cached, and getArguments must not be
     * null, which newInstance ensures.
     */
    private boolean isWhatsNew() {
        return getArguments().getBoolean("isWhatsNew", false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // The parent is null because the alert dialog supplies its own container once the view is
        // passed to setView.
        View changeLogView = inflater.inflate(R.layout.dialog_change_log, null);

        TextView tvContent = (TextView) changeLogView.findViewById(R.id.tvContent);
        // The text is filled before the builder exists, and buildChangeLog reads the same flag to
        // decide how many releases to include.
        buildChangeLog(tvContent);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (isWhatsNew()) {
            builder.setTitle(getString(R.string.whats_new));
        } else {
            builder.setTitle(getString(R.string.change_log));
        }

        builder.setView(changeLogView);

        // The rate button is added only in the what's-new variant and only when a store intent for
        // this package resolves on the device. On a device with no app to handle it, the
        // what's-new dialog also falls back to a single OK button.
        if (isWhatsNew() && IntentUtils.isIntentAvailable(getActivity(), IntentUtils.createStoreIntent(getActivity().getPackageName()))) {
            // The null listener only makes the button exist; its real click handler is attached in
            // onShow below.
            builder.setNeutralButton(R.string.rate_this_app, null);
            // In this branch the positive button reads close instead of OK, and its null listener
            // still just dismisses the dialog.
            builder.setPositiveButton(R.string.close, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }

        final AlertDialog dialog = builder.create();
        // AlertDialog buttons can only be fetched once the dialog is shown, so the neutral
        // button's handler is installed in the show listener rather than through the builder.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                // getButton returns null when no neutral button was added, which happens in the
                // full change log and when no store intent resolves.
                if (neutralButton != null) {
                    // A listener set directly on the button replaces the dialog's own click
                    // handling, so tapping rate opens the store listing without dismissing the
                    // dialog.
                    neutralButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Nothing is opened while isHostPaused() reports true.
                            if (!isHostPaused()) {
                                AppInfo.openStoreListing(getActivity());
                            }
                        }
                    });
                }
            }
        });
        // Swallow the menu key while the dialog is shown
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Only the menu key is consumed. Every other key returns false and gets the
                // dialog's normal handling, so back still closes it.
                return keyCode == KeyEvent.KEYCODE_MENU;
            }
        });

        return dialog;
    }

    /**
     * Builds one HTML string, newest release first, with a bold, enlarged heading for each release
     * followed by bulleted entries separated by two line breaks. Menu paths are made by joining
     * localized string resources with " > ", so they read in the user's language. Other entries
     * are fixed English text, and language entries give each language's name in that language.
     */
    private void buildChangeLog(TextView textView) {
        StringBuilder sb = new StringBuilder();

        // The localized word for version is fetched once and reused in every heading.
        String version = getString(R.string.version);

        sb.append("<b><big>" + version + " 1.6.3</big></b><br><br>");

        // &#8226; renders as a bullet character in front of each entry.
        sb.append("&#8226; " + getString(R.string.language) + " > Svenska<br><br>");

        sb.append("&#8226; " + getString(R.string.various_fixes) + "<br><br>");

        sb.append("<b><big>" + version + " 1.6.2</big></b><br><br>");

        sb.append("&#8226; " + "Support for Android 10<br><br>");

        // &#160; is a non-breaking space that keeps "Android" and its version number on one line.
        sb.append("&#8226; " + getString(R.string.settings) + " > " + getString(R.string.appearance) + " > " + getString(R.string.app_theme) + " > " + getString(R.string.app_theme_system_default) + " (Android&#160;10)<br><br>");

        sb.append("<b><big>" + version + " 1.6.1</big></b><br><br>");

        sb.append("&#8226; " + getString(R.string.entry) + " > " + getString(R.string.options) + " > " + getString(R.string.editing_options) + " > " + getString(R.string.maximum_text_length) + "<br><br>");

        sb.append("&#8226; " + getString(R.string.bug_fixes) + "<br><br>");

        sb.append("&#8226; " + "Graphical corrections for Android 9<br><br>");

        sb.append("<b><big>" + version + " 1.6.0</big></b><br><br>");

        sb.append("&#8226; " + "Google Drive API v3 (upgraded from v2)<br><br>");

        sb.append("&#8226; " + "Contacts permission (find accounts on the device) is no longer required for synchronization purposes (Android&#160;8+)<br><br>");

        sb.append("&#8226; " + "Adaptive launcher icon (Android&#160;8+)<br><br>");

        sb.append("<b><big>" + version + " 1.5.6</big></b><br><br>");

        sb.append("&#8226; " + "Support for Android 9.0 Pie<br><br>");

        sb.append("<b><big>" + version + " 1.5.5</big></b><br><br>");

        sb.append("&#8226; " + getString(R.string.bug_fixes) + "<br><br>");

        sb.append("<b><big>" + version + " 1.5.4</big></b><br><br>");

        sb.append("&#8226; " + "Support for Android 8.1<br><br>");

        sb.append("&#8226; " + "Round icon for some devices with Android 7.1+<br><br>");

        sb.append("&#8226; " + getString(R.string.language) + " > Български<br><br>");

        sb.append("&#8226; " + getString(R.string.miscellaneous_improvements) + "<br><br>");

        sb.append("<b><big>" + version + " 1.5.3</big></b><br><br>");

        // The fingerprint entry is left out where FingerprintUtils reports fingerprint as
        // unavailable, and the 1.5.3 section then starts with the navigation drawer entry.
        if (!FingerprintUtils.isFingerprintUnavailable(getActivity())) {
            sb.append("&#8226; " + getString(R.string.fingerprint_unlock) + " (Android&#160;6+)<br><br>");
        }

        sb.append("&#8226; " + getString(R.string.settings) + " > " + getString(R.string.options) + " > " + getString(R.string.navigation_drawer) + " > " + getString(R.string.show_hide) + " > " + getString(R.string.sync_status) + "<br><br>");

        sb.append("&#8226; " + getString(R.string.various_fixes) + "<br><br>");

        sb.append("<b><big>" + version + " 1.5.2</big></b><br><br>");

        sb.append("&#8226; " + "Support for Android 8.0 Oreo<br><br>");

        sb.append("&#8226; " + "Multi-window support (Android&#160;7+)<br><br>");

        sb.append("<b><big>" + version + " 1.5.1</big></b><br><br>");

        sb.append("&#8226; " + getString(R.string.various_fixes) + "<br><br>");

        sb.append("<b><big>" + version + " 1.5.0</big></b><br><br>");

        sb.append("&#8226; " + getString(R.string.entry_list) + " > " + getString(R.string.export_operation) + " > " + getString(R.string.text_file) + "<br><br>");

        sb.append("&#8226; " + getString(R.string.entry_list) + " > " + getString(R.string.export_operation) + " > " + getString(R.string.html_file) + "<br><br>");

        sb.append("&#8226; " + getString(R.string.settings) + " > " + getString(R.string.options) + " > " + getString(R.string.options_of_export) + "<br><br>");

        sb.append("&#8226; " + getString(R.string.premium_feature_backup_export) + " (" + getString(R.string.premium) + ")" + "<br><br>");

        // This is the last entry of the what's-new text, so it has no trailing breaks and that
        // variant ends without blank lines.
        sb.append("&#8226; " + getString(R.string.miscellaneous_improvements));

        // Only the full change log continues with 1.4.2 and older. The two breaks added first
        // separate that part from the entry above.
        if (!isWhatsNew()) {
            sb.append("<br><br>");

            sb.append("<b><big>" + version + " 1.4.2</big></b><br><br>");

            sb.append("&#8226; " + getString(R.string.settings) + " > " + getString(R.string.options) + " > " + getString(R.string.entry) + " > " + getString(R.string.editing_options) + " > " + getString(R.string.move_cursor_to_end) + "<br><br>");

            sb.append("&#8226; " + getString(R.string.language) + " > Türkçe<br><br>");

            sb.append("&#8226; " + getString(R.string.various_fixes) + "<br><br>");

            sb.append("<b><big>" + version + " 1.4.1</big></b><br><br>");

            sb.append("&#8226; " + getString(R.string.entry_list) + " > " + getString(R.string.options) + " > " + getString(R.string.font_size) + "<br><br>");

            sb.append("&#8226; " + "Support for Android 7.0 Nougat<br><br>");

            // This entry and its tip paragraph are added only when the device manufacturer matches
            // this one value, compared ignoring case.
            if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                sb.append("&#8226; " + getString(R.string.settings) + " > " + getString(R.string.settings_about) + " > " + getString(R.string.settings_useful_tips) + "<br><br>");
                // The tip text has no bullet and follows as a plain paragraph under the entry
                // above.
                sb.append(getString(R.string.useful_tips_2) + "<br><br>");
            }

            sb.append("<b><big>" + version + " 1.4.0</big></b><br><br>");

            sb.append("&#8226; " + getString(R.string.settings) + " > " + getString(R.string.appearance) + " > " + getString(R.string.dark_theme) + "<br><br>");

            sb.append("&#8226; " + getString(R.string.settings) + " > " + getString(R.string.settings_about) + " > " + getString(R.string.settings_useful_tips) + "<br><br>");

            sb.append("&#8226; " + getString(R.string.language) + " > Magyar, Українська<br><br>");

            sb.append("<b><big>" + version + " 1.3.3</big></b><br><br>");

            sb.append("&#8226; " + getString(R.string.language) + " > Čeština, Slovenčina<br><br>");

            sb.append("&#8226; " + getString(R.string.entry) + " > " + getString(R.string.options) + " > " + getString(R.string.editing_options) + " > " + getString(R.string.double_tap_to_edit) + "<br><br>");

            sb.append("&#8226; " + getString(R.string.entry) + " > " + getString(R.string.options) + " > " + getString(R.string.editing_options) + " > " + getString(R.string.auto_save) + "<br><br>");

            sb.append("&#8226; " + getString(R.string.entry_list) + " > " + getString(R.string.options) + " > " + getString(R.string.show_hide) + " > " + getString(R.string.title) + ", " + getString(R.string.text) + "<br><br>");

            sb.append("&#8226; " + "Requesting Permissions at Run Time (Android 6)<br><br>");

            sb.append("<b><big>" + version + " 1.3.2</big></b><br><br>");

            sb.append("&#8226; " + "Support for Android 6.0 Marshmallow<br><br>");

            sb.append("<b><big>" + version + " 1.3.1</big></b><br><br>");

            sb.append("&#8226; " + getString(R.string.entry_list) + " > " + getString(R.string.options) + " > " + getString(R.string.show_hide) + " > " + getString(R.string.date) + "<br><br>");

            sb.append("&#8226; " + getString(R.string.settings) + " > " + getString(R.string.sync_options) + " > " + getString(R.string.settings_advanced) + " > " + getString(R.string.delete_app_data) + " (" + getString(R.string.google_drive) + ")<br><br>");

            sb.append("&#8226; " + "Auto-save edited entry when the user switches to another app or when the screen turns off<br><br>");

            sb.append("&#8226; " + "Graphical corrections<br><br>");

            sb.append("<b><big>" + version + " 1.3.0</big></b><br><br>");

            sb.append("&#8226; " + getString(R.string.backup_instance) + " > " + getString(R.string.preview) + " (" + getString(R.string.premium) + ")<br><br>");

            sb.append("&#8226; " + getString(R.string.entry_list) + " > " + getString(R.string.choose) + " > " + getString(R.string.duplicate) + "<br><br>");

            sb.append("<b><big>" + version + " 1.2.0</big></b><br><br>");

            sb.append("&#8226; " + getString(R.string.settings) + " > " + getString(R.string.manage_backups) + " (" + getString(R.string.on_this_device) + ")<br><br>");

            sb.append("&#8226; " + getString(R.string.entry_list) + " > " + getString(R.string.options) + " > " + getString(R.string.date_format) + " (" + getString(R.string.date_format_long) + ", " + getString(R.string.date_format_medium) + ", " + getString(R.string.date_format_short) + ")" + "<br><br>");

            sb.append("&#8226; " + getString(R.string.entry_list) + " > " + getString(R.string.options) + " > " + getString(R.string.show_hide) + " > " + getString(R.string.category) + "<br><br>");

            sb.append("&#8226; " + getString(R.string.settings) + " > " + getString(R.string.sync_options) + " > " + getString(R.string.settings_advanced) + "<br><br>");

            sb.append("<b><big>" + version + " 1.1.1</big></b><br><br>");

            sb.append("&#8226; " + getString(R.string.bug_fixes) + " (" + getString(R.string.synchronization) + ")<br><br>");

            sb.append("<b><big>" + version + " 1.1.0</big></b><br><br>");

            sb.append("&#8226; " + getString(R.string.sort_by) + " > " + getString(R.string.date_created) + " (" + getString(R.string.oldest_first) + ")<br><br>");

            sb.append("&#8226; " + getString(R.string.sort_by) + " > " + getString(R.string.date_updated) + " (" + getString(R.string.oldest_first) + ")<br><br>");

            sb.append("&#8226; " + getString(R.string.settings) + " > " + getString(R.string.options) + " > " + getString(R.string.entry) + " > " + getString(R.string.links_types) + "<br><br>");

            sb.append("&#8226; " + getString(R.string.settings) + " > " + getString(R.string.options) + " > " + getString(R.string.entry) + " > " + getString(R.string.add_title) + "<br><br>");

            sb.append("&#8226; " + "Multi-word searching<br><br>");

            // As with the what's-new ending, the final entry has no trailing breaks.
            sb.append("&#8226; " + "Search text highlighting");
        }

        // fromHtml turns the b, big and br tags and the numeric character references into styled
        // spans and characters before they are shown.
        textView.setText(Html.fromHtml(sb.toString()));
    }

    /**
     * The flag is stored as "isWhatsNew". True gives the what's-new variant, and false
     * gives the full change log.
     */
    public static ChangeLogDialogFragment newInstance(boolean isWhatsNew) {
        // Creating the fragment here rather than through the constructor is what gets the flag to
        // isWhatsNew. The arguments bundle is also kept when the fragment is recreated, so the
        // variant stays the same after a configuration change.
        ChangeLogDialogFragment dialog = new ChangeLogDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean("isWhatsNew", isWhatsNew);
        dialog.setArguments(args);

        return dialog;
    }
}
