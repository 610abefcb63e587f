/*
 * Handles a tap on the export progress dialog's cancel button. It disables the button through the
 * fragment, which records that state, and then asks the shared exporter to cancel.
 */
package net.dalbetro.android.mydiary.controller.export;

import android.view.View;

class CancelButtonClickListener implements View.OnClickListener {
    final ProgressDialogShowListener listener;

    CancelButtonClickListener(ProgressDialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.fragment.setCancelButtonEnabled(listener.dialog, false);
        listener.fragment.getExportManager().cancel();
    }
}
