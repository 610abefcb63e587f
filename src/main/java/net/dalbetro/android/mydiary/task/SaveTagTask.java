/*
 * Creates a tag with the given name, bumps the tags version, saves the tag, and then broadcasts
 * and shows a toast.
 */
package net.dalbetro.android.mydiary.task;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.model.Tag;
import net.dalbetro.android.mydiary.prefs.Broadcasts;
import net.dalbetro.android.util.ToastUtils;

public class SaveTagTask extends SyncingTask {

    private String tagName;

    public SaveTagTask(BaseActivity activity, String tagName) {
        super(activity);
        this.tagName = tagName;
    }

    @Override
    protected boolean perform() {
        Tag tag = new Tag();
        tag.setName(tagName);
        database.setLocalTagsVersionDefault(getCurrentTime());
        // The return of saveTag is not checked.
        database.saveTag(tag);

        Broadcasts.sendTagsChanged(context);
        // Called directly rather than through showMessage, so disable() has no effect on it.
        ToastUtils.showShortToast(context, R.string.saved);

        // Always true, so a sync is always requested afterwards.
        return true;
    }

}
