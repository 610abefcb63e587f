/*
 * Adds the sync-status listener calls to Robolectric's ContentResolver shadow. Registering returns
 * the callback itself as the handle, and removing a handle does nothing, so observers are kept
 * nowhere and never called.
 */
package net.dalbetro.android.mydiary;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Host part that Robolectric lacks: the device's sync-status listener registry
 * (ContentResolver.addStatusChangeListener / removeStatusChangeListener). The host runs no sync
 * adapter, so no status change is ever reported to the registered observers.
 */
@Implements(ContentResolver.class)
public class ShadowSyncContentResolver extends ShadowContentResolver {

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        // The callback doubles as the handle that callers later pass to
        // removeStatusChangeListener.
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
    }
}
