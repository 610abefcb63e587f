/*
 * Gives fragments the shared app object and repository, both set in onAttach, and lets them ask
 * whether their host is paused. Both host checks act only when the host is a BaseActivity: any
 * other host counts as not paused and gets no language re-apply. Subclasses may use app and
 * repository only after attach.
 */
package net.dalbetro.android.mydiary.controller.base;

import android.app.Activity;
import android.app.Fragment;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.controller.BaseActivity;
import net.dalbetro.android.mydiary.database.DiaryRepository;

/**
 * On attach, wires up the app and repository and asks a BaseActivity host to re-apply the language,
 * as BaseDialogFragment does for dialogs.
 */
public class BaseFragment extends Fragment {

    protected MyDiaryApp app;
    protected DiaryRepository repository;

    /**
     * True while the hosting BaseActivity reports being paused; callers skip user actions then.
     */
    protected boolean isPaused() {
        Activity activity = getActivity();
        return activity instanceof BaseActivity && ((BaseActivity) activity).isPaused();
    }

    /**
     * Same as isPaused for now; subclasses can override it to block actions in more cases.
     */
    protected boolean isActionBlocked() {
        return isPaused();
    }

    /**
     * Re-applies the language before a view is inflated.
     */
    protected void prepareViewCreation() {
        Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).reapplyFixedLanguage();
        }
    }

    protected ActionBar getSupportActionBar() {
        // Casts the host, so a host that is not an AppCompatActivity throws ClassCastException.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (MyDiaryApp) activity.getApplication();
        // The repository is requested for this activity, so it is fetched again on every attach.
        repository = app.getDataStoreFor(activity);

        prepareViewCreation();
    }
}
