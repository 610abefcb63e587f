/*
 * Sets or clears the starred flag on the given entries. All the ids get one shared local version
 * stamp first, and then the repository updates the flag for all of them. On success a list
 * broadcast is sent, and a per-field broadcast is added when exactly one id was passed.
 */
package net.dalbetro.android.mydiary.task;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.prefs.Broadcasts;

public class StarEntriesTask extends SyncingTask {

    private long[] entryIds;
    private boolean starred;

    public StarEntriesTask(BaseActivity activity, long entryId, boolean starred) {
        super(activity);
        this.entryIds = new long[] { entryId };
        this.starred = starred;
    }

    public StarEntriesTask(BaseActivity activity, long[] entryIds, boolean starred) {
        super(activity);
        this.entryIds = entryIds;
        this.starred = starred;
    }

    @Override
    protected boolean perform() {
        // Versions are stamped for every id before the update, whether or not that entry's flag
        // actually changes.
        database.setLocalEntryVersions(entryIds, getCurrentTime());

        boolean entriesChanged = database.setStarred(entryIds, starred);

        if (entriesChanged) {
            Broadcasts.sendEntriesChanged(context);

            // With ids {5} and starred true, entry 5 also gets an IsStarred field broadcast.
            // Several ids get only the list broadcast.
            if (entryIds.length == 1) {
                Broadcasts.sendEntryFieldChanged(context, entryIds[0], DiaryConstants.EntryFilter.IsStarred);
            }

            showMessage(R.string.saved);
        }

        return entriesChanged;
    }
}
