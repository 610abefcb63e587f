/*
 * Runs a backup restore in the background while showing a non-cancellable horizontal progress bar,
 * then reports success with a toast or failure with a message dialog. The restore task and the
 * currently attached dialog are kept in static fields, so a recreated dialog finds the task that
 * is already running. onAttach and onDetach swap both the static instance and the BackupManager
 * progress listener. A result that arrives while the dialog is paused is held in the task and
 * delivered from onResume.
 */
package net.dalbetro.android.mydiary.controller.backup;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.backup.BackupManager;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.controller.base.MessageDialogFragment;
import net.dalbetro.android.util.DelayedTask;
import net.dalbetro.android.util.ToastUtils;

public class RestoreProgressDialog extends BaseDialogFragment implements BackupManager.ProgressListener {
    /**
     * Set on attach and cleared on detach, so the task, which outlives any one fragment instance,
     * reports to whichever dialog is attached at that moment.
     */
    private static RestoreProgressDialog instance;
    /**
     * Static so the same task survives the fragment being destroyed and recreated.
     */
    private static RestoreTask restoreTask;
    private boolean paused;

    public static RestoreProgressDialog newInstance(String backupFileName, boolean replaceExistingData) {
        RestoreProgressDialog dialog = new RestoreProgressDialog();
        Bundle arguments = new Bundle();
        arguments.putString("backupFileName", backupFileName);
        arguments.putBoolean("replaceExistingData", replaceExistingData);
        dialog.setArguments(arguments);
        return dialog;
    }

    private String getBackupFileName() {
        return getArguments().getString("backupFileName");
    }

    private boolean shouldReplaceExistingData() {
        return getArguments().getBoolean("replaceExistingData");
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        instance = this;
        app.getBackupManager().setProgressListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        // Only a fresh creation starts a task; a recreation from saved state reuses the static
        // restoreTask instead of restoring a second time.
        if (savedInstanceState == null) {
            restoreTask = new RestoreTask(app, getBackupFileName(), shouldReplaceExistingData());
            restoreTask.execute();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.please_wait));
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Null hides the numeric count text, leaving only the bar and percentage.
        dialog.setProgressNumberFormat(null);
        // Progress values are expected on a 0 to 100 scale.
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Swallow every key, including back, while the restore runs
                return true;
            }
        });
        return dialog;
    }


    @Override
    public void onProgress(final int progress) {
        // Posts the update to the UI thread because progress may be reported while the restore
        // runs in doInBackground; getDialog can return null once the dialog is gone, hence the
        // check.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialog dialog = (ProgressDialog) getDialog();
                if (dialog != null) {
                    dialog.setProgress(progress);
                }
            }
        });
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void onDetach() {
        instance = null;
        app.getBackupManager().setProgressListener(null);
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Deliver a result that arrived while the dialog was paused
        if (restoreTask != null && restoreTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            onRestoreFinished(restoreTask.getResult());
        } else if (restoreTask == null) {
            dismiss();
        }
    }

    /**
     * Shows a long toast on success, otherwise a message dialog carrying BackupManager's error
     * text; the progress dialog is dismissed in both cases.
     */
    public void onRestoreFinished(boolean result) {
        if (result) {
            ToastUtils.showLongToast(getActivity(), getActivity().getString(R.string.restore_backup_success));
        } else {
            MessageDialogFragment.newInstance(getString(R.string.failure), app.getBackupManager().getErrorMessage())
                    .show(getFragmentManager(), "info");
        }
        dismiss();
    }


    /**
     * Inner class; its constructor takes the BackupManager from the app passed in, so the work
     * needs no fragment reference.
     */
    private class RestoreTask extends AsyncTask<Void, Void, Boolean> {
        private BackupManager service;
        private String backupFileName;
        private boolean replaceExisting;
        private boolean result;

        public RestoreTask(MyDiaryApp app, String backupFileName, boolean replaceExisting) {
            this.service = app.getBackupManager();
            this.backupFileName = backupFileName;
            this.replaceExisting = replaceExisting;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // Runs restoreBackup through DelayedTask.runDelayed with a value of 1000 and returns
            // the restore's outcome.
            return DelayedTask.runDelayed(new DelayedTask.Task() {
                @Override
                public Boolean run() {
                    return service.restoreBackup(backupFileName, replaceExisting);
                }
            }, 1000);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Stored so onResume can deliver it later if no resumed dialog is attached right now.
            this.result = result;
            // Delivers at once only to an attached, resumed dialog; otherwise the result waits in
            // the field for onResume.
            if (instance != null && !instance.isPaused()) {
                instance.onRestoreFinished(result);
            }
        }

        public boolean getResult() {
            return result;
        }
    }
}
