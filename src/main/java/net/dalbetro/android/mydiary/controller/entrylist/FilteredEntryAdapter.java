/*
 * Restricts an EntryIndexer to the cursor rows for which isFilteredOut() is false and exposes them
 * as a list ordered as the ValueMap's values(). prepare() must run first: it walks the cursor
 * once, then copies each kept row's cursor position into visiblePositions and its id into the
 * inherited entryIds. getEntry and handleResult read those lists afterwards.
 */
package net.dalbetro.android.mydiary.controller.entrylist;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import net.dalbetro.android.mydiary.controller.base.CursorResultHandler;
import net.dalbetro.android.mydiary.model.EntryCursor;

public class FilteredEntryAdapter extends EntryIndexer {

    /**
     * Index i holds the cursor row of the i-th visible entry. The list is sized up front for the
     * case where no row is filtered out.
     */
    private List<Integer> visiblePositions;

    public FilteredEntryAdapter(Activity activity, EntryCursor entryCursor) {
        super(activity, entryCursor);
        visiblePositions = new ArrayList<>(entryCursor.getCount());
    }
    private void loadEntries(CursorResultHandler.ValueMap sortItem) {
        // Appends without clearing, so positions and ids stay paired index by index in the map's
        // value order.
        for (CursorResultHandler.PositionAndId entry: sortItem.values()) {
            visiblePositions.add(entry.getPosition());
            entryIds.add(entry.getId());
        }
    }

    /**
     * Only rows where isFilteredOut() returns false are indexed into the map.
     */
    private CursorResultHandler.ValueMap createSortItem() {
        CursorResultHandler.ValueMap sortedMap = new CursorResultHandler.ValueMap();
        if (entryCursor.moveToFirst()) {
            do {
                boolean filteredOut = isFilteredOut();
                if (!filteredOut) {
                    indexEntry(sortedMap);
                }
            } while (entryCursor.moveToNext());
        }
        return sortedMap;
    }

    @Override
    protected void handleResult(CursorResultHandler.Callback<EntryCursor> callback) {
        // Rows reach the callback in visible order. A position the cursor cannot move to is
        // skipped rather than failing.
        for (int index: visiblePositions) {
            if (entryCursor.moveToPosition(index)) {
                callback.accept(entryCursor);
            }
        }
    }

    @Override
    public void prepare() {
        super.prepare();
        CursorResultHandler.ValueMap sortedMap = createSortItem();
        loadEntries(sortedMap);
    }

    public void reset() {
        entryCursor.close();
    }

    /**
     * Moves the shared cursor and returns it, so the result is valid only until the next move. A
     * position past the visible count throws from List.get.
     */
    public EntryCursor getEntry(int position) {
        entryCursor.moveToPosition(toCursorPosition(position));
        return entryCursor;
    }

    private int toCursorPosition(int position) {
        return visiblePositions.get(position);
    }
}
