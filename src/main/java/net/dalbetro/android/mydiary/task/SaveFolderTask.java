/*
 * Creates a folder with the given name, bumps the folders version, saves the folder, then
 * broadcasts the change and shows a toast.
 */
package net.dalbetro.android.mydiary.task;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.prefs.Broadcasts;
import net.dalbetro.android.util.ToastUtils;

public class SaveFolderTask extends SyncingTask {

    private String folderName;

    public SaveFolderTask(BaseActivity activity, String folderName) {
        super(activity);
        this.folderName = folderName;
    }

    @Override
    protected boolean perform() {
        Folder folder = new Folder();
        folder.setName(folderName);
        // The version is bumped before the save, so it changes even if saving fails.
        database.setLocalFoldersVersion(getCurrentTime());
        database.saveFolder(folder);

        Broadcasts.sendFoldersChanged(context);
        // This toast bypasses showMessage, so disable() does not silence it.
        ToastUtils.showShortToast(context, R.string.saved);

        // The saveFolder result is ignored, so this always reports success.
        return true;
    }
}
