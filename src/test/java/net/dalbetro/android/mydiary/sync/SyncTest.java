/*
 * Runs end-to-end sync tests against a local Drive server. setUp starts DriveServer, points the
 * app at it through the mydiary.drive.url system property, adds a Google account with a token for
 * the credential's scope, installs the Play-services package and selects the account. syncNow
 * requests a sync, and runRequestedSync then plays the system's part by binding SyncService and
 * starting the adapter. A second or third device is a separate database file synced directly with
 * DriveSync. tearDown stops the server and clears the property.
 */
package net.dalbetro.android.mydiary.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.database.DefaultDatabaseErrorHandler;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import driveserver.DriveServer;
import net.dalbetro.android.mydiary.DiaryConstants.SyncMode;
import net.dalbetro.android.mydiary.DiaryConstants.SyncStatus;
import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.ShadowSyncContentResolver;
import net.dalbetro.android.mydiary.controller.MainActivity;
import net.dalbetro.android.mydiary.controller.settings.sync.AdvancedSyncOptionsFragment;
import net.dalbetro.android.mydiary.controller.settings.sync.SyncHelper;
import net.dalbetro.android.mydiary.controller.settings.sync.SyncOptionsAdvancedActivity;
import net.dalbetro.android.mydiary.controller.settings.sync.SyncOptionsActivity;
import net.dalbetro.android.mydiary.controller.settings.sync.SyncOptionsFragment;
import net.dalbetro.android.mydiary.database.BaseDiaryDatabase;
import net.dalbetro.android.mydiary.database.DiaryOpenHelper;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.model.Tag;
import net.dalbetro.android.mydiary.receiver.ConnectivityChangeReceiver;
import net.dalbetro.android.mydiary.inappbilling.PremiumHelper;
import net.dalbetro.android.mydiary.inappbilling.UpgradeDialogFragment;
import net.dalbetro.android.mydiary.inappbilling.util.IabHelper;
import net.dalbetro.android.mydiary.sync.drive.DriveAccount;
import net.dalbetro.android.mydiary.sync.drive.DriveSync;
import net.dalbetro.android.mydiary.sync.drive.DriveUtils;
import net.dalbetro.android.mydiary.sync.drive.EntriesFile;
import net.dalbetro.android.util.BackgroundExecutor;
import net.dalbetro.android.util.IdUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleAuthUtil.class, ShadowSyncContentResolver.class})
public class SyncTest {
    private static final String USER = "user@example.com";
    // The content authority the adapter is started for; it also keys the ShadowContentResolver
    // status that holds the requested sync extras and counts.
    private static final String AUTHORITY = "net.dalbetro.android.mydiary.provider";

    private MyDiaryApp app;
    private DriveServer server;
    private DiaryRepository store;

    @Before
    public void setUp() throws Exception {
        app = (MyDiaryApp) RuntimeEnvironment.getApplication();
        store = app.getDataStore();
        server = new DriveServer(0);
        server.start();
        System.setProperty("mydiary.drive.url", server.getUrl());

        Account google = new Account(USER, "com.google");
        shadowOf(AccountManager.get(app)).addAccount(google);
        // The token is stored under the credential's scope, which is the key
        // ShadowGoogleAuthUtil.getToken looks up.
        AccountManager.get(app).setAuthToken(google, new DriveAccount(app).getCredential().getScope(), "token-1");
        installPlayServices();
        new DriveAccount(app).setAccountName(USER);
    }

