/*
 * Loads the folder list off the main thread. It queries a folder cursor with entry counts and the
 * total entry count, wraps them in a FolderCursorWrapper and sorts it, then keeps the wrapper in
 * data. The raw cursor goes back to the loader framework, and the activity fetches the wrapper
 * through getData in onLoadFinished.
 */
package net.dalbetro.android.mydiary.controller.folderlist;

import android.app.Activity;
import android.database.Cursor;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.database.DiarySection;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.database.EntryCountMode;
import net.dalbetro.android.mydiary.model.FolderCursor;
import net.dalbetro.android.util.CursorLoaderBase;

public class FolderLoader extends CursorLoaderBase {
    private Activity activity;
    private FolderCursorWrapper data;
    private MyDiaryApp app;

    public FolderLoader(Activity activity) {
        super(activity);
        this.activity = activity;
        this.app = (MyDiaryApp)activity.getApplication();
    }

    /**
     * Null until the first load has run.
     */
    public FolderCursorWrapper getData() {
        return data;
    }

    @Override
    public Cursor loadInBackground() {
        DiaryRepository dataStore = app.getDataStoreFor(activity);
        FolderCursor cursor = dataStore.getFolderCursor(EntryCountMode.WithEntryCount);
        int totalEntryCount = dataStore.countEntries(DiarySection.Entries);

        FolderCursorWrapper wrapper = new FolderCursorWrapper(cursor, totalEntryCount);
        // Sorting runs here on the background thread, so the UI thread only reads the positions
        // already built.
        wrapper.buildPositions();
        data = wrapper;

        return cursor;
    }
}
