/*
 * Shows a non-cancellable progress dialog while a background task verifies the chosen backup file.
 * On success it opens PreviewBackupActivity, and otherwise it shows a failure message. The task
 * and the current dialog are kept in static fields, so a dialog recreated after a configuration
 * change keeps following the same task instead of starting another. While attached, the fragment
 * is BackupManager's progress listener. RestoreShowListener wires the cancel button to
 * BackupManager.cancel. A result that arrives while the fragment is paused is held by the task and
 * shown from onResume.
 */
package net.dalbetro.android.mydiary.controller.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Button;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.backup.BackupManager;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.controller.base.MessageDialogFragment;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.util.DelayedTask;

public class RestoreBackupDialogFragment extends BaseDialogFragment implements BackupManager.ProgressListener {
    /**
     * Set in onAttach and cleared in onDetach, and the task's onPostExecute reaches the live
     * dialog through it.
     */
    private static RestoreBackupDialogFragment sInstance;
    private static RestoreBackupTask sRestoreTask;

    private boolean paused;

    /**
     * Package-private so RestoreShowListener can read it, and saved in onSaveInstanceState so a
     * disabled cancel button stays disabled after recreation.
     */
    boolean cancelButtonEnabled = true;

    private String getBackupFileName() {
        return getArguments().getString("backupFileName");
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
        // Only a fresh fragment starts the task, and a restored one keeps the running task and
        // just restores the cancel button state.
        if (savedInstanceState == null) {
            sRestoreTask = new RestoreBackupTask(app, getBackupFileName());
            sRestoreTask.execute();
        }
        else {
            cancelButtonEnabled = savedInstanceState.getBoolean("cancelButtonEnabled", true);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.opening));
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A null number format hides the progress count text, leaving only the bar, which runs
        // from 0 to 100.
        dialog.setProgressNumberFormat(null);
        dialog.setMax(100);
        dialog.setCancelable(false);
        // No listener is given here, because RestoreShowListener sets one on the Button itself
        // once the dialog shows, so a click disables the button instead of closing the dialog.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener)null);
        dialog.setOnShowListener(new RestoreShowListener(this, dialog));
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
        // If the task finished while the fragment was paused, onPostExecute skipped it, so the
        // result is shown now. With no task recorded, nothing would ever close the dialog, so it
        // dismisses itself.
        if (sRestoreTask != null && sRestoreTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            showRestoreResult(sRestoreTask.getResult());
        }
        else if (sRestoreTask == null) {
            dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("cancelButtonEnabled", cancelButtonEnabled);
    }

    public static RestoreBackupDialogFragment newInstance(String backupFileName) {
        RestoreBackupDialogFragment fragment = new RestoreBackupDialogFragment();

        Bundle args = new Bundle();
        args.putString("backupFileName", backupFileName);
        fragment.setArguments(args);

        return fragment;
    }

    public boolean isPaused() {
        return paused;
    }

    private class RestoreBackupTask extends AsyncTask<Void, Void, Boolean> {
        public RestoreBackupTask(MyDiaryApp app, String fileName) {
            this.app = app;
            this.fileName = fileName;
        }

        private boolean result;

        private MyDiaryApp app;
        private String fileName;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // DelayedTask.runDelayed is given the verifyBackup call and 1000L, and the Boolean it
            // returns becomes the task result.
            return DelayedTask.runDelayed(new DelayedTask.Task() {
                @Override
                public Boolean run() {
                    return app.getBackupManager().verifyBackup(fileName);
                }
            }, 1000L);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Kept so onResume can show the result later if the fragment was paused when the task
            // ended.
            this.result = result;

            if (sInstance != null && !sInstance.isPaused()) {
                sInstance.showRestoreResult(result);
            }
        }

        public boolean getResult() {
            return result;
        }
    }

    /**
     * The button exists only after the dialog has been shown, so before that getButton returns
     * null and the flag is left unchanged.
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

    public void showRestoreResult(final boolean success) {
        // The work is posted to this thread's looper, and paused is checked again when it runs, so
        // a fragment paused in between does nothing.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!paused) {
                    if (success) {
                        AppSettings.resetBackupNavigationDrawer();

                        Intent intent = new Intent(getActivity(), PreviewBackupActivity.class);
                        intent.putExtra("BackupFileName", getBackupFileName());
                        startActivity(intent);
                    }
                    else {
                        // A failure that follows the user pressing cancel shows no message.
                        if (!app.getBackupManager().isCancelled()) {
                            MessageDialogFragment dialog =
                                    MessageDialogFragment.newInstance(getString(R.string.failure), app.getBackupManager().getErrorMessage());
                            dialog.show(getFragmentManager(), "info");
                        }
                    }
                    dismiss();
                }
            }
        });
    }
}
