/*
 * Removes the given entries from the repository. Before the delete, all of their local versions
 * are stamped with one shared value so the removal is picked up as a change. A broadcast and a
 * message follow only when the repository reports a deletion.
 */
package net.dalbetro.android.mydiary.task;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.prefs.Broadcasts;

public final class DeleteEntriesTask extends SyncingTask {

    private long[] entryIds;

    public DeleteEntriesTask(BaseActivity activity, long entryId) {
        super(activity);
        this.entryIds = new long[] { entryId };
    }

    public DeleteEntriesTask(BaseActivity activity, long[] entryIds) {
        super(activity);
        this.entryIds = entryIds;
    }

    @Override
    protected boolean perform() {
        // The stamp is applied before the delete is attempted, so it is recorded even if
        // deleteEntries then returns false.
        database.setLocalEntryVersions(entryIds, getCurrentTime());

        boolean deleted = database.deleteEntries(entryIds);

        if (deleted) {
            Broadcasts.sendEntriesChanged(context);
            showMessage(R.string.deleted);
        }

        return deleted;
    }
}
