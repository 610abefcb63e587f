/*
 * Loads folder rows off the main thread and builds their index alongside. loadInBackground queries
 * the data store without entry counts and indexes the cursor into a FolderCursorList kept for
 * getCursorList. It then returns the raw cursor to the loader framework.
 */
package net.dalbetro.android.mydiary.controller.entryfolder;

import android.database.Cursor;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.database.EntryCountMode;
import net.dalbetro.android.mydiary.model.FolderCursor;
import net.dalbetro.android.util.CursorLoaderBase;

public class FolderCursorLoader extends CursorLoaderBase {
    private MyDiaryApp app;
    private FolderCursorList cursorList;

    public FolderCursorLoader(MyDiaryApp app) {
        super(app.getApplicationContext());
        this.app = app;
    }

    /**
     * Null until the first load finishes; each later load replaces it.
     */
    public FolderCursorList getCursorList() {
        return cursorList;
    }


    @Override
    public Cursor loadInBackground() {
        FolderCursor cursor = app.getDataStore().getFolderCursor(EntryCountMode.None);
        FolderCursorList cursorList = new FolderCursorList(cursor);
        cursorList.loadIndex();
        // Published only after loadIndex has filled the positions.
        this.cursorList = cursorList;
        return cursor;
    }
}
