/*
 * Duplicates the stored entries whose ids are given. Each copy gets fresh creation and update
 * timestamps and otherwise takes the original's folder, tags, title, content, starred and trashed
 * state. Each copy is saved as a new entry with its own local version stamp. A single broadcast
 * and one message follow if at least one copy was saved.
 */
package net.dalbetro.android.mydiary.task;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.prefs.Broadcasts;

public class CopyEntriesTask extends SyncingTask {

    private long[] entryIds;

    public CopyEntriesTask(BaseActivity activity, long[] entryIds) {
        super(activity);
        this.entryIds = entryIds;
    }

    @Override
    protected boolean perform() {
        boolean entriesCopied = false;

        for (long entryId : entryIds) {
            // Ids with no stored entry are skipped silently. An empty or all-missing array leaves
            // entriesCopied false, so there is no broadcast and no sync.
            Entry entry = database.getEntry(entryId);

            if (entry != null) {
                Entry copy = new Entry();

                copy.setDateCreated(System.currentTimeMillis());
                copy.setDateUpdated(System.currentTimeMillis());
                copy.setFolder(entry.getFolder());
                copy.setTags(entry.getTags());
                copy.setTitle(entry.getTitle());
                copy.setContent(entry.getContent());
                copy.setStarred(entry.isStarred());
                copy.setTrashed(entry.isTrashed());

                // The version is recorded under the copy's key before the save, so the new entry
                // already carries a local version when it is stored.
                database.setLocalEntryVersion(copy.getKey(), getCurrentTime());

                // A positive return counts as a successful save. Any one success is enough to
                // return true.
                if (database.saveEntry(copy) > 0) {
                    entriesCopied = true;
                }
            }
        }

        if (entriesCopied) {
            Broadcasts.sendEntriesChanged(context);
            showMessage(R.string.saved);
        }

        return entriesCopied;
    }
}
