/*
 * Drives the app-lock settings end to end. A tap on the app-lock row in settings opens the lock
 * screen. There, a PIN or password wizard dialog collects the secret and a hint, then a recovery
 * address or a fingerprint choice, over repeated confirms in the same dialog. Each test checks the
 * repository once the dialog is done, so the wizard's pages and the stored lock must agree. When a
 * lock already exists, the settings screen asks for the current PIN before it starts the lock
 * screen.
 */
package net.dalbetro.android.mydiary.controller.settings.security;

import static net.dalbetro.android.mydiary.controller.ScreenTestSupport.*;
import static net.dalbetro.android.mydiary.controller.settings.SettingsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import net.dalbetro.android.mydiary.DiaryConstants.AutoLockDelay;
import net.dalbetro.android.mydiary.DiaryConstants.LockType;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.settings.SettingsActivity;
import net.dalbetro.android.mydiary.database.DiaryRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /**
     * The application's repository, fetched in setUp. Tests seed it directly and assert against it
     * after driving the screens.
     */
    private DiaryRepository db;

    @Before
    public void setUp() {
        db = app().getDataStore();
    }

    /** The device's part: a sensor with one enrolled finger, set up through Robolectric's shadow. */
    private static void fingerprintHardware() {
        // Shadow.extract reaches Robolectric's shadow of the system fingerprint service. The
        // password test calls this before opening the wizard, so the fingerprint page can be
        // reached.
        ShadowFingerprintManager fingerprints = Shadow.extract(app().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    /**
     * With no lock stored, the tap starts the lock screen directly, and follow opens it. The
     * changing-lock test shows that a stored PIN puts a confirm dialog in between.
     */
    private Activity appLockScreen() {
        Activity settings = open(SettingsActivity.class, null);
        tap(settings, R.string.preference_app_lock);
        return follow(settings);
    }

    /**
     * Returns the Dialog behind the fragment shown under tag, so its fields can be typed into and
     * checked.
     */
    private Dialog shown(Activity activity, String tag) {
        return dialog(activity, tag).getDialog();
    }

    private boolean visible(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The field's error text. Null means validation accepted the field.
     */
    private CharSequence error(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getError();
    }

    @Test
    public void createPinWithTheWizard() {
        Activity appLock = appLockScreen();
        tap(appLock, R.string.preference_app_lock_pin);
        Dialog dialog = shown(appLock, "createPin");
        type(dialog, R.id.etPin, "2468");
        type(dialog, R.id.etConfirmPin, "2468");
        type(dialog, R.id.etPinHint, "even");
        // The first confirm accepts the PIN page and reveals the recovery-address page inside the
        // same dialog. That is why the dialog reference stays valid for the next steps.
        confirm(appLock, "createPin");
        assertTrue(visible(dialog, R.id.llSecurityEmailAddress));

        type(dialog, R.id.edEmailAddress, "me@example.com");
        // The second confirm saves everything. RESULT_OK and isFinishing show the screen closed
        // itself after storing the lock.
        confirm(appLock, "createPin");

        assertEquals(LockType.Pin, db.getLockType());
        assertEquals("2468", db.getPin());
        assertEquals("even", db.getPinHint());
        assertEquals("me@example.com", db.getRecoveryEmailAddress());
        assertEquals(Activity.RESULT_OK, shadowOf(appLock).getResultCode());
        assertTrue(appLock.isFinishing());
    }

    @Test
    public void createPasswordWithTheFingerprintPage() {
        fingerprintHardware();

        Activity appLock = appLockScreen();
        tap(appLock, R.string.preference_app_lock_password);
        Dialog dialog = shown(appLock, "createPassword");
        type(dialog, R.id.etPassword, "secret");
        type(dialog, R.id.etConfirmPassword, "secret");
        // The first confirm accepts the password page. The second moves past the following page
        // without filling it in, and only then is the fingerprint page visible.
        confirm(appLock, "createPassword");
        confirm(appLock, "createPassword");
        assertTrue(visible(dialog, R.id.llFingerprintUnlock));
        ((CheckBox) dialog.findViewById(R.id.cbFingerprintUnlock)).setChecked(true);
        // The checked box is what makes the final confirm store fingerprint unlock as true.
        confirm(appLock, "createPassword");

        assertEquals(LockType.Password, db.getLockType());
        assertEquals("secret", db.getPassword());
        assertTrue(db.isUnlockWithFingerprint());
        assertTrue(appLock.isFinishing());
    }

    @Test
    public void pinAndPasswordRulesRefuseShortMismatchedOrHintAsSecret() {
        Activity appLock = appLockScreen();
        tap(appLock, R.string.preference_app_lock_password);
        Dialog dialog = shown(appLock, "createPassword");
        // Confirming with both fields empty must already put an error on the password field.
        confirm(appLock, "createPassword");
        assertNotNull(error(dialog, R.id.etPassword));

        type(dialog, R.id.etPassword, "abc");
        type(dialog, R.id.etConfirmPassword, "abc");
        confirm(appLock, "createPassword");
        // Three characters against a minimum of 4. The expected message is formatted with 4, which
        // pins that limit.
        assertEquals(appLock.getString(R.string.password_too_short, 4), error(dialog, R.id.etPassword).toString());

        type(dialog, R.id.etPassword, "abcd");
        type(dialog, R.id.etConfirmPassword, "abce");
        confirm(appLock, "createPassword");
        // The lengths now pass (4 each) but the texts differ, so the mismatch message replaces the
        // length message.
        assertEquals(appLock.getString(R.string.passwords_not_match), error(dialog, R.id.etPassword).toString());

        type(dialog, R.id.etPassword, "abcd");
        type(dialog, R.id.etConfirmPassword, "abcd");
        type(dialog, R.id.etPasswordHint, "abcd");
        confirm(appLock, "createPassword");
        // A hint equal to the password is refused. The create-password page stays visible, so the
        // wizard did not move on.
        assertNotNull(error(dialog, R.id.etPasswordHint));
        assertTrue(visible(dialog, R.id.llCreatePassword));

        // Cancelling the password dialog frees the screen for the PIN row. The PIN rule uses the
        // same minimum of 4.
        press(appLock, "createPassword", DialogInterface.BUTTON_NEGATIVE);
        tap(appLock, R.string.preference_app_lock_pin);
        dialog = shown(appLock, "createPin");
        type(dialog, R.id.etPin, "123");
        type(dialog, R.id.etConfirmPin, "123");
        confirm(appLock, "createPin");
        assertEquals(appLock.getString(R.string.pin_too_short, 4), error(dialog, R.id.etPin).toString());
        // None of the refused attempts stored anything, so the lock is still None.
        assertEquals(LockType.None, db.getLockType());
    }

    @Test
    public void changingTheLockAsksForTheCurrentPinAndNoneRemovesIt() {
        // The PIN lock is seeded before settings opens. Tapping the app-lock row therefore shows
        // the confirmPin dialog instead of starting the lock screen.
        setLock(db, LockType.Pin, "1234", "me@example.com");
        app().markUnlocked();
        Activity settings = open(SettingsActivity.class, null);
        tap(settings, R.string.preference_app_lock);
        Dialog dialog = shown(settings, "confirmPin");
        type(dialog, R.id.etPin, "9999");
        confirm(settings, "confirmPin");
        assertNotNull(error(dialog, R.id.etPin));
        // A wrong PIN sets an error and starts nothing, so no activity is waiting to be followed.
        assertNull(shadowOf(settings).getNextStartedActivity());

        type(dialog, R.id.etPin, "1234");
        confirm(settings, "confirmPin");
        // Only the right PIN starts the lock screen.
        Activity appLock = follow(settings);
        // Choosing None clears the lock type and the PIN but keeps the recovery address, and the
        // screen finishes.
        tap(appLock, R.string.preference_app_lock_none);

        assertEquals(LockType.None, db.getLockType());
        assertEquals("", db.getPin());
        assertEquals("me@example.com", db.getRecoveryEmailAddress());
        assertTrue(appLock.isFinishing());
    }

    @Test
    public void securityScreenSetsTheAutoLockDelayAndFingerprintUnlock() {
        fingerprintHardware();
        setLock(db, LockType.Pin, "1234", "");
        app().markUnlocked();
        Activity settings = open(SettingsActivity.class, null);
        tap(settings, R.string.preference_security_more);
        Activity security = follow(settings);

        tap(security, R.string.preference_app_lock_delay);
        AlertDialog choice = (AlertDialog) shown(security, "appLockDelay");
        // The item is picked by the enum's ordinal, so this relies on the dialog listing
        // AutoLockDelay values in declaration order.
        shadowOf(choice).clickOnItem(AutoLockDelay.Delay_1_minute.ordinal());
        idle();
        assertEquals(AutoLockDelay.Delay_1_minute, db.getAutoLockDelay());
        PreferenceFragment fragment = (PreferenceFragment) security.getFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The row's summary must change to the chosen delay's "after" label without the screen
        // being reopened.
        assertEquals(security.getString(AutoLockDelay.Delay_1_minute.getAfterLabelRes()),
                fragment.findPreference(security.getString(R.string.preference_app_lock_delay)).getSummary().toString());

        // Tapping the checkbox row turns it from unchecked to checked and writes the change
        // through to the repository.
        tap(security, R.string.preference_unlock_with_fingerprint);
        assertTrue(((CheckBoxPreference) fragment.findPreference(security.getString(R.string.preference_unlock_with_fingerprint))).isChecked());
        assertTrue(db.isUnlockWithFingerprint());
    }
}
