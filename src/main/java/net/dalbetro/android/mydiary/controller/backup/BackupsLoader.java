/*
 * Loads the list of backups off the main thread and keeps the last list, so a restarted loader can
 * hand it back at once without listing storage again.
 */
package net.dalbetro.android.mydiary.controller.backup;

import android.content.AsyncTaskLoader;

import net.dalbetro.android.mydiary.MyDiaryApp;

public class BackupsLoader extends AsyncTaskLoader<BackupList> {
    private MyDiaryApp app;
    private BackupList result;

    public BackupsLoader(MyDiaryApp app) {
        super(app.getApplicationContext());
        this.app = app;
    }

    @Override
    public void deliverResult(BackupList data) {
        result = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        result = null;
    }

    @Override
    protected void onStartLoading() {
        // A cached list is delivered first, and a fresh load runs only when content was reported
        // changed or nothing is cached yet.
        if (result != null) {
            deliverResult(result);
        }

        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public BackupList loadInBackground() {
        // Wraps the BackupManager listing in a BackupList and calls sortByDateDescending on it
        // before returning.
        result = new BackupList(app.getBackupManager().listBackups());
        result.sortByDateDescending();
        return result;
    }
}
