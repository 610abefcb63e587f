/*
 * Wraps a FolderCursor and maps list indexes to cursor positions in the order given by an index of
 * name-and-id keys. loadIndex walks the cursor once and stores each row's position and id under a
 * FolderSortKey. It then copies the positions in the order ValueMap yields its values. getEntry
 * moves the shared cursor to the mapped row and returns it, so loadIndex must run before getEntry.
 */
package net.dalbetro.android.mydiary.controller.entryfolder;

import android.database.CursorWrapper;

import java.util.ArrayList;
import java.util.List;

import net.dalbetro.android.mydiary.controller.base.CursorResultHandler;
import net.dalbetro.android.mydiary.model.FolderCursor;
import net.dalbetro.android.mydiary.prefs.FolderNames;
import net.dalbetro.android.util.CompareUtils;

public class FolderCursorList extends CursorResultHandler<FolderCursor> {
    private FolderCursor cursor;
    // Cursor positions in sorted order
    private List<Integer> positions;


    public FolderCursorList(FolderCursor cursor) {
        // Capacity is sized to the row count, since each cursor row adds exactly one position.
        positions = new ArrayList<>(cursor.getCount());
        this.cursor = cursor;
    }

    @Override
    protected void handleResult(Callback callback) {
        throw new AbstractMethodError();
    }


    private void addPositions(ValueMap index) {
        for (PositionAndId positionAndId : index.values()) {
            positions.add(positionAndId.getPosition());
        }
    }

    private int getPosition(int index) {
        return positions.get(index);
    }


    private ValueMap buildIndex() {
        ValueMap index = new ValueMap();
        // An empty cursor leaves the index, and therefore the positions, empty.
        if (cursor.moveToFirst()) {
            do {
                index.put(new FolderSortKey(cursor), new PositionAndId(cursor.getPosition(), cursor.getId()));
            } while (cursor.moveToNext());
        }
        return index;
    }

    public void loadIndex() {
        ValueMap index = buildIndex();
        addPositions(index);
    }

    public int getCount() {
        CursorWrapper cursorWrapper = cursor;
        // A null cursor gives a count of 0.
        return (cursorWrapper != null) ? cursorWrapper.getCount() : 0;
    }


    /**
     * Returns the shared cursor itself, moved to the mapped row, so each call changes what earlier
     * returned references read.
     */
    public FolderCursor getEntry(int position) {
        cursor.moveToPosition(getPosition(position));
        return cursor;
    }
    
    public void close() {
        cursor.close();
    }


    private static class FolderSortKey implements Comparable<FolderSortKey> {
        private long folderId;
        private String sortName;

        public FolderSortKey(FolderCursor folder) {
            folderId = folder.getId();
            sortName = FolderNames.nameOfCategory(folder);
        }


        @Override
        public int compareTo(FolderSortKey other) {
            // Names are compared ignoring case first and ties fall back to folder id, so "apple"
            // and "Apple" are ordered by id and folders with equal names still get distinct keys.
            int result = sortName.compareToIgnoreCase(other.sortName);
            if (result == 0) {
               result = CompareUtils.compare(folderId, other.folderId);
            }
            return result;
        }
    }
}
