/*
 * Exercises the backup management screen end to end under Robolectric. setUp grants the storage
 * permission, mounts external storage, seeds a folder with one entry in it and one entry without a
 * folder, and only then starts ManageBackupsActivity, so every test begins with a live screen over
 * known data. createFromMenu takes one backup through the menu, its confirmation and the info
 * dialog, and returns the file name. popup opens a row's overflow menu and picks an item, and
 * restoreWhole chains the restore options with the final confirmation. Results are checked on
 * screen and through the repository and BackupManager.
 */
package net.dalbetro.android.mydiary.controller.backup;

import static net.dalbetro.android.mydiary.controller.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.backup.BackupFileInfo;
import net.dalbetro.android.mydiary.backup.BackupManager;
import net.dalbetro.android.mydiary.controller.entrylist.EntryListFragment;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.inappbilling.PremiumHelper;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Folder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupScreensTest {
    private MyDiaryApp app;
    private DiaryRepository db;
    private BackupManager manager;
    private ManageBackupsActivity activity;
    /**
     * Seeded in setUp: first lies in trips and second has no folder, so a restore can be checked
     * for the folder link as well as the text.
     */
    private Folder trips;
    private Entry first;
    private Entry second;

    @Before
    public void setUp() {
        app = app();
        // The storage permission is the host's to grant.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Set, like the permission, before the activity is built, so the screen starts with
        // storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        db = app.getDataStore();
        manager = app.getBackupManager();
        trips = folder("Trips");
        first = entry("Lisbon", "Tram 28", trips);
        second = entry("Home", "Quiet day", null);
        // Built after the seed data exists, so a backup taken later holds both entries and the
        // folder.
        activity = Robolectric.buildActivity(ManageBackupsActivity.class).setup().get();
        idle();
    }

    private ListView backupList() {
        return activity.findViewById(android.R.id.list);
    }

    /**
     * Takes one backup the way a user would and returns its file name.
     */
    private String createFromMenu() {
        shadowOf(activity).clickMenuItem(R.id.miBackup);
        // The menu item opens a confirmation tagged createBackup; confirming it runs the backup,
        // and the info dialog that follows must appear before it is dismissed.
        confirm(activity, "createBackup");
        BackupInfoFragment info = (BackupInfoFragment) dialog(activity, "backupInfo");
        assertNotNull(info);
        info.dismiss();
        idle();
        // Exactly one file must exist, since each test takes at most one backup, so that file is
        // the one just created.
        List<BackupFileInfo> backups = manager.listBackups();
        assertEquals(1, backups.size());
        return backups.get(0).getName();
    }

    private void popup(String fileName, int itemId) {
        // A fresh view carries the file name in its tag, the same tag the adapter puts on each
        // row's ivMore view (asserted in the first test), so the activity can tell which backup
        // the menu is for.
        View more = new View(activity);
        more.setTag(fileName);
        activity.onSdCardMoreClick(more);
        // Robolectric keeps the most recently shown popup, so the menu that onSdCardMoreClick
        // opened can be driven directly by item id.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /**
     * Restores a whole backup: the replace flag is set on the options dialog's checkbox before
     * that dialog is confirmed, and a second dialog tagged confirm must then be accepted before
     * the restore runs.
     */
    private void restoreWhole(String name, boolean replace) {
        popup(name, R.id.miRestore);
        ((CheckBox) dialog(activity, "restoreBackupOptions").getDialog().findViewById(R.id.cbReplaceExistingData)).setChecked(replace);
        confirm(activity, "restoreBackupOptions");
        confirm(activity, "confirm");
        idle();
    }

    @Test
    public void createsListsShowsDetailsSendsAndDeletesABackup() throws Exception {
        String name = createFromMenu();
        assertTrue(name.startsWith("MyDiaryBackup_") && name.endsWith(".bkp"));

        ListView list = backupList();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(name, ((TextView) row.findViewById(R.id.tvFileName)).getText().toString());
        // The overflow button's tag holds the file name, which popup() relies on.
        assertEquals(name, row.findViewById(R.id.ivMore).getTag());

        // Tapping a row opens the info dialog for that backup.
        list.performItemClick(row, 0, 0);
        assertNotNull(dialog(activity, "backupInfo"));
        dialog(activity, "backupInfo").dismiss();

        // Prepares a handler for the zip type before Send is chosen.
        sendHandler("application/zip");
        popup(name, R.id.miSend);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser; the actual send intent sits in its EXTRA_INTENT and
        // carries the backup as its stream, whose URI ends with the file name.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith(name));

        // Deleting needs the deleteBackup confirmation; afterwards the manager lists no backups
        // and the adapter is refreshed to zero rows.
        popup(name, R.id.miDelete);
        confirm(activity, "deleteBackup");
        assertTrue(manager.listBackups().isEmpty());
        assertEquals(0, backupList().getAdapter().getCount());
    }

    @Test
    public void withoutStoragePermissionTheBackupAsksAndWarnsOnDenial() {
        // Revoked after setUp's grant, so the check happens when the menu item is tapped.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.miBackup);
        idle();
        // No confirmation appears; a permission request is made instead, and the test pins its
        // request code.
        assertNull(dialog(activity, "createBackup"));
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The result is delivered by hand with that same code; a denial must show the warning
        // dialog and leave no backup behind.
        activity.onRequestPermissionsResult(101, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertNotNull(dialog(activity, "permissionWarning"));
        assertTrue(manager.listBackups().isEmpty());
    }

    @Test
    public void restoresAWholeBackupIntoAnEmptiedDiaryThenReplacesAChange() {
        String name = createFromMenu();
        // Empties the diary after the backup so the first restore has nothing to clash with.
        db.deleteEntries(new long[] { first.getId(), second.getId() });
        db.deleteFolder(db.getFolder(trips.getId()));
        assertEquals(0, db.getEntryIds().length);

        ShadowToast.reset();
        restoreWhole(name, false);
        assertEquals(app.getString(R.string.restore_backup_success), ShadowToast.getTextOfLatestToast());
        // Restored rows keep their ids: the folder and entries are found under the ids from setUp,
        // and first points to trips again.
        assertEquals("Trips", db.getFolder(trips.getId()).getName());
        assertEquals("Lisbon", db.getEntry(first.getId()).getTitle());
        assertEquals(trips.getId(), db.getEntry(first.getId()).getFolder().getId());
        assertEquals("Quiet day", db.getEntry(second.getId()).getContent());

        // Without replace, an entry that already exists keeps its local change (Porto survives);
        // with replace, the backup's title Lisbon wins.
        Entry changed = db.getEntry(first.getId());
        changed.setTitle("Porto");
        db.updateEntry(changed);
        restoreWhole(name, false);
        assertEquals("Porto", db.getEntry(first.getId()).getTitle());
        restoreWhole(name, true);
        assertEquals("Lisbon", db.getEntry(first.getId()).getTitle());
    }

    @Test
    public void previewAsksForPremiumThenRestoresAChosenEntry() {
        String name = createFromMenu();

        // Without premium the Preview item shows the premium dialog and does not open the preview.
        popup(name, R.id.miPreview);
        assertNotNull(dialog(activity, "premiumFeature"));
        assertNull(dialog(activity, "previewBackup"));
        dialog(activity, "premiumFeature").dismiss();

        // The test's own paid call.
        PremiumHelper.setSettings(db);
        PremiumHelper.grantPremium(app);
        popup(name, R.id.miPreview);
        // With premium, Preview starts PreviewBackupActivity and passes the file name under
        // BackupFileName.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewBackupActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(name, preview.getStringExtra("BackupFileName"));

        // Makes the live diary differ from the backup (first renamed, a third entry added), so the
        // preview must show the backup's two entries and its text.
        Entry changed = db.getEntry(first.getId());
        changed.setTitle("Porto");
        db.updateEntry(changed);
        entry("Later", "Not in the backup", null);
        PreviewBackupActivity list = Robolectric.buildActivity(PreviewBackupActivity.class, preview).setup().get();
        idle();
        assertEquals(2, ((EntryListFragment) list.getFragmentManager().findFragmentById(R.id.entry_list_container)).getEntryCount());
        // The floating button offers the whole-backup restore options under a lower-case tag.
        list.onFloatingActionButtonClick(null);
        assertNotNull(dialog(list, "restorebackupoptions"));
        // The entry preview gets the backup file, the entry to show and the ids it can page
        // through.
        Intent intent = new Intent(app, PreviewEntryActivity.class).putExtra("BackupFileName", name)
                .putExtra("EntryId", first.getId()).putExtra("EntryIds", new long[] { first.getId(), second.getId() });
        PreviewEntryActivity entry = Robolectric.buildActivity(PreviewEntryActivity.class, intent).setup().get();
        idle();
        // Lisbon rather than Porto shows the screen reads from the backup.
        assertEquals("Lisbon", ((TextView) entry.findViewById(R.id.tvTitle)).getText().toString());

        shadowOf(entry).clickMenuItem(R.id.miRestore);
        CheckBox createNew = dialog(entry, "restoreentriesoptions").getDialog().findViewById(R.id.cbCreateNew);
        // Create new is off by default, so the restore writes the backup's version over the
        // existing entry: the title returns to Lisbon and the count stays 3 (first, second and
        // Later), with no copy added.
        assertFalse(createNew.isChecked());
        confirm(entry, "restoreentriesoptions");
        confirm(entry, "confirm");
        assertEquals("Lisbon", db.getEntry(first.getId()).getTitle());
        assertEquals(3, db.getEntryIds().length);
        manager.closeDatabase();
    }
}
