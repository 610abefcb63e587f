/*
 * Loads the entry, starred and trash counts for the navigation drawer on a background thread and
 * caches the result between starts. The cache is returned at once on a restart, and a fresh query
 * runs only when no result is cached or a content change was flagged.
 */
package net.dalbetro.android.mydiary.controller.navigation;

import android.app.Activity;
import android.content.AsyncTaskLoader;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.database.DiarySection;
import net.dalbetro.android.mydiary.database.DiaryRepository;

public class CountsLoader extends AsyncTaskLoader<NavigationCounts> {

    private Activity activity;
    private MyDiaryApp app;
    private NavigationCounts counts;

    public CountsLoader(Activity activity) {
        super(activity);
        this.activity = activity;
        app = (MyDiaryApp) activity.getApplication();
    }

    @Override
    public void deliverResult(NavigationCounts data) {
        // The result is cached even while the loader is stopped, so the next onStartLoading can
        // hand it over without a query.
        counts = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        counts = null;
    }

    @Override
    protected void onStartLoading() {
        if (counts != null) {
            deliverResult(counts);
        }
        // A cached result is delivered first. A reload still follows if onContentChanged was
        // called, so the list shows old counts until new ones arrive.
        if (takeContentChanged() || counts == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public NavigationCounts loadInBackground() {
        DiaryRepository dataStore = app.getDataStoreFor(activity);
        // The field is also written here on the worker thread. Each count is one countEntries call
        // on the data store for that section.
        counts = new NavigationCounts();
        counts.setEntryCount(dataStore.countEntries(DiarySection.Entries));
        counts.setStarredCount(dataStore.countEntries(DiarySection.Starred));
        counts.setTrashCount(dataStore.countEntries(DiarySection.Trash));
        return counts;
    }
}