    private void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("mydiary.drive.url");
    }

    /**
     * Plays the host's sync manager: binds SyncService and starts the sync that SyncAccount
     * requested, then waits until the adapter reports it finished.
     */
    private void syncNow() throws Exception {
        SyncAccount.ensureSyncAccount(app, false);
        SyncAccount.requestSync(true);
        runRequestedSync();
    }

    // Reads the extras that requestSync left in the resolver status for this account and
    // authority, binds SyncService with the SyncAdapter action, and calls startSync with a context
    // that records the result. It waits on the latch in 10 ms steps for up to 6000 rounds, idling
    // the main looper between waits so the sync's main-thread work can run. The whole start is
    // repeated while the result reports a sync already in progress.
    private void runRequestedSync() throws Exception {
        Account account = SyncAccount.getSyncAccount();
        // Exactly one local sync account must exist before the adapter is started.
        assertEquals(1, AccountManager.get(app).getAccountsByType(account.type).length);
        Bundle extras = ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras;
        IBinder binder = Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter"));
        SyncResult[] outcome = new SyncResult[1];
        do {
            CountDownLatch finished = new CountDownLatch(1);
            // The adapter takes sync requests from the system only.
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    outcome[0] = result;
                    finished.countDown();
                }
            }, AUTHORITY, account, extras);
            // Reset straight after the call so the system uid does not carry over into later
            // binder calls.
            ShadowBinder.reset();
            for (int i = 0; i < 6000 && !finished.await(10, TimeUnit.MILLISECONDS); i++) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A count of 0 means onFinished arrived in time. Without this check, the loop
            // condition would read a null result.
            assertEquals(0, finished.getCount());
        } while (outcome[0].syncAlreadyInProgress);
    }

    private DiaryRepository secondDevice() {
        // Opens a separate database file, device2.db, so a DriveSync on it syncs with its own
        // local state, like another device.
        return new BaseDiaryDatabase(new DiaryOpenHelper(app, "device2.db", 2, new DefaultDatabaseErrorHandler()));
    }

    // Saves an entry with the given date and a content derived from its title. It first gives the
    // entry's key a fresh local version, so the next sync sees a new version for that key. The
    // date is set before getKey is read.
    private Entry addEntry(DiaryRepository repository, String title, long date, Folder folder, Tag tag) {
        Entry entry = new Entry();
        entry.getDate().setTimeInMillis(date);
        entry.setTitle(title);
        entry.setContent(title + " text");
        entry.setFolder(folder);
        if (tag != null) {
            entry.getTags().add(tag);
        }
        repository.setLocalEntryVersion(entry.getKey(), IdUtils.generateUniqueId());
        repository.saveEntry(entry);
        return entry;
    }

    // A Drive client with the app's credential and root URL, used only to inspect what is on the
    // server.
    private Drive driveClient() {
        return DriveUtils.setRootUrl(new Drive.Builder(new NetHttpTransport(), new GsonFactory(),
                new DriveAccount(app).getCredential())).build();
    }

    // Lists the names of the app's files on the server through DriveUtils.listFiles, sorted.
    private List<String> driveFileNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (File file : DriveUtils.listFiles(app, driveClient(), "", 1)) {
            names.add(file.getName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void syncUpAndDownIntoSecondDevice_mergesByNewestChange() throws Exception {
        Folder folder = new Folder();
        folder.setName("Travel");
        store.saveFolder(folder);
        // Each saved folder or tag change is followed by a new local version, the same pattern
        // addEntry uses for entries.
        store.setLocalFoldersVersion(IdUtils.generateUniqueId());
        Tag tag = new Tag();
        tag.setName("beach");
        store.saveTag(tag);
        store.setLocalTagsVersionDefault(IdUtils.generateUniqueId());
        Entry entry = addEntry(store, "Day one", System.currentTimeMillis(), folder, tag);

        List<Integer> progress = new ArrayList<>();
        // Collects the Progress extra of every local progress broadcast; the test expects 0 first
        // and 100 last.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra("Progress", -1));
            }
        }, new IntentFilter("net.dalbetro.android.mydiary.SYNC_PROGRESS_CHANGED"));

        // Sync from the menu: no account is chosen yet, so the account picker comes first.
        SyncPrefs.setAccountName("");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.miSync);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // The picker is started for a result with request code 2107. The result it sends back
        // carries the chosen account name.
        assertEquals(2107, picker.requestCode);
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, USER));
        assertEquals(USER, SyncPrefs.getAccountName());
        // SyncTask adds the local sync account in the background.
        for (int i = 0; i < 200 && AccountManager.get(app).getAccountsByType(SyncAccount.getSyncAccount().type).length == 0; i++) {
            Thread.sleep(10);
        }
        runRequestedSync();
        assertEquals(SyncStatus.Success, SyncPrefs.getSyncStatus().status);
        // Idles so queued local broadcasts reach the receiver before the progress list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(0), progress.get(0));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));

        DiaryRepository device2 = secondDevice();
        // Device two gets the entry with its folder and tag resolved, and also holds the folder
        // and tag themselves.
        DriveSync sync2 = new DriveSync(app, device2);
        sync2.sync();
        assertTrue(sync2.isSucceeded());
        Entry copy = device2.getEntry(entry.getId());
        assertEquals("Day one", copy.getTitle());
        assertEquals("Travel", copy.getFolder().getName());
        assertEquals("beach", copy.getTags().iterator().next().getName());
        assertEquals("Travel", device2.getFolder(folder.getId()).getName());
        assertEquals("beach", device2.getTag(tag.getId()).getName());

        // The first device changes the text, then the second device the title, a little later.
        Entry edited = store.getEntry(entry.getId());
        edited.setContent("Changed on device 1");
        edited.setTitle("Old title from device 1");
        store.updateEntry(edited);
        store.setLocalEntryVersion(edited.getKey(), IdUtils.generateUniqueId());
        // The 5 ms pause makes device two's title change later than device one's edit, so device
        // two's title is the newer one.
        Thread.sleep(5);
        copy.setTitle("New title from device 2");
        device2.updateEntry(copy);
        device2.setLocalEntryVersion(copy.getKey(), IdUtils.generateUniqueId());

        // Device one uploads its content, device two merges it and uploads its newer title, and
        // device one then downloads that title. Both devices end with device two's title and
        // device one's content.
        syncNow();
        new DriveSync(app, device2).sync();
        syncNow();
        for (DiaryRepository repository : new DiaryRepository[] {store, device2}) {
            Entry merged = repository.getEntry(entry.getId());
            assertEquals("New title from device 2", merged.getTitle());
            assertEquals("Changed on device 1", merged.getContent());
        }
    }

    @Test
    public void deletionsTravelBothWays() throws Exception {
        Folder folder = new Folder();
        folder.setName("Work");
        store.saveFolder(folder);
        store.setLocalFoldersVersion(IdUtils.generateUniqueId());
        Entry entry = addEntry(store, "To delete", System.currentTimeMillis(), null, null);
        Entry kept = addEntry(store, "To keep", System.currentTimeMillis(), null, null);
        syncNow();
        DiaryRepository device2 = secondDevice();
        new DriveSync(app, device2).sync();
        assertTrue(device2.exists(entry.getId()));

        store.deleteEntry(entry);
        // The deletion also gets a new version so that it travels like any other change.
        store.setLocalEntryVersion(entry.getKey(), IdUtils.generateUniqueId());
        syncNow();
        new DriveSync(app, device2).sync();
        assertFalse(device2.exists(entry.getId()));
        assertTrue(device2.exists(kept.getId()));

        // A folder deleted on device two reaches device one, and the entry kept outside that
        // folder stays.
        device2.deleteFolder(device2.getFolder(folder.getId()));
        device2.setLocalFoldersVersion(IdUtils.generateUniqueId());
        new DriveSync(app, device2).sync();
        syncNow();
        assertNull(store.getFolder(folder.getId()));
        assertTrue(store.exists(kept.getId()));

        // A new device gets the deletions as deletions.
        DiaryRepository device3 = new BaseDiaryDatabase(new DiaryOpenHelper(app, "device3.db", 2, new DefaultDatabaseErrorHandler()));
        new DriveSync(app, device3).sync();
        assertFalse(device3.exists(entry.getId()));
        assertNull(device3.getFolder(folder.getId()));
        assertEquals("To keep", device3.getEntry(kept.getId()).getTitle());
    }

    @Test
    public void eachQuarterHasItsOwnFile() throws Exception {
        // Calendar.set keeps the current time of day; only the months matter here. February and
        // August 2024 fall in different quarters.
        Calendar winter = Calendar.getInstance();
        winter.set(2024, Calendar.FEBRUARY, 1);
        Calendar summer = Calendar.getInstance();
        summer.set(2024, Calendar.AUGUST, 1);
        Entry first = addEntry(store, "Winter", winter.getTimeInMillis(), null, null);
        Entry second = addEntry(store, "Summer", summer.getTimeInMillis(), null, null);
        syncNow();

        List<String> names = driveFileNames();
        assertTrue(names.contains(EntriesFile.fileNameFor(first.getKey())));
        assertTrue(names.contains(EntriesFile.fileNameFor(second.getKey())));
        // Besides the entry files, app.json and folders.json are on the server.
        assertTrue(names.containsAll(Arrays.asList("app.json", "folders.json")));

        DiaryRepository device2 = secondDevice();
        new DriveSync(app, device2).sync();
        assertEquals("Winter", device2.getEntry(first.getId()).getTitle());
        assertEquals("Summer", device2.getEntry(second.getId()).getTitle());
    }

    @Test
    public void clearSyncCacheAndDeleteAppData() throws Exception {
        addEntry(store, "Cached", System.currentTimeMillis(), null, null);
        syncNow();
        syncNow();
        // After two syncs, the store holds a remote modified date and a remote folders version for
        // the account.
        assertTrue(store.getRemoteModifiedDate(USER) > 0);
        long foldersVersion = store.getRemoteFoldersVersion(USER);

        // Clearing the cache sets the remote modified date to 0 and changes the stored remote
        // folders version.
        SyncHelper.clearSyncCache();
        assertEquals(0, store.getRemoteModifiedDate(USER));
        assertNotEquals(foldersVersion, store.getRemoteFoldersVersion(USER));

        // Advanced options: delete the app's Drive data, with progress.
        assertFalse(driveFileNames().isEmpty());
        SyncOptionsAdvancedActivity activity = Robolectric.buildActivity(SyncOptionsAdvancedActivity.class).setup().get();
        ((AdvancedSyncOptionsFragment) activity.getFragmentManager().findFragmentByTag("syncOptionsAdvanced")).deleteHiddenAppData();
        // Deletion runs in the background. The test polls for up to 500 rounds, idling the main
        // looper and sleeping 10 ms each time, until the server lists no files.
        for (int i = 0; i < 500 && !driveFileNames().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(driveFileNames().isEmpty());
    }

    @Test
    public void autoSyncIsPremium() {
        SyncPrefs.setSyncMode(SyncMode.Enabled_WifiOrMobileNetwork);
        // Auto sync mode is enabled, but without premium neither the helper nor the scheduler
        // allows it.
        assertFalse(SyncHelper.isAutoSyncAllowed());
        assertFalse(SyncScheduler.canAutoSync(app));

        SyncOptionsActivity activity = Robolectric.buildActivity(SyncOptionsActivity.class).setup().get();
        SyncOptionsFragment fragment = (SyncOptionsFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentContainer);
        // Clicking the auto sync item while unpaid opens UpgradeDialogFragment under the
        // premiumfeature tag. executePendingTransactions makes the dialog findable at once.
        fragment.onPreferenceClick(fragment.findPreference(app.getString(R.string.preference_auto_sync)));
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentByTag("premiumfeature") instanceof UpgradeDialogFragment);

        // Both the store answer and grantPremium are set; the finally block undoes both so later
        // tests start unpaid.
        IabHelper.setPurchasedForTest(true);
        try {
            PremiumHelper.grantPremium(app);
            assertTrue(SyncHelper.isAutoSyncAllowed());
            assertTrue(SyncScheduler.canAutoSync(app));
        } finally {
            IabHelper.setPurchasedForTest(false);
            PremiumHelper.revokePremium(app);
        }
    }

    @Test
    public void watchdogAlarmIsArmed() {
        // scheduleAlarm leaves a pending alarm, and cancelAlarm removes it.
        SyncScheduler.scheduleAlarm(app);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarmManager).getNextScheduledAlarm());
        SyncScheduler.cancelAlarm(app);
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
    }

    // Queues a latch countdown on BackgroundExecutor and asserts it runs within 10 seconds. The
    // test calls it after work that hands tasks to the executor.
    private static void drainBackground() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        BackgroundExecutor.execute(drained::countDown);
        assertTrue(drained.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void connectivityChangeStartsAutoSync() throws Exception {
        // The flag is per process, but each test has a new application: start as a new process would.
        java.lang.reflect.Field armed = ConnectivityChangeReceiver.class.getDeclaredField("mInitialized");
        armed.setAccessible(true);
        armed.setBoolean(null, false);
        // MainActivity arms the receiver a second after it starts.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Advances the main looper clock by 1000 ms so the delayed arming runs, then waits for the
        // background executor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        drainBackground();
        // Meets every condition for auto sync: mode enabled, no last success time, syncing allowed
        // now, and premium granted.
        SyncPrefs.setSyncMode(SyncMode.Enabled_WifiOrMobileNetwork);
        SyncPrefs.setLastSuccessTime(0);
        SyncScheduler.allowSyncNow();
        IabHelper.setPurchasedForTest(true);
        PremiumHelper.grantPremium(app);
        try {
            // The connectivity broadcast reaches the receiver when the main looper idles, and
            // drainBackground then lets its background work finish.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            drainBackground();
            // Exactly one sync request reached the resolver for the local sync account.
            assertEquals(1, ShadowContentResolver.getStatus(SyncAccount.getSyncAccount(), AUTHORITY, true).syncRequests);
        } finally {
            IabHelper.setPurchasedForTest(false);
            PremiumHelper.revokePremium(app);
        }
    }

    @Test
    public void errorPaths() throws Exception {
        // The account gives no token: the user has to grant access, and MainActivity is asked to.
        AccountManager.get(app).invalidateAuthToken("com.google", "token-1");
        List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("net.dalbetro.android.mydiary.SYNC_AUTH_REQUIRED"));
        // The sync stores Failure_Auth, and the auth-required local broadcast carries an Intent
        // extra.
        syncNow();
        assertEquals(SyncStatus.Failure_Auth, SyncPrefs.getSyncStatus().status);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(sent.get(0).getParcelableExtra("Intent"));

        // The Drive server is gone.
        AccountManager.get(app).setAuthToken(new Account(USER, "com.google"), new DriveAccount(app).getCredential().getScope(), "token-2");
        server.stop();
        syncNow();
        assertEquals(SyncStatus.Failure, SyncPrefs.getSyncStatus().status);
        assertEquals(app.getString(R.string.network_error), SyncPrefs.getSyncStatus().message);

        // The Drive server answers with a server error (after the code's retries).
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            byte[] body = "{\"error\":{\"code\":500,\"message\":\"Backend Error\"}}".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        // Points the app at the failing server; tearDown clears this property afterwards.
        System.setProperty("mydiary.drive.url", "http://127.0.0.1:" + failing.getAddress().getPort() + "/");
        syncNow();
        // The failing server is stopped at once, with no delay, after the sync.
        failing.stop(0);
        assertEquals(SyncStatus.Failure, SyncPrefs.getSyncStatus().status);
        assertEquals(app.getString(R.string.google_drive_error), SyncPrefs.getSyncStatus().message);

        // No Google Play services on the device.
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        syncNow();
        assertEquals(SyncStatus.Failure_GooglePlayServices, SyncPrefs.getSyncStatus().status);

        // The chosen account has left the device.
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        // ensureSyncAccount inside syncNow adds the local sync account back, so only the Google
        // account is missing, and the sync stores Failure_NoGoogleAccount.
        syncNow();
        assertEquals(SyncStatus.Failure_NoGoogleAccount, SyncPrefs.getSyncStatus().status);
    }
}
