/*
 * Helpers that drive the settings screens under Robolectric. open builds an activity and runs it
 * to the resumed state. tap clicks a preference row by its string-resource key. follow opens
 * whatever activity the last step started, and type fills a dialog field. setLock writes a lock
 * straight into the repository without going through any screen. Steps that can post work end with
 * idle so the next step sees a settled screen, and follow must come after the tap that started
 * something.
 */
package net.dalbetro.android.mydiary.controller.settings;

import static net.dalbetro.android.mydiary.controller.ScreenTestSupport.idle;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.DiaryConstants.LockType;

import org.robolectric.Robolectric;

/** Steps shared by the settings and lock tests: open a screen, tap a row, follow what it started. */
public final class SettingsTestSupport {
    private SettingsTestSupport() {
    }

    /**
     * Runs the activity through setup (create, start, resume) and then idles, so work posted
     * during startup has finished before the caller looks at the screen. The intent may be null.
     */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps the row with the given key on the screen's preference fragment. */
    public static void tap(Activity activity, int keyRes) {
        // The screen must host a PreferenceFragment in fragmentContainer, or this cast fails.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentContainer);
        Preference preference = fragment.findPreference(activity.getString(keyRes));
        // A key that is not on the screen fails here, before the click.
        assertNotNull(preference);
        preference.performClick(fragment.getPreferenceScreen());
        idle();
    }

    /** Opens the activity that the screen started last, as Android would. */
    public static Activity follow(Activity activity) {
        // The intent comes from the shadow's record of started activities, so it is only there if
        // the preceding step started an activity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        try {
            // The class is resolved from the intent's component name and the same intent is passed
            // on, so its extras reach the new activity.
            return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * All the lock fields are written in one transaction, which endTransaction(true) commits. The
     * secret goes only to the field that matches the type, and the other field is set to empty, so
     * LockType.None clears both.
     */
    public static void setLock(DiaryRepository db, LockType type, String secret, String email) {
        db.beginTransaction();
        db.setLockType(type);
        db.setPin(type == LockType.Pin ? secret : "");
        db.setPassword(type == LockType.Password ? secret : "");
        db.setRecoveryEmailAddress(email);
        db.endTransaction(true);
    }
}
