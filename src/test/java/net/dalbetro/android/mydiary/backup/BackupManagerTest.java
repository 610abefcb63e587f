/*
 * Robolectric tests of the diary's backups. They cover creating and verifying an archive,
 * restoring chosen entries from it and reading a backup's date. They also check that archives
 * which are missing, lack a header, name another app or carry version 2 are refused. setUp grants
 * storage permission, marks external storage as mounted, and stores one folder and two entries
 * through the application's repository. writeZip builds hand-made archives in the backup
 * directory, so the refusal cases can be fed to verifyBackup by name.
 */
package net.dalbetro.android.mydiary.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.task.TasksTest;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.task.RestoreEntriesTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupManagerTest {
    private MyDiaryApp app;
    private DiaryRepository db;
    private BackupManager manager;
    private Folder folder;
    private Entry first;
    private Entry second;

    @Before
    public void setUp() {
        app = (MyDiaryApp) RuntimeEnvironment.getApplication();
        // Permission and the mounted state are set before any backup call, because backup files
        // live under the external storage directory (see backupFile).
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        db = app.getDataStore();
        manager = app.getBackupManager();

        folder = new Folder();
        folder.setName("Trips");
        folder.setPosition(8);
        db.saveFolder(folder);
        first = saveEntry("Lisbon", "Tram 28\nand pastries", folder);
        second = saveEntry("Home", "Quiet day", null);
    }

    private Entry saveEntry(String title, String content, Folder entryFolder) {
        Entry entry = new Entry();
        entry.setTitle(title);
        entry.setContent(content);
        entry.setFolder(entryFolder);
        db.saveEntry(entry);
        return entry;
    }

    /**
     * Resolves a name inside BackupConstants.backupPath under external storage, which is where
     * writeZip writes.
     */
    private File backupFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), BackupConstants.backupPath + File.separator + name);
    }

    /**
     * Writes an archive with an optional backup.json header and a folders.json holding an empty
     * list; a null header leaves backup.json out entirely. It returns the bare name because
     * verifyBackup takes names, not paths.
     */
    private String writeZip(String name, String header) throws Exception {
        File file = backupFile(name);
        file.getParentFile().mkdirs();
        // try-with-resources closes the stream, and with it the last zip entry, before the name is
        // returned.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            if (header != null) {
                zip.putNextEntry(new ZipEntry("backup.json"));
                zip.write(header.getBytes("UTF-8"));
            }
            zip.putNextEntry(new ZipEntry("folders.json"));
            zip.write("[]".getBytes("UTF-8"));
            zip.closeEntry();
        }
        return name;
    }

    @Test
    public void chosenEntriesAreRestoredAsNewOrOverTheSameId() {
        // The backup is taken before the title change, so it still holds "Lisbon".
        String name = manager.createBackup();
        assertTrue(manager.verifyBackup(name));
        first.setTitle("Changed");
        db.updateEntry(first);
        long before = db.getEntryCount();
        TasksTest.Host activity = Robolectric.buildActivity(TasksTest.Host.class).setup().get();

        // With true, the chosen entry comes back as a new entry: the count rises by one, and the
        // stored entry under the old id keeps "Changed".
        assertTrue(new RestoreEntriesTask(activity, new long[] { first.getId() }, true).execute());
        assertEquals(before + 1, db.getEntryCount());
        assertEquals("Changed", db.getEntry(first.getId()).getTitle());

        // With false, the entry is written over the same id: the count stays where the first
        // restore left it, and the title returns to "Lisbon".
        assertTrue(new RestoreEntriesTask(activity, new long[] { first.getId() }, false).execute());
        assertEquals(before + 1, db.getEntryCount());
        assertEquals("Lisbon", db.getEntry(first.getId()).getTitle());
        manager.closeDatabase();
    }

    @Test
    public void backupDateComesFromItsNameOrElseTheFileTime() {
        BackupFileInfo info = new BackupFileInfo();
        info.setLastModified(1000L);
        // The name carries 20240310_1030, which is read as 10 March 2024 at 10:30; the trailing _2
        // does not change the date.
        info.setName("MyDiaryBackup_20240310_1030_2.bkp");
        Calendar date = info.getCalendar();
        assertEquals(2024, date.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, date.get(Calendar.MONTH));
        assertEquals(10, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, date.get(Calendar.MINUTE));

        // A name without that pattern falls back to the lastModified value of 1000 ms.
        info.setName("copy of backup.bkp");
        assertEquals(1000L, info.getCalendar().getTimeInMillis());
    }

    @Test
    public void missingForeignAndNewerBackupsAreRefused() throws Exception {
        // No file of this name was written, so the restore fails. Its message starts with the
        // restore-failed text and ends with the corrupt-file text.
        assertFalse(manager.restoreBackup("MyDiaryBackup_20200101_1200.bkp", false));
        assertTrue(manager.getErrorMessage().startsWith(app.getString(R.string.restore_backup_failed)));
        assertTrue(manager.getErrorMessage().endsWith(app.getString(R.string.file_is_corrupt)));

        // An archive without a backup.json header is reported as an invalid backup file.
        assertFalse(manager.verifyBackup(writeZip("noheader.bkp", null)));
        assertEquals(app.getString(R.string.invalid_backup_file), manager.getErrorMessage());

        // A header naming another app gets the same invalid-file message.
        assertFalse(manager.verifyBackup(writeZip("foreign.bkp", "{\"appName\":\"other.app\",\"version\":1}")));
        assertEquals(app.getString(R.string.invalid_backup_file), manager.getErrorMessage());

        // The right app name with version 2 gets the version-mismatch message instead, formatted
        // with the app's name.
        assertFalse(manager.verifyBackup(writeZip("newer.bkp", "{\"appName\":\"dalbetro.mydiary\",\"version\":2}")));
        assertEquals(app.getString(R.string.backup_version_mismatch, app.getString(R.string.my_diary)), manager.getErrorMessage());

        // None of them touched the diary.
        assertEquals("Lisbon", db.getEntry(first.getId()).getTitle());
    }
}
