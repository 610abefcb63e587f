/*
 * Shows a non-cancellable "please wait" progress dialog while a BaseAction runs on a background
 * thread, then reports the finished action to a TaskListener and closes. The task is held in a
 * static field so it outlives the dialog. A fresh dialog starts it, and a dialog recreated with
 * its activity points it at the new activity. On completion the task looks the dialog up by
 * fragment id and calls dismissWithResult. The listener is the target fragment if that implements
 * TaskListener, otherwise the activity.
 */
package net.dalbetro.android.mydiary.controller.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.task.BaseAction;

public class BackgroundTaskDialog extends BaseDialogFragment {

    /**
     * Shared by all instances, so only one task is tracked at a time; each freshly created dialog
     * replaces it.
     */
    private static LoadTask loadTask;

    private BaseAction item;
    private TaskListener listener;

    public interface TaskListener {
        void onTaskFinished(BaseAction item);
    }

    public static BackgroundTaskDialog newInstance(BaseAction item) {
        BackgroundTaskDialog instance = new BackgroundTaskDialog();
        instance.setItem(item);
        return instance;
    }

    /**
     * Notifies the listener first, then clears the action and dismisses. dismissAllowingStateLoss
     * lets this run from onPostExecute even after the activity has saved its state.
     */
    public void dismissWithResult(BaseAction item) {
        if (listener != null) {
            listener.onTaskFinished(item);
        }
        this.item = null;
        dismissAllowingStateLoss();
    }

    public void setItem(BaseAction item) {
        this.item = item;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getTargetFragment() instanceof TaskListener) {
            listener = (TaskListener) getTargetFragment();
        } else if (activity instanceof TaskListener) {
            listener = (TaskListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Together with the key listener below, neither back presses nor outside touches can close
        // the dialog before the task reports.
        setCancelable(false);

        // Only a fresh dialog starts a task. A recreated one hands the running task its new
        // activity, in which the task finds it again by fragment id.
        if (savedInstanceState == null) {
            loadTask = new LoadTask(getActivity(), getId(), item);
            loadTask.execute();
        } else if (loadTask != null) {
            loadTask.activity = getActivity();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.please_wait));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consume every key, including back.
                return true;
            }
        });

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // No task was started in this process, for instance after the process restarted and the
        // dialog was restored, so nothing would ever dismiss it.
        if (loadTask == null) {
            dismiss();
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, Boolean> {

        private Activity activity;
        private int fragmentId;
        private BaseAction item;

        public LoadTask(Activity activity, int fragmentId, BaseAction item) {
            this.activity = activity;
            this.fragmentId = fragmentId;
            this.item = item;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return item.execute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Lookup by id reaches whichever dialog instance is attached now; if none is found,
            // the result is dropped.
            BackgroundTaskDialog dialog = (BackgroundTaskDialog) activity.getFragmentManager().findFragmentById(fragmentId);
            if (dialog != null) {
                dialog.dismissWithResult(item);
            }
        }
    }
}
