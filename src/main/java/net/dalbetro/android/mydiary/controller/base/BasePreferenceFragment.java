/*
 * Base preference fragment that, once attached, holds the app and its shared repository and
 * applies the app's language to the activity.
 */
package net.dalbetro.android.mydiary.controller.base;

import android.app.Activity;
import android.preference.PreferenceFragment;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.controller.BaseActivity;
import net.dalbetro.android.mydiary.database.DiaryRepository;

public class BasePreferenceFragment extends PreferenceFragment {

    protected MyDiaryApp app;
    protected DiaryRepository repository;

    /**
     * True while the hosting BaseActivity reports being paused.
     */
    protected boolean isHostPaused() {
        Activity activity = getActivity();
        return activity instanceof BaseActivity && ((BaseActivity) activity).isPaused();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (MyDiaryApp) activity.getApplication();
        // Applied on every attach, before the repository is fetched; unlike the dialogs, this uses
        // getDataStore() without passing the activity.
        app.applyLanguage(activity);
        repository = app.getDataStore();
    }
}
