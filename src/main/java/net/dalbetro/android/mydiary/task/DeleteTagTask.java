/*
 * Deletes a tag after marking every entry that carries it as changed. Those entries get a new
 * local version and a tags-changed mark, and the tags version is bumped before the tag is removed.
 */
package net.dalbetro.android.mydiary.task;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.model.Tag;
import net.dalbetro.android.mydiary.prefs.Broadcasts;

public class DeleteTagTask extends SyncingTask {

    private Tag tag;

    public DeleteTagTask(BaseActivity activity, Tag tag) {
        super(activity);
        this.tag = tag;
    }

    @Override
    protected boolean perform() {
        // The ids are looked up first, while the entries still reference the tag.
        long[] entryIds = database.getEntryIdsByTag(tag.getId());

        database.setLocalEntryVersions(entryIds, getCurrentTime());
        database.markTagsChanged(entryIds);
        database.setLocalTagsVersionDefault(getCurrentTime());
        database.deleteTag(tag);

        Broadcasts.sendTagsChanged(context);
        showMessage(R.string.deleted);

        // The result of deleteTag is not checked, so the task always succeeds and a sync is always
        // requested.
        return true;
    }
}
