/*
 * Updates a tag only when it differs from the stored one. It then bumps the tags version, writes
 * the update, and on success broadcasts and shows a toast.
 */
package net.dalbetro.android.mydiary.task;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.model.Tag;
import net.dalbetro.android.mydiary.prefs.Broadcasts;
import net.dalbetro.android.util.ToastUtils;

public class UpdateTagTask extends SyncingTask {

    private Tag tag;

    public UpdateTagTask(BaseActivity activity, Tag tag) {
        super(activity);
        this.tag = tag;
    }

    @Override
    protected boolean perform() {
        boolean tagUpdated = false;

        Tag originalTag = database.getTag(tag.getId());

        // A tag that is missing or unchanged is left alone and the task returns false, so nothing
        // is synced.
        if (originalTag != null && !originalTag.isSameAs(tag)) {
            // The tags version is bumped ahead of the write and is kept even if updateTag fails.
            database.setLocalTagsVersionDefault(getCurrentTime());
            tagUpdated = database.updateTag(tag);

            if (tagUpdated) {
                Broadcasts.sendTagsChanged(context);
                // This toast bypasses the enabled flag.
                ToastUtils.showShortToast(context, R.string.saved);
            }
        }

        return tagUpdated;
    }
}
