package net.dalbetro.android.mydiary.task;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;

public class RestoreEntriesTask extends SyncingTask {

    private long[] entryIds;
    private boolean asNewEntries;

    public RestoreEntriesTask(BaseActivity activity, long[] entryIds, boolean asNewEntries) {
        super(activity);
        this.entryIds = entryIds;
        this.asNewEntries = asNewEntries;
    }

    @Override
    protected boolean perform() {
        // The work is delegated to the backup manager with the asNewEntries flag passed through.
        // No broadcast is sent here, only the message on success.
        boolean entriesRestored = app.getBackupManager().restoreEntries(entryIds, asNewEntries);

        if (entriesRestored) {
            showMessage(R.string.restored);
        }

        return entriesRestored;
    }
}
