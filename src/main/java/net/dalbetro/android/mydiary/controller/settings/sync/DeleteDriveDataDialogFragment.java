/*
 * Runs a background deletion of every diary file listed from the app's Drive storage while showing
 * a horizontal progress dialog that cannot be dismissed by the user. The fragment starts a task on
 * first creation. The task first publishes the file count and then one position per file, and
 * whichever fragment is attached turns these into the dialog's maximum and progress. Both the task
 * and the current fragment sit in static fields, so a fragment recreated on rotation keeps
 * receiving updates. When the task ends, the result is shown at once if the fragment is resumed,
 * or later from onResume if it was paused.
 */
package net.dalbetro.android.mydiary.controller.settings.sync;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.controller.base.MessageDialogFragment;
import net.dalbetro.android.mydiary.prefs.Broadcasts;
import net.dalbetro.android.mydiary.sync.drive.DriveAccount;
import net.dalbetro.android.mydiary.sync.drive.DriveUtils;
import net.dalbetro.android.util.NetworkUtils;
import net.dalbetro.android.util.ToastUtils;

/**
 * This fragment shows a progress dialog and deletes diary data stored in Google Drive (i.e. stored in hidden
 * application folder) in background.
 */
public class DeleteDriveDataDialogFragment extends BaseDialogFragment {
    /**
     * Static so the running task can update whichever instance is attached. It is cleared in
     * onDetach.
     */
    private static DeleteDriveDataDialogFragment instance;
    /**
     * Static so the deletion continues across fragment recreation. It is started only on first
     * creation.
     */
    private static DeleteDriveDataTask deleteTask;
    /**
     * Set in onPause and cleared in onResume; onPostExecute reads it so no toast or dialog is
     * shown while the fragment is not in the foreground.
     */
    private boolean paused;

    /**
     * Creates a new instance of {@link DeleteDriveDataDialogFragment}.
     *
     * @return The new instance.
     */
    public static DeleteDriveDataDialogFragment newInstance() {
        // A plain constructor; the deletion begins only when the fragment is created, not here.
        return new DeleteDriveDataDialogFragment();
    }

