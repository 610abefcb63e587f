/*
 * Offers every TextLimit value as a single-choice list and applies the tapped one at once, with no
 * OK button. Labels are built in enum order, so a row's index equals its limit's ordinal; that
 * lets getCheckedIndex preselect the current limit and onClick turn the tapped index straight back
 * into a TextLimit.
 */
package net.dalbetro.android.mydiary.controller.settings.options.entry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.prefs.AppSettings;

public class TextLengthDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

    private TextLengthListener listener;

    private String[] getLimitLabels() {
        String[] textLengthItems = new String[DiaryConstants.TextLimit.values().length];
        for (int i = 0; i < DiaryConstants.TextLimit.values().length; i++) {
            textLengthItems[i] = getString(DiaryConstants.TextLimit.values()[i].getLabelResId());
        }

        return textLengthItems;
    }

    private int getCheckedIndex() {
        return AppSettings.getEntryTextLengthLimit().ordinal();
    }

    public static TextLengthDialog newInstance() {
        return new TextLengthDialog();
    }

    public interface TextLengthListener {
        void onTextLengthChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (getTargetFragment() instanceof TextLengthListener) {
            listener = (TextLengthListener) getTargetFragment();
        } else if (activity instanceof TextLengthListener) {
            listener = (TextLengthListener) activity;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped row, e.g. row 0 maps to the first declared TextLimit.
        DiaryConstants.TextLimit textLimit = DiaryConstants.TextLimit.values()[which];

        // Tapping the limit already in force writes nothing and skips the callback, but still
        // closes the dialog.
        if (!AppSettings.getEntryTextLengthLimit().equals(textLimit)) {
            AppSettings.setEntryTextLengthLimit(textLimit);

            if (listener != null) {
                listener.onTextLengthChanged();
            }
        }

        // Closes the dialog without waiting for a button, using the state-loss variant so it does
        // not throw if the host's state has already been saved.
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.maximum_text_length));
        builder.setSingleChoiceItems(getLimitLabels(), getCheckedIndex(), this);
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

}
