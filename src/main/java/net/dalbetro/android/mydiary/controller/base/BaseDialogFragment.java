/*
 * Base for the app's dialogs that remembers which input view had focus. The focused view's id is
 * saved on pause and in the instance state, and that view is focused again on resume. When nothing
 * was saved, the view named by getFocusViewId is used. Subclasses opt in by overriding
 * getFocusViewId, since saveFocus records nothing while it returns View.NO_ID.
 */
package net.dalbetro.android.mydiary.controller.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.controller.BaseActivity;
import net.dalbetro.android.mydiary.database.DiaryRepository;

/**
 * On attach, wires up the app and repository and has a BaseActivity re-apply a fixed locale. Keeps
 * the focused view across pause and recreation, and closes restored dialogs whose target dialog is
 * gone.
 */
public class BaseDialogFragment extends DialogFragment {

    protected MyDiaryApp app;
    protected DiaryRepository repository;

    private int focusedViewId = View.NO_ID;

    /**
     * Runs only on restore: a dialog launched from another dialog closes when that parent dialog
     * did not come back.
     */
    private void dismissIfTargetGone() {
        Fragment target = getTargetFragment();
        if (target instanceof DialogFragment && !target.isAdded()) {
            dismiss();
        }
    }

    private void restoreFocus() {
        // Example: a subclass returns an edit field's id, so the first resume focuses that field.
        // If the user moved to a second field before a pause, that field's id was saved and it is
        // focused instead.
        int focusedViewId = this.focusedViewId == View.NO_ID ? getFocusViewId() : this.focusedViewId;
        if (focusedViewId != View.NO_ID && isAdded()) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                View view = dialog.findViewById(focusedViewId);
                if (view != null && !view.isFocused()) {
                    view.requestFocus();
                }
            }
        }
    }

    private void saveFocus() {
        if (getFocusViewId() != View.NO_ID && isAdded()) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                View view = dialog.getCurrentFocus();
                if (view != null) {
                    focusedViewId = view.getId();
                } else {
                    // With no focused view the saved id is cleared, so the next resume falls back
                    // to getFocusViewId.
                    focusedViewId = View.NO_ID;
                }
            }
        }
    }

    /**
     * True while the hosting BaseActivity reports being paused; callers skip user actions
     * then.
     */
    protected boolean isHostPaused() {
        Activity activity = getActivity();
        return activity instanceof BaseActivity && ((BaseActivity) activity).isPaused();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (MyDiaryApp) activity.getApplication();
        repository = app.getDataStoreFor(activity);

        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).reapplyFixedLanguage();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            focusedViewId = savedInstanceState.getInt("focusedViewId", View.NO_ID);
            dismissIfTargetGone();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreFocus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("focusedViewId", focusedViewId);
    }

    /**
     * Override with a view id to enable focus tracking; the default View.NO_ID turns it off.
     */
    protected int getFocusViewId() {
        return View.NO_ID;
    }
}
