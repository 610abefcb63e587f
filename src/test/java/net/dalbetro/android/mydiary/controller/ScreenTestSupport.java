/*
 * Static helpers shared by the screen tests. app() makes AsyncTask work run on the calling thread,
 * and idle() drains the main looper. dialog, press and confirm find and click tagged dialog
 * fragments. folder and entry store test data through the application's repository, and
 * sendHandler registers an activity for ACTION_SEND with the shadow package manager.
 */
package net.dalbetro.android.mydiary.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Folder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Shared steps for the screen tests: background work runs inline, then the main looper is drained. */
public final class ScreenTestSupport {
    private ScreenTestSupport() {
    }

    public static MyDiaryApp app() {
        // Every call reinstalls the inline executor, so AsyncTasks run synchronously in any test
        // that goes through app() before work starts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return (MyDiaryApp) RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        // Five rounds of 30 ms, 150 ms of looper time in all, let posted and short-delayed work
        // run, including work that posts further steps.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
    }

    /** Installs an app that takes ACTION_SEND of the type, so that share choosers open. */
    public static void sendHandler(String mimeType) throws IntentFilter.MalformedMimeTypeException {
        ComponentName handler = new ComponentName("org.example.mail", "org.example.mail.Send");
        // Registered only with the shadow package manager; addActivityIfNotPresent leaves an
        // existing registration in place.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType(mimeType);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    public static DialogFragment dialog(Activity activity, String tag) {
        // Idles first, so a dialog shown by posted work is committed before the lookup; returns
        // null when no fragment has the tag.
        idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Presses a button of the dialog shown under the tag and drains the looper. */
    public static void press(Activity activity, String tag, int button) {
        ((AlertDialog) dialog(activity, tag).getDialog()).getButton(button).performClick();
        idle();
    }

    public static void confirm(Activity activity, String tag) {
        // Presses BUTTON_POSITIVE of the tagged dialog.
        press(activity, tag, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Stores a folder with only its name set.
     */
    public static Folder folder(String name) {
        Folder folder = new Folder();
        folder.setName(name);
        app().getDataStore().saveFolder(folder);
        return folder;
    }

    /**
     * Stores an entry with the given title, content and folder, where a null folder leaves it
     * without a category.
     */
    public static Entry entry(String title, String content, Folder folder) {
        Entry entry = new Entry();
        entry.setTitle(title);
        entry.setContent(content);
        entry.setFolder(folder);
        app().getDataStore().saveEntry(entry);
        return entry;
    }
}
