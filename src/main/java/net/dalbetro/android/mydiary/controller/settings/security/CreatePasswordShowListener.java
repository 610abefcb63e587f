/*
 * Runs when the password dialog is shown: it lays out the current page without moving focus, then
 * replaces both button handlers so clicks drive page navigation instead of closing the dialog. It
 * holds the fragment and dialog that both click listeners read.
 */
package net.dalbetro.android.mydiary.controller.settings.security;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

class CreatePasswordShowListener implements DialogInterface.OnShowListener {

    final CreatePasswordDialogFragment fragment;
    final AlertDialog dialog;

    CreatePasswordShowListener(CreatePasswordDialogFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Skipped once the fragment is detached, since the layout update sets text from resources.
        if (fragment.isAdded()) {
            fragment.updatePageLayout(dialog, false);

            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

            negativeButton.setOnClickListener(new BackClickListener(this));
            positiveButton.setOnClickListener(new NextClickListener(this));
        }
    }
}
