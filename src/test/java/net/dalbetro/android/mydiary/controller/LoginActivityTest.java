/*
 * Robolectric tests of the PIN lock. MainActivity starts LoginActivity on first start, after the
 * auto-lock delay has passed while stopped, and when locking is asked for from the menu. setUp
 * sets the PIN 1234. startedLogin finds the login intent among the activities MainActivity
 * started, login builds LoginActivity from it, and enter types a secret and presses Enter. unlock
 * chains these and feeds RESULT_OK back into MainActivity, which the later tests need before they
 * check when it asks again.
 */
package net.dalbetro.android.mydiary.controller;

import static net.dalbetro.android.mydiary.controller.ScreenTestSupport.*;
import static net.dalbetro.android.mydiary.controller.settings.SettingsTestSupport.setLock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import net.dalbetro.android.mydiary.DiaryConstants.AutoLockDelay;
import net.dalbetro.android.mydiary.DiaryConstants.LockType;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.ShadowSyncContentResolver;
import net.dalbetro.android.mydiary.database.DiaryRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

/**
 * The sync shadow supplies ContentResolver's status-listener calls, which Robolectric lacks, for
 * the activities started here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
public class LoginActivityTest {
    private DiaryRepository db;

    @Before
    public void setUp() {
        db = app().getDataStore();
        setLock(db, LockType.Pin, "1234", "");
    }

    /** The login screen that the activity started, if any. */
    private Intent startedLogin(MainActivity main) {
        Intent next;
        // Started intents are consumed one by one, so a later call sees only what was started
        // since. Non-login intents are discarded on the way.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (LoginActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    private LoginActivity login(Intent intent) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        idle();
        return login;
    }

    private void enter(LoginActivity login, String secret) {
        EditText field = login.findViewById(R.id.etPassword);
        field.setText(secret);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Advances the main looper by 100 ms so work posted by the Enter key runs before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Answers the login that the activity asked for with the right PIN, as the user would. */
    private void unlock(MainActivity main) {
        Intent intent = startedLogin(main);
        enter(login(intent), "1234");
        // The LoginActivity built here is not linked to MainActivity, so its result is delivered
        // by hand.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        idle();
    }

    @Test
    public void firstStartWithLockAsksWrongPinRefusedRightPinUnlocks() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Intent intent = startedLogin(main);
        // The login asked for on first start carries IsAutoStarted set to true.
        assertTrue(intent.getBooleanExtra("IsAutoStarted", false));

        LoginActivity login = login(intent);
        // A wrong PIN shows the invalid-password text and keeps the login open; the right one then
        // finishes it and clears the unlock requirement.
        enter(login, "1111");
        assertEquals(View.VISIBLE, login.findViewById(R.id.tvInvalidPassword).getVisibility());
        assertFalse(login.isFinishing());

        enter(login, "1234");
        assertTrue(login.isFinishing());
        assertFalse(app().shouldRequireUnlock());
    }

    @Test
    public void asksAgainOnlyWhenTheAppComesBackAfterTheDelay() throws InterruptedException {
        // The delay is set before the activity starts.
        db.setLockDelay(AutoLockDelay.Delay_5_seconds);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        unlock(controller.get());

        // Coming back at once, well within the 5-second delay, starts no login.
        controller.pause().stop().restart().start().resume();
        idle();
        assertNull(startedLogin(controller.get()));

        controller.pause().stop();
        // Sleeps 5100 ms of real time, just over the 5-second delay, between stop and restart.
        Thread.sleep(5100);
        controller.restart().start().resume();
        idle();
        assertTrue(startedLogin(controller.get()) != null);
    }

    @Test
    public void lockNowAsksAtOnce() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        unlock(main);

        // The miLock menu item asks for login at once and marks the app as requiring unlock again.
        assertTrue(shadowOf(main).clickMenuItem(R.id.miLock));
        idle();
        assertTrue(startedLogin(main) != null);
        assertTrue(app().shouldRequireUnlock());
    }
}
