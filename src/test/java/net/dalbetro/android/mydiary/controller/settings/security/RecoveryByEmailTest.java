/*
 * Exercises the forgotten-password flow that starts on the login screen. A reset dialog sends a
 * one-time code through an HTTP mail relay on a local port, and the relay appends each message to
 * an outbox file, which the tests read to learn what was sent. The whole class shares one relay
 * and one outbox, and the relay URL is set as a system property before any test runs. Each test
 * starts from a password lock with a recovery address. The code clears the lock only when typed
 * exactly, and a new code can be sent only after a thirty-minute gap.
 */
package net.dalbetro.android.mydiary.controller.settings.security;

import static net.dalbetro.android.mydiary.controller.ScreenTestSupport.*;
import static net.dalbetro.android.mydiary.controller.settings.SettingsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mailrelay.MailRelay;

import net.dalbetro.android.mydiary.DiaryConstants.LockType;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.LoginActivity;
import net.dalbetro.android.mydiary.controller.settings.SettingsActivity;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.prefs.AppSettings;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RecoveryByEmailTest {
    /**
     * Shared by all the tests. A test may replace its "/" handler, and this single instance is
     * stopped once, after the class.
     */
    private static HttpServer relay;
    private static File outbox;
    private DiaryRepository db;

    /** The stand-in relay on this machine; the app reads its address once, from the setting. */
    @BeforeClass
    public static void startRelay() throws Exception {
        outbox = File.createTempFile("mail-relay", ".txt");
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address to build the URL.
        relay = MailRelay.start(0, outbox);
        System.setProperty("mydiary.mailRelayUrl", "http://127.0.0.1:" + relay.getAddress().getPort() + "/");
    }

    @AfterClass
    public static void stopRelay() {
        relay.stop(0);
        outbox.delete();
    }

    @Before
    public void setUp() {
        db = app().getDataStore();
        // Every test starts locked by password with a recovery address, so the forgot button has
        // an address to send to.
        setLock(db, LockType.Password, "secret", "me@example.com");
    }

    /**
     * Opens the login screen and presses forgot, which shows the dialog that reset looks up by its
     * tag.
     */
    private Activity forgot() {
        Activity login = open(LoginActivity.class, null);
        login.findViewById(R.id.btnForgotPassword).performClick();
        idle();
        return login;
    }

    private Dialog reset(Activity login) {
        return dialog(login, "resetPinOrPassword").getDialog();
    }

    @Test
    public void codeSentThroughTheRelayClearsTheLockOnlyWhenRight() throws Exception {
        Activity login = forgot();
        Dialog dialog = reset(login);
        View send = dialog.findViewById(R.id.btnSendCode);
        // No earlier send time is stored, so the button starts out enabled.
        assertTrue(send.isEnabled());
        send.performClick();
        idle();

        String code = db.getRecoveryOneTimeCode();
        // The code is read from the repository to compare with the mail. It is six characters
        // long, and the outbox's last line must begin with the address, a tab, this code and a
        // tab.
        assertEquals(6, code.length());
        List<String> sent = Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8);
        assertTrue(sent.get(sent.size() - 1).startsWith("me@example.com\t" + code + "\t"));
        // After a send the button is disabled, which matches the thirty-minute wait tested below.
        assertFalse(send.isEnabled());

        // Confirming with no code typed shows the enter-code error and changes nothing.
        confirm(login, "resetPinOrPassword");
        assertEquals(login.getString(R.string.enter_code_received), ((EditText) dialog.findViewById(R.id.etOneTimeCode)).getError().toString());
        // The wrong guess always differs from the real code: if the real code is all zeros, ones
        // are typed instead.
        type(dialog, R.id.etOneTimeCode, code.equals("000000") ? "111111" : "000000");
        confirm(login, "resetPinOrPassword");
        assertEquals(login.getString(R.string.invalid_code), ((EditText) dialog.findViewById(R.id.etOneTimeCode)).getError().toString());
        assertEquals(LockType.Password, db.getLockType());

        type(dialog, R.id.etOneTimeCode, code);
        // The right code removes the lock and empties the password but keeps the recovery address.
        // The login screen then shows the create-or-skip row.
        confirm(login, "resetPinOrPassword");
        assertEquals(LockType.None, db.getLockType());
        assertEquals("", db.getPassword());
        assertEquals("me@example.com", db.getRecoveryEmailAddress());
        assertEquals(View.VISIBLE, login.findViewById(R.id.llCreateOrSkip).getVisibility());
    }

    @Test
    public void theCodeIsStillSentWhenTheScreenTurnsWhileItGoes() throws Exception {
        // The relay holds its first answer until the screen has turned, then answers as before.
        CountDownLatch turned = new CountDownLatch(1);
        // The default handler is swapped for one that waits up to 10 seconds on the latch. It then
        // answers with a URL ending in /send, built from the request's Host header, so the answer
        // points back at the same server.
        relay.removeContext("/");
        relay.createContext("/", exchange -> {
            try {
                turned.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) { }
            byte[] next = ("http://" + exchange.getRequestHeaders().getFirst("Host") + "/send").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, next.length);
            exchange.getResponseBody().write(next);
            exchange.close();
        });
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        idle();
        controller.get().findViewById(R.id.btnForgotPassword).performClick();
        idle();
        // The send runs on its own thread here, as it does on a device.
        ShadowPausedAsyncTask.overrideExecutor(command -> new Thread(command).start());
        reset(controller.get()).findViewById(R.id.btnSendCode).performClick();
        idle();
        // recreate destroys and rebuilds the login activity, so the code must still be sent after
        // the instance that started the send is gone.
        controller.recreate();
        idle();
        turned.countDown();

        String code = db.getRecoveryOneTimeCode();
        // Polls the outbox up to 250 times at 20 ms each, about 5 seconds, until a line holds the
        // code between tabs.
        for (int i = 0; i < 250 && !String.join("\n", Files.readAllLines(outbox.toPath())).contains("\t" + code + "\t"); i++) {
            Thread.sleep(20);
        }
        List<String> sent = Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8);
        assertTrue(sent.get(sent.size() - 1).startsWith("me@example.com\t" + code + "\t"));
    }

    @Test
    public void aNewCodeCanBeSentOnlyThirtyMinutesAfterTheLast() {
        // A send time 29 minutes ago keeps the button disabled, and 31 minutes ago enables it, so
        // the limit lies between the two.
        AppSettings.setOneTimeCodeSendTime(System.currentTimeMillis() - 29 * 60 * 1000);
        // Each check opens a new login screen, so the button's state comes from the stored send
        // time.
        assertFalse(reset(forgot()).findViewById(R.id.btnSendCode).isEnabled());

        AppSettings.setOneTimeCodeSendTime(System.currentTimeMillis() - 31 * 60 * 1000);
        assertTrue(reset(forgot()).findViewById(R.id.btnSendCode).isEnabled());
    }

    @Test
    public void securityEmailRefusesAnInvalidAddress() {
        Activity settings = open(SettingsActivity.class, null);
        tap(settings, R.string.preference_security_email_address);
        Dialog dialog = dialog(settings, "securityEmailAddress").getDialog();
        type(dialog, R.id.edEmailAddress, "not an address");
        // An invalid address gets an error and leaves the stored address unchanged.
        confirm(settings, "securityEmailAddress");
        assertNotNull(((EditText) dialog.findViewById(R.id.edEmailAddress)).getError());
        assertEquals("me@example.com", db.getRecoveryEmailAddress());

        type(dialog, R.id.edEmailAddress, "new@example.com");
        confirm(settings, "securityEmailAddress");
        assertEquals("new@example.com", db.getRecoveryEmailAddress());
        // A valid address is saved and the dialog fragment is dismissed, so looking it up by tag
        // gives null.
        assertNull(dialog(settings, "securityEmailAddress"));
    }
}
