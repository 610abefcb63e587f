/*
 * Handles the restore dialog's cancel button. It disables the button through the fragment, which
 * records that state, then asks the shared BackupManager to cancel the running work.
 */
package net.dalbetro.android.mydiary.controller.backup;

import android.view.View;

import net.dalbetro.android.mydiary.MyDiaryApp;

class RestoreCancelClickListener implements View.OnClickListener {
    final RestoreShowListener showListener;

    RestoreCancelClickListener(RestoreShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View view) {
        showListener.fragment.setCancelButtonEnabled(showListener.dialog, false);
        MyDiaryApp.getInstance().getBackupManager().cancel();
    }
}
