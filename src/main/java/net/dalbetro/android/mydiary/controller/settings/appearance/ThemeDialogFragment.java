/*
 * Shows a single-choice dialog of three themes, light, dark and system default, with the stored
 * AppSettings background checked. A tap maps the list position to a ThemeMode, saves it and
 * broadcasts a background change only when it differs from the stored value, then dismisses.
 * getCheckedIndex, onClick and the string order in getThemeNames share one fixed position order,
 * so all three must change together.
 */
package net.dalbetro.android.mydiary.controller.settings.appearance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.DiaryConstants.ThemeMode;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.prefs.Broadcasts;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.util.StringUtils;

public class ThemeDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    /**
     * Any mode other than Light or Dark, including SystemDefault, is checked at position 2.
     */
    private int getCheckedIndex() {
        switch (AppSettings.getAppBackground()) {
            case Light:
                return 0;
            case Dark:
                return 1;
            default:
                return 2;
        }
    }

    private CharSequence[] getThemeNames() {
        return StringUtils.getStrings(getActivity(),
                R.string.app_theme_light,
                R.string.app_theme_dark,
                R.string.app_theme_system_default
        );
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // While the host activity is paused the click is ignored and the dialog stays open.
        if (isHostPaused()) return;

        ThemeMode themeMode;
        switch (which) {
            case 0:
                themeMode = ThemeMode.Light;
                break;
            case 1:
                themeMode = ThemeMode.Dark;
                break;
            // Any position other than 0 or 1 becomes SystemDefault, mirroring the default branch
            // of getCheckedIndex.
            default:
                themeMode = ThemeMode.SystemDefault;
                break;
        }

        // Tapping the entry that is already checked sends no background-changed broadcast.
        if (!AppSettings.getAppBackground().equals(themeMode)) {
            AppSettings.setAppBackground(themeMode);
            Broadcasts.sendAppBackgroundChanged(getActivity());
        }

        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.app_theme));
        builder.setSingleChoiceItems(getThemeNames(), getCheckedIndex(), this);
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
