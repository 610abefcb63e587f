/*
 * Saves a renamed or otherwise edited folder only if it differs from the stored copy. In that case
 * the folders version is bumped, the stored folder is updated, and a broadcast and toast follow on
 * success.
 */
package net.dalbetro.android.mydiary.task;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.prefs.Broadcasts;
import net.dalbetro.android.util.ToastUtils;

public class UpdateFolderTask extends SyncingTask {

    private Folder folder;

    public UpdateFolderTask(BaseActivity activity, Folder folder) {
        super(activity);
        this.folder = folder;
    }

    @Override
    protected boolean perform() {
        boolean folderUpdated = false;

        Folder originalFolder = database.getFolder(folder.getId());

        // A folder that is not stored or is unchanged is skipped, returning false without a
        // version bump.
        if (originalFolder != null && !originalFolder.isSameAs(folder)) {
            // The version is bumped before the update, so it stays bumped even if updateFolder
            // returns false.
            database.setLocalFoldersVersion(getCurrentTime());
            folderUpdated = database.updateFolder(folder);

            if (folderUpdated) {
                Broadcasts.sendFoldersChanged(context);
                // Shown directly, not through showMessage, so disable() does not mute it.
                ToastUtils.showShortToast(context, R.string.saved);
            }
        }

        return folderUpdated;
    }
}
