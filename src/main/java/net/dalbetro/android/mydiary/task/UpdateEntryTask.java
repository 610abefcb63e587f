/*
 * Saves an edited entry only when it differs from the stored one. It loads the stored version by
 * id, compares the two, and if they differ stamps a new local version and updates the stored
 * entry. On success it sends both the list broadcast and the broadcast for this one entry.
 */
package net.dalbetro.android.mydiary.task;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.prefs.Broadcasts;

public class UpdateEntryTask extends SyncingTask {

    private Entry entry;

    public UpdateEntryTask(BaseActivity activity, Entry entry) {
        super(activity);
        this.entry = entry;
    }

    @Override
    protected boolean perform() {
        boolean entryUpdated = false;

        Entry originalEntry = database.getEntry(entry.getId());

        // A missing stored entry or an unchanged one leaves entryUpdated false, so no version is
        // stamped, no broadcast is sent and no sync is scheduled.
        if (originalEntry != null && !originalEntry.isSameAs(entry)) {
            database.setLocalEntryVersion(entry.getKey(), getCurrentTime());
            entryUpdated = database.updateEntry(entry);

            if (entryUpdated) {
                Broadcasts.sendEntriesChanged(context);
                // This is sent in addition to the list broadcast so that listeners for this single
                // entry also refresh.
                Broadcasts.sendEntryChanged(context, entry.getId());
                showMessage(R.string.saved);
            }
        }

        return entryUpdated;
    }
}
