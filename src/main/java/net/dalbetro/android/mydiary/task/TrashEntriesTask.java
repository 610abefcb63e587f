/*
 * Moves the given entries to the trash or takes them back out of it. All ids get one shared
 * version stamp before the trashed flag is set, and on success the list is broadcast with a toast
 * that matches the direction.
 */
package net.dalbetro.android.mydiary.task;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.prefs.Broadcasts;
import net.dalbetro.android.util.ToastUtils;

public class TrashEntriesTask extends SyncingTask {

    private long[] entryIds;
    /**
     * true puts the entries in the trash and false restores them. The value is passed straight to
     * setTrashed.
     */
    private boolean delete;

    public TrashEntriesTask(BaseActivity activity, long entryId, boolean delete) {
        super(activity);
        this.entryIds = new long[] { entryId };
        this.delete = delete;
    }

    public TrashEntriesTask(BaseActivity activity, long[] entryIds, boolean delete) {
        super(activity);
        this.entryIds = entryIds;
        this.delete = delete;
    }

    @Override
    protected boolean perform() {
        // Stamping happens for every id before the update and does not depend on its outcome.
        database.setLocalEntryVersions(entryIds, getCurrentTime());

        boolean entriesTrashed = database.setTrashed(entryIds, delete);

        if (entriesTrashed) {
            Broadcasts.sendEntriesChanged(context);
            if (delete) {
                // These toasts go through ToastUtils directly, so disable() does not suppress
                // them.
                ToastUtils.showShortToast(context, R.string.deleted);
            } else {
                ToastUtils.showShortToast(context, R.string.restored);
            }
        }

        return entriesTrashed;
    }
}
