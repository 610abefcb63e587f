package net.dalbetro.android.mydiary.controller.settings.security;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.security.SecureRandom;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.controller.base.MessageDialogFragment;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.util.HttpPostHelper;
import net.dalbetro.android.util.Logger;

import org.apache.http.client.methods.HttpPost;

/**
 * Fragment with a progress dialog that is displayed while sending a one-time code email.
 */
public class EmailVerificationDialogFragment extends BaseDialogFragment {
    /**
     * Static so the running task can reach whichever instance is attached now, including one
     * recreated after a configuration change. It is set in onAttach and cleared in onDetach.
     */
    private static EmailVerificationDialogFragment instance;
    /**
     * Static so the send outlives fragment recreation. A new task is created only when there is no
     * saved state.
     */
    private static SendCodeTask sendTask;
    private Callback callback;
    private boolean paused;
    private Handler handler;
    /**
     * Enables Cancel once the send has run for 20 seconds without finishing.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            ((ProgressDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
        }
    };

    /**
     * Creates a new instance of {@link EmailVerificationDialogFragment}.
     *
     * @return The new instance.
     */
    public static EmailVerificationDialogFragment newInstance() {
        return new EmailVerificationDialogFragment();
    }

    /**
     * Shows the result of the send operation.
     *
     * @param result {@code boolean} that signals whether operation was successful.
     */
    public void showResult(boolean result) {
        // The send time is stored only when the email went out.
        if (result) {
            AppSettings.setOneTimeCodeSendTime(System.currentTimeMillis());
            MessageDialogFragment.newInstance("", getString(R.string.email_send_success) + "\n\n" + getString(R.string.email_check_spam_folder))
                    .show(getFragmentManager(), "info");
        } else {
            MessageDialogFragment.newInstance(getString(R.string.failure), getString(R.string.email_send_failed) + " " + getString(R.string.try_again_later))
                    .show(getFragmentManager(), "info");
        }
        dismiss();
    }

    /**
     * Gets whether the fragment is paused.
     *
     * @return {@code true} if the fragment is paused, {@code false} otherwise.
     */
    public boolean isPaused() {
        // While this is true, onPostExecute does not show the result and leaves it to onResume.
        return paused;
    }

    /**
     * Retains reference to {@code EmailVerificationDialogFragment}.
     *
     * @param activity The activity to which the fragment is attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        instance = this;

        if (getTargetFragment() != null && getTargetFragment() instanceof Callback) {
            callback = (Callback) getTargetFragment();
        }
    }

    /**
     * Sets {@code false} as value of {@code cancelable} property and starts the send task.
     *
     * @param savedInstanceState Bundle with saved fragment state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);

        // A fresh start launches the send. After recreation, the static task already in flight is
        // reused instead of sending a second email.
        if (savedInstanceState == null) {
            sendTask = new SendCodeTask(app);
            sendTask.execute();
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
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        // The listener is null here because the real handler is attached in onShow. There it calls
        // cancelRequest before dismissing.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (isAdded()) {
                    Button cancel = progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    // Cancel stays disabled until timeoutRunnable enables it.
                    cancel.setEnabled(false);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (sendTask != null) {
                                sendTask.cancelRequest();
                            }
                            dismiss();
                        }
                    });
                }
            }
        });
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes every key, Back included, so the dialog closes only through the result
                // or Cancel.
                return true;
            }
        });
        return progressDialog;
    }

    /**
     * Removes reference to {@code EmailVerificationDialogFragment}.
     */
    @Override
    public void onDetach() {
        instance = null;
        super.onDetach();
    }

    /**
     * Notifies the calling fragment that dialog was dismissed.
     *
     * @param dialog The dismissed dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callback != null) {
            callback.onDismissed();
        }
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

        // A task that finished while paused was not shown by onPostExecute, so its result is shown
        // here. A null task, as after the process was restarted, leaves nothing to wait for.
        if (sendTask != null && sendTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            showResult(sendTask.getResult());
        } else if (sendTask == null) {
            dismiss();
        }
    }

    /**
     * Posts a runnable that will enable cancel button if send operation is not completed in specified amount of time.
     */
    @Override
    public void onStart() {
        super.onStart();
        handler = new Handler();
        // 20000 ms is 20 seconds. onStop removes the callback, so each restart begins a new
        // 20-second wait.
        handler.postDelayed(timeoutRunnable, 20000);
    }

    /**
     * Cancels a pending runnable that has been posted previously (if any).
     */
    @Override
    public void onStop() {
        super.onStop();
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * This interface should be implemented by target fragment in order to receive notification that dialog
     * was dismissed.
     */
    public interface Callback {

        /**
         * Called when dialog is dismissed.
         */
        void onDismissed();
    }

    /**
     * Asynchronous task that generates a one-time code and posts it to the address obtained from the server.
     */
    private class SendCodeTask extends AsyncTask<Void, Integer, Boolean> {
        private DiaryRepository prefs;
        private String packageName;
        private String appName;
        private String codeLabel;
        private boolean result;
        private HttpPost request;

        public SendCodeTask(MyDiaryApp app) {
            this.packageName = app.getPackageName();
            this.prefs = app.getDataStore();
            this.appName = app.getString(R.string.my_diary);
            this.codeLabel = app.getString(R.string.one_time_code);
        }

        private void generateOneTimeCode() {
            SecureRandom random = new SecureRandom();
            String pin = "";
            // Six independent digits 0-9 give one of 1,000,000 codes, kept as a string so leading
            // zeros survive, e.g. "047193". The code is stored before any network call.
            for (int i = 0; i < 6; i++) {
                pin += String.valueOf(random.nextInt(10));
            }
            prefs.setRecoveryOneTimeCode(pin);
            Logger.log("Generated one-time code");
        }

        /**
         * The response of this first post is used as the address to which the code is then posted.
         */
        private String requestCode() {
            request = new HttpPost(HttpPostHelper.SERVICE_URL);
            return HttpPostHelper.postFormForResponse(request, packageName, "1");
        }

        /**
         * Gets value that indicates whether one-time code was sent successfully.
         *
         * @return {@code true} if code has been successfully sent, {@code false} otherwise.
         */
        public boolean getResult() {
            return result;
        }

        private boolean sendCode(String url) {
            try {
                request = new HttpPost(url);
            } catch (IllegalArgumentException e) {
                return false;
            }
            return HttpPostHelper.postFormForSuccess(request, packageName,
                    appName, prefs.getRecoveryEmailAddress(), codeLabel, prefs.getRecoveryOneTimeCode());
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            generateOneTimeCode();
            String url = requestCode();
            // A null or empty response ends the task with false without a second request.
            if (!TextUtils.isEmpty(url)) {
                return sendCode(url);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Stored first so onResume can show the result when the fragment was paused at
            // completion.
            this.result = result;
            if (instance != null && !instance.isPaused()) {
                instance.showResult(result);
            }
        }

        /**
         * Cancels currently running send operation.
         */
        public void cancelRequest() {
            // The abort runs on its own thread so the main-thread click handler does not wait on
            // it. Once cancelled, onPostExecute is not called.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (request != null) {
                        request.abort();
                    }
                }
            }).start();
            cancel(true);
        }
    }
}
