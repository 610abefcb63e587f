/*
 * Sends the app's change notifications through LocalBroadcastManager, so they reach only receivers
 * inside this process. Every sender builds an Intent whose action is PREFIX plus a fixed name and
 * passes it to the one send method. A few senders attach extras under keys the receivers read
 * back: EntryId, EntryField, Progress and Intent. Senders need no receiver to be registered, and a
 * broadcast with no listener is simply not delivered.
 */
package net.dalbetro.android.mydiary.prefs;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import net.dalbetro.android.mydiary.DiaryConstants;

/**
 * Senders of the app's local broadcasts. Each action is "net.dalbetro.android.mydiary." plus the
 * name the receivers register for.
 */
public final class Broadcasts
{
    /**
     * Changing this changes every action string, and receivers must register with the same prefix
     * or they stop getting the broadcasts.
     */
    private static final String PREFIX = "net.dalbetro.android.mydiary.";

    private Broadcasts()
    {
    }

    private static void send(Context context, Intent intent)
    {
        // getInstance keys the manager to the application context, so any Context from the app
        // reaches the same manager.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void send(Context context, String action)
    {
        send(context, new Intent(PREFIX + action));
    }

    public static void sendEntriesChanged(Context context)
    {
        send(context, "ENTRIES_CHANGED");
    }

    public static void sendEntryChanged(Context context, long entryId)
    {
        // The id is sent as a long under EntryId, and a receiver reading it with getLongExtra must
        // give its own default for a missing key.
        send(context, new Intent(PREFIX + "ENTRY_CHANGED").putExtra("EntryId", entryId));
    }

    /**
     * A single field of one entry changed: the entry's viewers reload it like any other change.
     */
    public static void sendEntryFieldChanged(Context context, long entryId, DiaryConstants.EntryFilter field)
    {
        // This uses the same action as sendEntryChanged, so existing receivers treat it alike.
        // Receivers that care read EntryField, the enum constant's name(), which valueOf turns
        // back into the constant.
        send(context, new Intent(PREFIX + "ENTRY_CHANGED").putExtra("EntryId", entryId).putExtra("EntryField", field.name()));
    }

    public static void sendFoldersChanged(Context context)
    {
        send(context, "FOLDERS_CHANGED");
    }

    public static void sendTagsChanged(Context context)
    {
        send(context, "TAGS_CHANGED");
    }

    public static void sendBackupsOnSdCardChanged(Context context)
    {
        send(context, "BACKUPS_ON_SD_CARD_CHANGED");
    }

    public static void sendPremiumTurnedOn(Context context)
    {
        send(context, "PREMIUM_TURNED_ON");
    }

    public static void sendPremiumTurnedOff(Context context)
    {
        send(context, "PREMIUM_TURNED_OFF");
    }

    public static void sendLanguageChanged(Context context)
    {
        send(context, "LANGUAGE_CHANGED");
    }

    public static void sendThemeChanged(Context context)
    {
        send(context, "THEME_CHANGED");
    }

    public static void sendAppBackgroundChanged(Context context)
    {
        send(context, "APP_BACKGROUND_CHANGED");
    }

    public static void sendAppLockChanged(Context context)
    {
        send(context, "APP_LOCK_CHANGED");
    }

    public static void sendEntryAppearanceChanged(Context context)
    {
        // A few names here carry ACTION_ inside the string, so the full action is PREFIX followed
        // by "ACTION_...", and receivers must match that exact text.
        send(context, "ACTION_ENTRY_APPEARANCE_CHANGED");
    }

    public static void sendEntryBlackBackgroundChanged(Context context)
    {
        send(context, "ACTION_ENTRY_BLACK_BACKGROUND_CHANGED");
    }

    public static void sendEntryDateVisibilityChanged(Context context)
    {
        send(context, "ENTRY_DATE_VISIBILITY_CHANGED");
    }

    public static void sendEntryTextLengthLimitChanged(Context context)
    {
        send(context, "ACTION_ENTRY_TEXT_LENGTH_LIMIT_CHANGED");
    }

    public static void sendEntryListUpdateRequired(Context context)
    {
        send(context, "ACTION_ENTRY_LIST_UPDATE_REQUIRED");
    }

    public static void sendFabVisibilityChanged(Context context)
    {
        send(context, "ACTION_FAB_VISIBILITY_CHANGED");
    }

    public static void sendNavigationDrawerUpdateRequired(Context context)
    {
        send(context, "ACTION_NAVIGATION_DRAWER_UPDATE_REQUIRED");
    }

    public static void sendSyncStatusVisibilityChanged(Context context)
    {
        send(context, "ACTION_SYNC_STATUS_VISIBILITY_CHANGED");
    }

    public static void sendLastSyncInfoChanged(Context context)
    {
        send(context, "LAST_SYNC_INFO_CHANGED");
    }

    public static void sendSyncDataChanged(Context context)
    {
        send(context, "SYNC_DATA_CHANGED");
    }

    public static void sendSyncProgressChanged(Context context, int progress)
    {
        // The progress goes as an int under Progress, and its range is whatever the caller passes.
        send(context, new Intent(PREFIX + "SYNC_PROGRESS_CHANGED").putExtra("Progress", progress));
    }

    public static void sendSyncPlayServicesRequired(Context context)
    {
        send(context, "SYNC_GOOGLE_PLAY_SERVICES_REQUIRED");
    }

    public static void sendSyncAuthRequired(Context context, UserRecoverableAuthIOException e)
    {
        // The exception's own intent is forwarded under the Intent key, so a receiver with an
        // activity can start it for the user to grant access; e must not be null.
        send(context, new Intent(PREFIX + "SYNC_AUTH_REQUIRED").putExtra("Intent", e.getIntent()));
    }

    public static void sendSyncRestartRequired(Context context)
    {
        send(context, "SYNC_RESTART_REQUIRED");
    }

    public static void sendDeleteHiddenAppDataPlayServicesRequired(Context context)
    {
        send(context, "DELETE_HIDDEN_APP_DATA_GOOGLE_PLAY_SERVICES_REQUIRED");
    }

    public static void sendDeleteHiddenAppDataAuthRequired(Context context, UserRecoverableAuthIOException e)
    {
        // This is the same hand-off as sendSyncAuthRequired on a separate action, so the receiver
        // can tell which operation asked for access.
        send(context, new Intent(PREFIX + "DELETE_HIDDEN_APP_DATA_AUTH_REQUIRED").putExtra("Intent", e.getIntent()));
    }
}