    /**
     * Shows the result of the deletion.
     *
     * @param result {@code boolean} that signals whether operation was successful.
     * @param error  Exception thrown during the deletion, if any.
     */
    public void showResult(boolean result, Exception error) {
        // A false result with no error, as after cancellation, only dismisses and shows no
        // message.
        if (result) {
            ToastUtils.showLongToast(getActivity(), getActivity().getString(R.string.operation_completed_successfully));
        } else if (error != null) {
            // These two error types are passed on through Broadcasts, and no message is shown
            // here.
            if (error instanceof GooglePlayServicesAvailabilityIOException) {
                Broadcasts.sendDeleteHiddenAppDataPlayServicesRequired(getActivity());
            } else if (error instanceof UserRecoverableAuthIOException) {
                Broadcasts.sendDeleteHiddenAppDataAuthRequired(getActivity(), (UserRecoverableAuthIOException) error);
            } else if (error instanceof IOException) {
                String message;
                // A missing network is checked first, so it takes priority over the Drive error
                // classification.
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    message = getActivity().getString(R.string.network_not_available);
                } else if (DriveUtils.isServerError((IOException) error) || DriveUtils.isBadRequest((IOException) error)) {
                    message = getActivity().getString(R.string.google_drive_error);
                } else {
                    message = getActivity().getString(R.string.network_error);
                }
                MessageDialogFragment.newInstance(getString(R.string.failure), message).show(getFragmentManager(), "info");
            } else {
                String message = getString(R.string.unknown_error);
                MessageDialogFragment.newInstance(getString(R.string.failure), message).show(getFragmentManager(), "info");
            }
        }
        // Every outcome reaching this method ends here, so the progress dialog closes whether the
        // run succeeded or failed.
        dismiss();
    }

    /**
     * Sets max value of progress that will be shown.
     *
     * @param max Max progress value.
     */
    public void setTotal(int max) {
        // getDialog is null when no dialog exists, and the update is then dropped.
        ProgressDialog dialog = (ProgressDialog) getDialog();
        // A total of zero, when there are no files, is ignored and leaves the placeholder maximum
        // in place.
        if (dialog != null && max > 0) {
            // Shows position over total, e.g. "3/12".
            dialog.setProgressNumberFormat("%1d/%2d");
            dialog.setMax(max);
        }
    }

    /**
     * Sets current progress.
     *
     * @param progress Current progress.
     */
    public void setProgress(int progress) {
        // As in setTotal, a missing dialog drops the update; the next published position replaces
        // it anyway.
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog != null) {
            dialog.setProgress(progress);
        }
    }

    /**
     * Gets whether the fragment is paused.
     *
     * @return {@code true} if the fragment is paused, {@code false} otherwise.
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Retains reference to fragment.
     *
     * @param activity The activity to which the fragment is attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each newly attached instance replaces the static reference, so the running task always
        // reports to the latest fragment.
        instance = this;
    }

    /**
     * Sets {@code false} as value of {@code cancelable} property and starts the deletion task.
     *
     * @param savedInstanceState Bundle with saved fragment state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together with the key listener and the dialog's own setCancelable(false), this leaves
        // the Cancel button as the only user action that stops the run early.
        setCancelable(false);

        if (savedInstanceState == null) {
            // The task is created on the main thread here, so its constructor builds the Drive
            // client before any background work starts.
            deleteTask = new DeleteDriveDataTask(app);
            deleteTask.execute();
        }
    }

    /**
     * Gets dialog that will be shown to the user.
     *
     * @param savedInstanceState Bundle with saved fragment state.
     *
     * @return The dialog to be displayed.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is rebuilt on every creation. Only the maximum is saved, so after recreation
        // the bar shows 0 until the task publishes its next position.
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.please_wait));
        // Determinate horizontal style is what lets setMax and setProgress show as a filling bar
        // with a count.
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checked because the static field can be null, as when no task was started in
                // this process.
                if (deleteTask != null) {
                    deleteTask.cancelDeletion();
                }
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes every key, including Back, so the dialog cannot be
                // closed from the keyboard.
                return true;
            }
        });
        // Integer.MAX_VALUE marks an unknown total. A total that was already known is restored
        // from saved state after recreation.
        dialog.setMax(savedInstanceState != null ? savedInstanceState.getInt("progressSteps", Integer.MAX_VALUE) : Integer.MAX_VALUE);
        if (dialog.getMax() == Integer.MAX_VALUE) {
            // A null format hides the count text until setTotal supplies a real maximum.
            dialog.setProgressNumberFormat(null);
        }
        return dialog;
    }

    /**
     * Removes reference to fragment.
     */
    @Override
    public void onDetach() {
        // Cleared so the task does not call into a detached fragment; updates published while no
        // fragment is attached are lost.
        instance = null;
        super.onDetach();
    }

    /**
     * Sets {@code paused} flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Shows the result of a finished task.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        // A cancelled task also reaches FINISHED, but onPostExecute does not run for it. So
        // success stays false and error stays null.
        if (deleteTask != null && deleteTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            // This delivers a result that onPostExecute held back because the fragment was paused.
            showResult(deleteTask.getSuccess(), deleteTask.getError());
        } else if (deleteTask == null) {
            // deleteTask is null when the fragment returns from saved state in a fresh process,
            // where static fields start empty; with no task to follow, the dialog just closes.
            dismiss();
        }
    }

    /**
     * Stores max progress value.
     *
     * @param outState Bundle to which fragment state should be saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ProgressDialog dialog = (ProgressDialog) getDialog();
        // Saved so onCreateDialog can restore the total.
        outState.putInt("progressSteps", dialog.getMax());
    }

    /**
     * Asynchronous task that deletes diary data stored in Google Drive.
     */
    private class DeleteDriveDataTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Drive client built from the account credential; cancelDeletion hands it to
         * DriveUtils.disconnect.
         */
        private Drive driveService;
        /**
         * Written only by the catch in doInBackground and read after completion through getError.
         */
        private Exception error;
        /**
         * Set only in onPostExecute, so it stays false for a cancelled run.
         */
        private boolean success;
        private DriveAccount syncHelper;

        /**
         * Runs on the creating thread; the credential comes from a DriveAccount for the app, and
         * the service is built with its root URL set through DriveUtils.
         */
        public DeleteDriveDataTask(MyDiaryApp app) {
            syncHelper = new DriveAccount(app);
            driveService = DriveUtils.setRootUrl(new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(), syncHelper.getCredential())
                    .setApplicationName("mydiary")).build();
        }

        /**
         * Deletes files stored in Google Drive.
         *
         * @param params Unused.
         *
         * @return {@code true} if operation was successful.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The task is an inner class, so getActivity() here calls the fragment that
                // created it, while progress and results are sent to the static instance.
                List<File> result = DriveUtils.listFiles(getActivity(), driveService, "", 1);
                // Position 0 carries the total to setTotal before any file is deleted.
                publishProgress(0, result.size());
                // Name order makes the deletion sequence, and so the file behind each progress
                // step, the same from run to run over the same listing.
                Collections.sort(result, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        return lhs.getName().compareTo(rhs.getName());
                    }
                });
                for (int i = 0; i < result.size(); i++) {
                    // Cancellation is checked only between files.
                    if (isCancelled()) {
                        return false;
                    }
                    // Progress is published before each deletion, so with 12 files the first shows
                    // 1/12 and the last 12/12.
                    publishProgress(i + 1, result.size());
                    File file = result.get(i);
                    try {
                        // Files deleted before a failure or cancellation are not restored.
                        DriveUtils.deleteFileWithRetry(getActivity(), driveService, file, 1);
                    } catch (Exception e) {
                        // A file that is already gone does not fail the run. Any other error ends
                        // it and is reported through error.
                        if (!DriveUtils.isNotFoundError(e)) {
                            // Rethrowing skips the remaining files; the outer catch stores this
                            // exception.
                            throw e;
                        }
                    }
                }
                // Reached only when every listed file was deleted or already missing; an empty
                // listing also returns true.
                return true;
            } catch (Exception e) {
                // Any exception, including a rethrown delete failure, ends the run with false and
                // is kept for showResult.
                error = e;
                return false;
            }
        }

        /**
         * Gets any exception that was thrown during the deletion operation.
         *
         * @return Exception thrown during the deletion, if any, {@code null} otherwise.
         */
        public Exception getError() {
            return error;
        }

        /**
         * Gets deletion result.
         *
         * @return {@code true} if deletion was successful, {@code false} otherwise.
         */
        public boolean getSuccess() {
            return success;
        }

        /**
         * Updates progress dialog.
         *
         * @param progress Holds current position and total count; a position of 0 sets the total.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Every publishProgress call here sends exactly two values, position then total, so
            // both indexes exist.
            int position = progress[0];
            int max = progress[1];
            // With no fragment attached the update is dropped, not queued.
            if (instance != null) {
                // A position of 0 only ever carries the total, and per-file positions start at 1.
                if (position == 0) {
                    instance.setTotal(max);
                } else {
                    instance.setProgress(position);
                }
            }
        }

        /**
         * Notifies the fragment that deletion has finished.
         *
         * @param result Deletion result.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // Stored so onResume can show the outcome when the fragment was paused at completion.
            success = result;
            // No toast or dialog is shown into a paused or detached fragment; in those cases
            // onResume of the next resumed instance finds the task FINISHED and shows the result.
            if (instance != null && !instance.isPaused()) {
                instance.showResult(result, error);
            }
        }

        /**
         * Cancels currently running deletion operation.
         */
        public void cancelDeletion() {
            DriveUtils.disconnect(driveService);
            // Passing true also interrupts the worker thread. Unless an exception ends it first,
            // doInBackground returns false at its next isCancelled check.
            cancel(true);
        }
    }
}
