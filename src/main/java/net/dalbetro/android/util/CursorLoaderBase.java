/*
 * Subclasses supply only loadInBackground; the base holds the current cursor and decides which
 * cursor to close at each loader state change. Reset closes the held cursor and forgets it, so a
 * later start loads afresh.
 */
package net.dalbetro.android.util;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

/**
 * A loader of one cursor: keeps the last result, delivers it again on start and closes a cursor
 * once it has been replaced or the loader is reset.
 */
public abstract class CursorLoaderBase extends AsyncTaskLoader<Cursor> {
    private Cursor cursor;

    public CursorLoaderBase(Context context) {
        super(context);
    }

    @Override
    public abstract Cursor loadInBackground();

    @Override
    public void deliverResult(Cursor data) {
        // After reset nobody will take the cursor, so it is closed at once.
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The old cursor is closed only after the new one went out, so a consumer never holds a
        // closed one; the same cursor delivered again stays open.
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // A cached cursor is shown at once, and a new load runs only when content changed while
        // stopped or nothing is cached.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        // A cancelled result is closed unless it is the cursor currently held.
        if (data != null && data != cursor && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
