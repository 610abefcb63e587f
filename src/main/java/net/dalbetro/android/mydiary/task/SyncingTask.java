/*
 * Common base for tasks that change diary data and then need syncing. Subclasses put their change
 * in perform() and call it only through execute(). execute first sends a sync-restart broadcast,
 * runs perform, and on success records an auto-sync request and schedules one if none is running.
 * getCurrentTime supplies the version stamps that subclasses write before changing data.
 */
package net.dalbetro.android.mydiary.task;

import android.content.Context;

import net.dalbetro.android.mydiary.prefs.Broadcasts;
import net.dalbetro.android.mydiary.sync.SyncAccount;
import net.dalbetro.android.mydiary.sync.SyncPrefs;
import net.dalbetro.android.mydiary.sync.SyncScheduler;
import net.dalbetro.android.util.IdUtils;

public abstract class SyncingTask extends BaseAction {

    public SyncingTask(Context context) {
        super(context);
    }

    protected static long getCurrentTime() {
        // Stamps come from IdUtils.generateUniqueId rather than from the system clock.
        return IdUtils.generateUniqueId();
    }

    protected abstract boolean perform();

    @Override
    public boolean execute() {
        // The broadcast is sent before perform runs, including when perform then fails.
        Broadcasts.sendSyncRestartRequired(context);

        boolean success = perform();

        if (success) {
            syncChanges();
        }

        return success;
    }

    protected void syncChanges() {
        SyncPrefs.setAutoSyncRequested(true);

        // The auto-sync request is recorded unconditionally. A new auto sync is scheduled only when
        // none is already active.
        if (!SyncAccount.isSyncActive()) {
            // The subclass type is passed so the scheduler knows which task triggered the auto
            // sync.
            SyncScheduler.autoSync(context, true, getClass());
        }
    }
}
