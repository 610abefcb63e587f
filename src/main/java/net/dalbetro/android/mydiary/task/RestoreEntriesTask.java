package net.dalbetro.android.mydiary.task;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;

public class RestoreEntriesTask extends SyncingTask {

    private long[] entryIds;
    private boolean restore;

    public RestoreEntriesTask(BaseActivity activity, long[] entryIds, boolean restore) {
        super(activity);
        this.entryIds = entryIds;
        this.restore = restore;
    }

    @Override
    protected boolean perform() {
        // The work is delegated to the navigator with the restore flag passed through. No
        // broadcast is sent here, only the message on success.
        boolean entriesRestored = app.getBackupManager().deleteRecords(entryIds, restore);

        if (entriesRestored) {
            showMessage(R.string.restored);
        }

        return entriesRestored;
    }
}
