/*
 * Base class for user-triggered actions. Each subclass implements execute(), and the constructor
 * resolves the application object and a diary repository from the given context, so subclasses can
 * use app and database directly. Activities that extend BaseActivity get a repository bound to
 * that activity; any other context gets the application-wide one. showMessage sends toasts to the
 * UI thread and stays silent once disable() has been called.
 */
package net.dalbetro.android.mydiary.task;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.util.ToastUtils;

public abstract class BaseAction {

    protected Context context;
    protected MyDiaryApp app;
    protected DiaryRepository database;
    protected boolean enabled = true;

    public BaseAction(Context context) {
        this.context = context;
        // When this check passes, getActivity() below cannot return null.
        if (context instanceof BaseActivity) {
            app = (MyDiaryApp)getActivity().getApplication();
            database = app.getDataStoreFor((Activity)getActivity());
        } else {
            app = (MyDiaryApp)this.context.getApplicationContext();
            database = app.getDataStore();
        }
    }

    public abstract boolean execute();

    protected void showMessage(final int messageId) {
        if (enabled) {
            // On the main thread the toast is posted to the current looper instead of being shown
            // inline. Off the main thread it needs an activity to reach the UI thread, so with a
            // plain context nothing is shown.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showShortToast(context, messageId);
                    }
                });
            } else if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showShortToast(context, messageId);
                    }
                });
            }
        }
    }

    protected BaseActivity getActivity() {
        return (context instanceof BaseActivity ? (BaseActivity)context : null);
    }

    /**
     * This only mutes showMessage. Subclasses that call ToastUtils directly still show their
     * toasts.
     */
    public void disable() {
        enabled = false;
    }
}
