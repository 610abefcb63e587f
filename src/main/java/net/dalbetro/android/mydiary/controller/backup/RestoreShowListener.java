/*
 * Runs when the restore progress dialog appears. It applies the saved cancel-button state and
 * attaches RestoreCancelClickListener to the button, which exists only once the dialog is shown.
 */
package net.dalbetro.android.mydiary.controller.backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Button;

class RestoreShowListener implements DialogInterface.OnShowListener {
    final RestoreBackupDialogFragment fragment;
    final ProgressDialog dialog;

    RestoreShowListener(RestoreBackupDialogFragment fragment, ProgressDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Nothing is wired when the fragment is no longer added to its activity.
        if (fragment.isAdded()) {
            final Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            fragment.setCancelButtonEnabled(dialog, fragment.cancelButtonEnabled);
            button.setOnClickListener(new RestoreCancelClickListener(this));
        }
    }
}
