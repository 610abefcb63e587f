/*
 * When the progress dialog appears, this restores the cancel button's enabled state from the
 * fragment and attaches a CancelButtonClickListener. That listener reads the fragment and the
 * dialog through these package-visible fields. Nothing happens if the fragment is no longer added.
 */
package net.dalbetro.android.mydiary.controller.export;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Button;

class ProgressDialogShowListener implements DialogInterface.OnShowListener {
    final ExportProgressDialogFragment fragment;
    final ProgressDialog dialog;

    ProgressDialogShowListener(ExportProgressDialogFragment fragment, ProgressDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface i) {
        if (fragment.isAdded()) {
            final Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

            fragment.setCancelButtonEnabled(dialog, fragment.cancelButtonEnabled);

            button.setOnClickListener(new CancelButtonClickListener(this));
        }
    }
}
