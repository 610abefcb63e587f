/*
 * Shows a single-choice dialog of app languages, one entry per Language constant in ordinal order,
 * with the stored AppSettings locale checked. A tap saves the chosen locale and broadcasts a
 * language change only when it differs from the stored one, then dismisses; Cancel closes without
 * changes.
 */
package net.dalbetro.android.mydiary.controller.settings.appearance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.DiaryConstants.Language;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.prefs.Broadcasts;
import net.dalbetro.android.mydiary.prefs.AppSettings;

public class LanguageDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    /**
     * The ordinal is used as the list position, which lines up because getLanguageNames builds its
     * array in values() order.
     */
    private int getCheckedIndex() {
        return AppSettings.getAppLocale().ordinal();
    }

    private String[] getLanguageNames() {
        String[] languageNames = new String[Language.values().length];
        for (int i = 0; i < Language.values().length; i++) {
            // Position 0 shows the localized auto-language label instead of a display name.
            if (i == 0) {
                languageNames[i] = getString(R.string.auto_language);
            } else {
                languageNames[i] = Language.values()[i].getDisplayName();
            }
        }

        return languageNames;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped position, so position 2 maps back to Language.values()[2].
        Language locale = Language.values()[which];
        if (!AppSettings.getAppLocale().equals(locale)) {
            AppSettings.setAppLocale(locale);
            Broadcasts.sendLanguageChanged(getActivity());
        }

        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.language));
        builder.setSingleChoiceItems(getLanguageNames(), getCheckedIndex(), this);
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
