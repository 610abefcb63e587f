/*
 * Presents a folder cursor in a chosen sort order without copying its rows. buildPositions walks
 * the cursor once and builds a sort key per row, by name or by entry count according to
 * AppSettings. It stores each key in a ValueMap against the row's cursor position and id. The
 * positions list then takes the cursor positions in the order ValueMap.values() yields them, and
 * getItem maps a display index to a cursor position. The same walk computes remainingEntries, the
 * total entry count minus the counts of all listed folders.
 */
package net.dalbetro.android.mydiary.controller.folderlist;

import java.util.ArrayList;
import java.util.List;

import net.dalbetro.android.mydiary.controller.base.CursorResultHandler;
import net.dalbetro.android.mydiary.model.FolderCursor;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.prefs.FolderNames;
import net.dalbetro.android.util.CompareUtils;

public class FolderCursorWrapper extends CursorResultHandler<FolderCursor> {
    /**
     * Maps display index to cursor position. It is empty until buildPositions runs, so getItem
     * must not be called before then.
     */
    private List<Integer> positions;
    private FolderCursor folders;
    private int totalEntries;
    private int remainingEntries;

    public FolderCursorWrapper(FolderCursor folders, int totalEntries) {
        this.positions = new ArrayList<>(folders.getCount());
        this.folders = folders;
        this.totalEntries = totalEntries;
    }

    private void addPositions(ValueMap valueMap) {
        for(PositionAndId positionAndId : valueMap.values()) {
            positions.add(positionAndId.getPosition());
        }
    }

    private int getPosition(int physicalPosition) {
        return positions.get(physicalPosition);
    }

    /**
     * Reads the current cursor row, so the cursor must already be positioned. It returns null for
     * a sort setting that matches neither case.
     */
    private Object createSortKey() {
        Object sortKey = null;

        switch (AppSettings.getFolderSortBy()) {
            case Name:
                sortKey = new NameSortKey(folders);
                break;

            case EntryCount:
                sortKey = new EntryCountSortKey(folders);
                break;
        }

        return sortKey;
    }

    /**
     * Example: totalEntries 10 and two folders with counts 3 and 4 leave remainingEntries at 10 -
     * 3 - 4 = 3.
     */
    private ValueMap buildSortKeys() {
        remainingEntries = totalEntries;

        ValueMap valueMap = new ValueMap();
        if(folders.moveToFirst()) {
            do {
                remainingEntries -= folders.getEntryCount();
                valueMap.put(createSortKey(), new PositionAndId(folders.getPosition(), folders.getId()));
            }
            while(folders.moveToNext());
        }

        return valueMap;
    }

    public int getRemainingEntries() {
        return remainingEntries;
    }

    public void buildPositions() {
        addPositions(buildSortKeys());
    }

    protected void handleResult(Callback callback) {
        throw new AbstractMethodError();
    }

    public int getCount() {
        return folders != null ? folders.getCount() : 0;
    }

    /**
     * Moves the one shared cursor and returns it, so every call returns the same object at a new
     * position.
     */
    public FolderCursor getItem(int position) {
        folders.moveToPosition(getPosition(position));
        return folders;
    }

    public void close() {
        folders.close();
    }

    private static class SortKey {
        private long id;
        private String name;

        public SortKey(FolderCursor folderCursor) {
            this.id = folderCursor.getId();
            this.name = FolderNames.nameOfCategory(folderCursor);
        }

        /**
         * Compares names case-insensitively, then ids, so two distinct folders never compare
         * equal. For example, "work" with id 5 and "Work" with id 2 tie on name, and id 2 sorts
         * first.
         */
        public int compareKey(SortKey otherFolder) {
            int result = name.compareToIgnoreCase(otherFolder.name);
            if (result == 0) {
                result = CompareUtils.compare(id, otherFolder.id);
            }

            return result;
        }
    }

    private static class EntryCountSortKey extends SortKey implements Comparable<EntryCountSortKey> {
        private int entryCount;

        public EntryCountSortKey(FolderCursor folderCursor) {
            super(folderCursor);
            this.entryCount = folderCursor.getEntryCount();
        }

        @Override
        public int compareTo(EntryCountSortKey otherFolder) {
            // The comparison is negated so larger counts come first: a folder with 7 entries sorts
            // before one with 3. Equal counts fall back to name and then id.
            int result = -CompareUtils.compare(entryCount, otherFolder.entryCount);

            if (result == 0) {
                result = compareKey(otherFolder);
            }

            return result;
        }
    }

    protected static class NameSortKey extends SortKey implements Comparable<NameSortKey> {

        public NameSortKey(FolderCursor folderCursor) {
            super(folderCursor);
        }

        @Override
        public int compareTo(NameSortKey otherFolder) {
            return compareKey(otherFolder);
        }
    }
}
