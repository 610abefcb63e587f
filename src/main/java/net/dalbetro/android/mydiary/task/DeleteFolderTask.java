/*
 * Deletes a folder after marking every entry in it as changed. Those entries get a new local
 * version and a folder-changed mark, the folders version is bumped, and then the folder row is
 * removed.
 */
package net.dalbetro.android.mydiary.task;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.prefs.Broadcasts;

public class DeleteFolderTask extends SyncingTask {

    private Folder folder;

    public DeleteFolderTask(BaseActivity activity, Folder folder) {
        super(activity);
        this.folder = folder;
    }

    @Override
    protected boolean perform() {
        // The ids are collected before deleteFolder runs, while the entries can still be found by
        // their folder.
        long[] entryIds = database.getEntryIdsByFolder(folder.getId());

        database.setLocalEntryVersions(entryIds, getCurrentTime());
        database.markFolderChanged(entryIds);
        database.setLocalFoldersVersion(getCurrentTime());
        database.deleteFolder(folder);

        Broadcasts.sendFoldersChanged(context);
        showMessage(R.string.deleted);

        // The result of deleteFolder is not checked, so this task always reports success and
        // always triggers a sync.
        return true;
    }
}
