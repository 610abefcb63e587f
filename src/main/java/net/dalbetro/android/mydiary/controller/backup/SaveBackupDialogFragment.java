/*
 * Creates a new backup behind a non-cancellable progress dialog. Afterwards it shows
 * BackupInfoFragment with a success message or, unless the user cancelled, BackupManager's error.
 * The task and the current dialog live in static fields, so a recreated dialog keeps following the
 * one task. A result that lands while the fragment is paused is shown from onResume. While
 * attached, the fragment is BackupManager's progress listener. SaveShowListener wires the cancel
 * button to BackupManager.cancel.
 */
package net.dalbetro.android.mydiary.controller.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.backup.BackupManager;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.controller.base.MessageDialogFragment;
import net.dalbetro.android.util.ThreadUtils;

public class SaveBackupDialogFragment extends BaseDialogFragment implements BackupManager.ProgressListener {
    private static SaveBackupDialogFragment sInstance;
    /**
     * Static so a fragment recreated after a configuration change finds the task its predecessor
     * started.
     */
    private static SaveBackupTask sSaveTask;

    private boolean paused;

    /**
     * Read by SaveShowListener and saved across recreation, so a cancel already pressed keeps the
     * button disabled.
     */
    boolean cancelButtonEnabled = true;

    public static SaveBackupDialogFragment newInstance() {
        return new SaveBackupDialogFragment();
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sInstance = this;
        app.getBackupManager().setProgressListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        // Only a fresh fragment starts a backup, so recreation does not create a second one.
        if (savedInstanceState == null) {
            sSaveTask = new SaveBackupTask(app);
            sSaveTask.execute();
        }
        else {
            cancelButtonEnabled = savedInstanceState.getBoolean("cancelButtonEnabled", true);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.saving));
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgressNumberFormat(null);
        dialog.setMax(100);
        dialog.setCancelable(false);
        // No listener is set here, because SaveShowListener sets one directly on the Button after
        // showing, so pressing cancel does not close the dialog.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener)null);
        dialog.setOnShowListener(new SaveShowListener(this, dialog));
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Every key is consumed, Back included.
                return true;
            }
        });
        return dialog;
    }

    @Override
    public void onDetach() {
        sInstance = null;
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
        // A task that ended while the fragment was paused skipped showResult in onPostExecute, so
        // the result is shown here. With no task recorded, the dialog dismisses itself.
        if (sSaveTask != null && sSaveTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            showResult(sSaveTask.getResult());
        }
        else if (sSaveTask == null) {
            dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("cancelButtonEnabled", cancelButtonEnabled);
    }

    /**
     * Static, so it holds no reference to a fragment and reaches the current one through
     * sInstance.
     */
    private static class SaveBackupTask extends AsyncTask<Void, Void, String> {
        private String result;

        private BackupManager backupManager;

        SaveBackupTask(MyDiaryApp app) {
            backupManager = app.getBackupManager();
        }

        @Override
        protected String doInBackground(Void... params) {
            ThreadUtils.sleepQuietly(250);

            // showResult treats a null file name as failure.
            String backupFileName = backupManager.createBackup();

            ThreadUtils.sleepQuietly(250);

            return backupFileName;
        }

        @Override
        protected void onPostExecute(String backupFileName) {
            result = backupFileName;

            if (sInstance != null && !sInstance.isPaused()) {
                sInstance.showResult(backupFileName);
            }
        }

        public String getResult() {
            return result;
        }
    }

    /**
     * Both callers run this only when the fragment is not paused, and it acts at once rather than
     * posting to a Handler.
     */
    public void showResult(String backupFileName) {
        if (backupFileName != null) {
            BackupInfoFragment dialog = BackupInfoFragment.newInstance(backupFileName, R.string.backup_success);
            dialog.show(getFragmentManager(), "backupInfo");
        }
        else {
            // A null name after a user cancel shows no message.
            if (!app.getBackupManager().isCancelled()) {
                MessageDialogFragment dialog =
                        MessageDialogFragment.newInstance(getString(R.string.failure), app.getBackupManager().getErrorMessage());
                dialog.show(getFragmentManager(), "info");
            }
        }
        dismiss();
    }

    /**
     * Before the dialog is shown there is no button, so getButton returns null and the flag stays
     * as it was.
     */
    final void setCancelButtonEnabled(ProgressDialog dialog, boolean enabled) {
        Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (button != null) {
            cancelButtonEnabled = enabled;
            button.setEnabled(enabled);
        }
    }

    @Override
    public void onProgress(final int progress) {
        // runOnUiThread moves the update onto the UI thread. The dialog may already be gone by
        // then, hence the null check.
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
}
