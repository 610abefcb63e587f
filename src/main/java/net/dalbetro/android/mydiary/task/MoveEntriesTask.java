/*
 * Moves the given entries into the folder with the given id. Each entry that exists and is not
 * already in that folder gets the new folder, a fresh local version and an update. One broadcast
 * for the entry list is sent if any update succeeded. A per-field broadcast is added when exactly
 * one id was passed.
 */
package net.dalbetro.android.mydiary.task;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.prefs.Broadcasts;
import net.dalbetro.android.util.ObjectUtils;

public class MoveEntriesTask extends SyncingTask {

    private long[] entryIds;
    private long folderId;

    public MoveEntriesTask(BaseActivity activity, long entryId, long folderId) {
        super(activity);
        this.entryIds = new long[] { entryId };
        this.folderId = folderId;
    }

    public MoveEntriesTask(BaseActivity activity, long[] entryIds, long folderId) {
        super(activity);
        this.entryIds = entryIds;
        this.folderId = folderId;
    }

    @Override
    protected boolean perform() {
        boolean entriesMoved = false;
        // The folder is loaded once and shared by all the moved entries.
        Folder folder = database.getFolder(folderId);

        for (int i = 0; i < entryIds.length; i++) {
            Entry entry = database.getEntry(entryIds[i]);

            // Entries that are missing or already in the target folder are skipped. If none
            // changes, the task returns false and no sync is scheduled.
            if (entry != null && !ObjectUtils.isEqual(entry.getFolder(), folder)) {
                entry.setFolder(folder);

                database.setLocalEntryVersion(entry.getKey(), getCurrentTime());

                if (database.updateEntry(entry)) {
                    entriesMoved = true;
                }
            }
        }

        if (entriesMoved) {
            Broadcasts.sendEntriesChanged(context);

            // This is based on the number of ids passed, not the number actually moved. With ids
            // {7}, entry 7 gets a Folder field broadcast, while an array of two ids gets none.
            if (entryIds.length == 1) {
                Broadcasts.sendEntryFieldChanged(context, entryIds[0], DiaryConstants.EntryFilter.Folder);
            }

            showMessage(R.string.saved);
        }

        return entriesMoved;
    }
}
