/*
 * Tests the SQLite-backed repository under Robolectric. A fresh database seeds seven built-in
 * folders. Entries move through save, update, star, trash, restore and delete, and deleted
 * folders, tags and entries leave rows behind that can still be counted. Search matches words, and
 * cursors and id lists cover more ids than one IN batch. Security and sync values are written
 * through one instance and read back through a new DiaryDatabase on the same file, and the raw
 * file is checked to show the PIN is not stored as typed.
 */
package net.dalbetro.android.mydiary.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.dalbetro.android.mydiary.DiaryConstants.AutoLockDelay;
import net.dalbetro.android.mydiary.DiaryConstants.LockType;
import net.dalbetro.android.mydiary.DiaryConstants.ReminderInterval;
import net.dalbetro.android.mydiary.DiaryConstants.SyncMode;
import net.dalbetro.android.mydiary.DiaryConstants.SyncStatus;
import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.EntryCursor;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.model.Tag;
import net.dalbetro.android.mydiary.prefs.FolderNames;
import net.dalbetro.android.mydiary.prefs.YearQuarter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiaryDatabaseTest {
    private MyDiaryApp app;
    private DiaryRepository db;

    @Before
    public void setUp() {
        // db is the application's own store. Tests that reopen build a second DiaryDatabase on the
        // same file and close it again.
        app = (MyDiaryApp) RuntimeEnvironment.getApplication();
        db = app.getDataStore();
    }

    /**
     * An unsaved entry. Its id is filled in by saveEntry.
     */
    private Entry newEntry(String title, String content) {
        Entry entry = new Entry();
        entry.setTitle(title);
        entry.setContent(content);
        return entry;
    }

    private Folder saveFolder(String name) {
        Folder folder = new Folder();
        folder.setName(name);
        db.saveFolder(folder);
        return folder;
    }

    private Tag saveTag(String name) {
        Tag tag = new Tag();
        tag.setName(name);
        db.saveTag(tag);
        return tag;
    }

    @Test
    public void newDatabaseHoldsFoldersOneToSevenShownUnderBuiltInNames() {
        List<Folder> folders = db.getFolders();
        long[] ids = new long[folders.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = folders.get(i).getId();
        }
        // Sorted because only the set of ids 1 to 7 is checked, not the order getFolders returns.
        Arrays.sort(ids);
        assertArrayEquals(new long[] {1, 2, 3, 4, 5, 6, 7}, ids);

        FolderNames.refreshStrings(app);
        Folder first = db.getFolder(1);
        // A built-in folder stores an empty name. After refreshStrings FolderNames shows a
        // built-in name for it, but once a name is stored, that name is shown instead.
        assertEquals("", first.getName());
        assertEquals("Personal", FolderNames.nameOfFolder(first));
        first.setName("Mine");
        assertTrue(db.updateFolder(first));
        assertEquals("Mine", FolderNames.nameOfFolder(db.getFolder(1)));
        // Reopening the existing file seeds nothing twice.
        DiaryRepository reopened = new DiaryDatabase(app);
        assertEquals(7, reopened.getFolderCount());
        reopened.close();
    }

    @Test
    public void entryIsSavedUpdatedStarredTrashedRestoredAndDeleted() {
        Folder folder = db.getFolder(2);
        Tag tag = saveTag("holiday");
        Entry entry = newEntry("Day one", "Sunny");
        entry.setFolder(folder);
        entry.setTags(new HashSet<>(Collections.singleton(tag)));
        // saveEntry returns a positive value and fills in the entry's id, which the rest of the
        // test reads.
        assertTrue(db.saveEntry(entry) > 0);
        long id = entry.getId();

        Entry read = db.getEntry(id);
        assertEquals("Day one", read.getTitle());
        assertEquals("Sunny", read.getContent());
        assertEquals(2, read.getFolder().getId());
        assertEquals(tag, read.getTags().iterator().next());
        assertTrue(db.exists(id));

        read.setTitle("Day one, later");
        assertTrue(db.updateEntry(read));
        assertEquals("Day one, later", db.getEntry(id).getTitle());

        assertTrue(db.setStarred(new long[] {id}, true));
        assertTrue(db.getEntry(id).isStarred());
        // Starring places the entry in the Starred section count.
        assertEquals(1, db.countEntries(DiarySection.Starred));

        assertTrue(db.setTrashed(new long[] {id}, true));
        // Trashing removes the entry from both Entries and Starred and counts it under Trash.
        // Restoring below reverses that.
        assertEquals(0, db.countEntries(DiarySection.Entries));
        assertEquals(0, db.countEntries(DiarySection.Starred));
        assertEquals(1, db.countEntries(DiarySection.Trash));

        assertTrue(db.setTrashed(new long[] {id}, false));
        assertEquals(1, db.countEntries(DiarySection.Entries));
        assertEquals(0, db.countEntries(DiarySection.Trash));

        // The quarter key is taken before the delete so the leftover row can be counted by it.
        YearQuarter quarter = entry.getKey();
        assertTrue(db.deleteEntries(new long[] {id}));
        assertNull(db.getEntry(id));
        // Deleting also removes the entry's tag links.
        assertEquals(0, db.getEntryIdsByTag(tag.getId()).length);
        // The delete leaves a tombstone for sync.
        assertEquals(1, db.countTrashedByYearMonth(quarter));
        List<Entry> withDeleted = db.getEntriesByYearMonth(quarter, true);
        assertEquals(1, withDeleted.size());
        // Passing true includes deleted rows, which keep the old id and report isDeleted.
        assertTrue(withDeleted.get(0).isDeleted());
        assertEquals(id, withDeleted.get(0).getId());
    }

    @Test
    public void foldersAndTagsAreCreatedRenamedAndDeleted() {
        Folder folder = saveFolder("Work");
        Tag tag = saveTag("idea");
        Entry entry = newEntry("Plan", "");
        entry.setFolder(folder);
        entry.setTags(new HashSet<>(Collections.singleton(tag)));
        db.saveEntry(entry);
        assertArrayEquals(new long[] {entry.getId()}, db.getEntryIdsByFolder(folder.getId()));
        assertArrayEquals(new long[] {entry.getId()}, db.getEntryIdsByTag(tag.getId()));
        // Tag ids are not folder ids.
        assertEquals(0, db.getEntryIdsByTag(folder.getId()).length);

        folder.setName("Office");
        assertTrue(db.updateFolder(folder));
        assertEquals("Office", db.getFolder(folder.getId()).getName());
        tag.setName("ideas");
        assertTrue(db.updateTag(tag));
        assertEquals("ideas", db.getTag(tag.getId()).getName());
        assertEquals(1, db.getTagCount());

        // Folders and tags leave deleted rows behind. The visible lists drop them and the deleted
        // counts rise to 1. The list that includes trashed folders holds the 7 built-ins plus the
        // deleted one, 8 in all.
        assertTrue(db.deleteFolder(folder));
        assertTrue(db.deleteTag(tag));
        assertEquals(7, db.getFolders().size());
        assertEquals(0, db.getTags().size());
        assertEquals(0, db.getEntryIdsByFolder(folder.getId()).length);
        assertEquals(0, db.getEntryIdsByTag(tag.getId()).length);
        // The entry survives the folder's delete with its folder cleared.
        assertNull(db.getEntry(entry.getId()).getFolder());
        assertEquals(1, db.getDeletedFolderCount());
        assertEquals(1, db.getDeletedTagCount());
        assertEquals(8, db.getFoldersIncludingTrashed(true).size());
    }

    @Test
    public void searchNeedsEveryWordInTitleOrContentAndSkipsTheTrash() {
        // Three entries: both holds both words, one holds only apple, and trashed holds both words
        // but is trashed.
        Entry both = newEntry("Apple pie", "Baked with Grandma");
        Entry one = newEntry("Apple", "raw");
        Entry trashed = newEntry("apple pie", "grandma");
        db.saveEntry(both);
        db.saveEntry(one);
        db.saveEntry(trashed);
        db.setTrashed(new long[] {trashed.getId()}, true);

        // Every word must match, ignoring case, somewhere in the title or the content. "APPLE
        // grandma" finds only both, since one lacks grandma and trashed entries are skipped.
        assertEquals(Collections.singleton(both.getId()), db.searchEntryIds("APPLE grandma"));
        // Leading and trailing spaces are ignored, so the single word apple finds the two
        // untrashed entries.
        assertEquals(new HashSet<>(Arrays.asList(both.getId(), one.getId())), db.searchEntryIds(" apple "));
        assertTrue(db.searchEntryIds("pear").isEmpty());
    }

    @Test
    public void entryCursorAndIdListsCoverEveryPage() {
        Folder folder = saveFolder("Trips");
        Tag b = saveTag("b");
        Tag a = saveTag("a");
        // The 501 inserts run in one transaction, and the explicit ids 1 to 501 let the checks
        // below name entries directly.
        db.beginTransaction();
        for (long id = 1; id <= 501; id++) {
            Entry entry = newEntry("Entry " + id, "text");
            entry.setId(id);
            if (id == 501) {
                entry.setFolder(folder);
                // Tag b is saved before a, so its id is lower, yet the names read back as "a, b".
                // The names are therefore ordered by name, not by id.
                entry.setTags(new HashSet<>(Arrays.asList(a, b)));
            }
            db.saveEntry(entry);
        }
        db.endTransaction(true);

        EntryCursor cursor = db.getEntryCursor();
        assertEquals(501, cursor.getCount());
        HashSet<Long> seen = new HashSet<>();
        while (cursor.moveToNext()) {
            seen.add(cursor.getId());
            if (cursor.getId() == 501) {
                assertEquals("Trips", cursor.getFolderName());
                assertEquals("a, b", cursor.getTagNames());
                assertTrue(cursor.hasTag(a.getId()));
            } else if (cursor.getId() == 1) {
                // An entry without a folder reports folder id 0 and empty tag names.
                assertEquals(0, cursor.getFolderId());
                assertEquals("", cursor.getTagNames());
            }
        }
        cursor.close();
        // The set holds 501 distinct ids, so the cursor neither repeated nor skipped a row.
        assertEquals(501, seen.size());

        // Id lists longer than one IN batch are read and emptied whole.
        long[] ids = new long[501];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i + 1;
        }
        // Both reading and deleting must handle all 501 ids. Afterwards every entry is a leftover
        // deleted row in the current quarter.
        assertEquals(501, db.getEntries(ids, false).size());
        assertTrue(db.deleteEntries(ids));
        assertEquals(0, db.getEntryCount());
        assertEquals(501, db.countTrashedByYearMonth(new YearQuarter(System.currentTimeMillis())));
    }

    @Test
    public void securityValuesAreStoredEncodedAndReadBack() {
        db.beginTransaction();
        db.setLockType(LockType.Pin);
        db.setPin("1234");
        db.setPinHint("year");
        // The non-ASCII password checks that stored text keeps its characters on the way back out.
        db.setPassword("pässwörd");
        db.setRecoveryEmailAddress("me@example.org");
        db.setRecoveryOneTimeCode("X1Y2");
        db.setLockDelay(AutoLockDelay.Delay_1_minute);
        db.setUnlockWithFingerprint(true);
        db.setEnabled(true);
        db.endTransaction(true);

        // A new instance on the same file reads every value back, so the values were committed to
        // the file, not just held in memory.
        DiaryRepository reopened = new DiaryDatabase(app);
        assertEquals(LockType.Pin, reopened.getLockType());
        assertEquals("1234", reopened.getPin());
        assertEquals("year", reopened.getPinHint());
        assertEquals("pässwörd", reopened.getPassword());
        assertEquals("me@example.org", reopened.getRecoveryEmailAddress());
        assertEquals("X1Y2", reopened.getRecoveryOneTimeCode());
        assertEquals(AutoLockDelay.Delay_1_minute, reopened.getAutoLockDelay());
        assertTrue(reopened.isUnlockWithFingerprint());
        assertTrue(reopened.isEnabled());
        reopened.close();

        // Opens the file read-only to look at the stored pin value, which must differ from the
        // digits that were set.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(app.getDatabasePath("mydiary.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = raw.rawQuery("SELECT value FROM security WHERE key = ?", new String[] {"pin"});
        assertTrue(cursor.moveToFirst());
        assertNotEquals("1234", cursor.getString(0));
        cursor.close();
        raw.close();

        // These setters run outside any transaction, yet a reopened instance sees the changes, so
        // single writes are committed on their own.
        db.setPin("");
        db.setEnabled(false);
        reopened = new DiaryDatabase(app);
        assertEquals("", reopened.getPin());
        assertFalse(reopened.isEnabled());
        reopened.close();
    }

    @Test
    public void syncBookkeepingIsKeptPerAccount() {
        YearQuarter quarter = new YearQuarter("2016-Q2");
        // Versions are kept per account and quarter, so the 99 set for b does not touch a's
        // values.
        db.setLocalEntriesVersion("a@x", quarter, 11);
        db.setRemoteEntriesVersion("a@x", quarter, 12);
        db.setRemoteEntriesVersion("b@x", quarter, 99);
        assertEquals(11, db.getLocalEntriesVersion("a@x", quarter));
        assertEquals(Collections.singletonMap(quarter, 12L), db.getRemoteEntriesVersions("a@x"));
        // Local changes bump the version of every account that has one.
        db.setLocalEntryVersion(quarter, 20);
        // a's local version for the quarter is now 20, replacing the 11 set above.
        assertEquals(Collections.singletonMap(quarter, 20L), db.getLocalEntriesVersions("a@x"));
        // Deleting a remote version by quarter alone clears it for every account, b's 99 included.
        db.deleteRemoteEntryVersion(quarter);
        assertTrue(db.getRemoteEntriesVersions("b@x").isEmpty());

        db.setLocalFoldersVersionFor("a@x", 5);
        db.setRemoteFoldersVersion("a@x", 6);
        db.setLocalTagsVersion("a@x", 7);
        db.setRemoteTagsVersion("a@x", 8);
        db.setRemoteModifiedDate("a@x", 9);
        assertEquals(5, db.getLocalFoldersVersion("a@x"));
        assertEquals(6, db.getRemoteFoldersVersion("a@x"));
        assertEquals(7, db.getLocalTagsVersion("a@x"));
        assertEquals(8, db.getRemoteTagsVersion("a@x"));
        assertEquals(9, db.getRemoteModifiedDate("a@x"));
        // These setters take no account, yet they overwrite a's values: folders go from 5 to 15
        // and tags from 7 to 17.
        db.setLocalFoldersVersion(15);
        db.setLocalTagsVersionDefault(17);
        assertEquals(15, db.getLocalFoldersVersion("a@x"));
        assertEquals(17, db.getLocalTagsVersion("a@x"));

        // A first remote version is kept for its own account only.
        db.setRemoteVersion("new@x", 42);
        assertEquals(42, db.getRemoteVersion("new@x"));
        assertNotEquals(42, db.getRemoteVersion("a@x"));

        // Before anything is set, the auto-sync frequency reads as every hour.
        assertEquals(ReminderInterval.Every_1_hour, db.getAutoSyncFrequency());
        db.setSyncAccountName("a@x");
        db.setAutoSyncType(SyncMode.Enabled_WifiOnly);
        db.setAutoSyncFrequency(ReminderInterval.Every_6_hours);
        db.setAutoSyncRequested(true);
        db.setLastSyncResult(SyncStatus.Failure_Auth);
        db.setLastSyncMessage("denied");
        db.setLastSyncStartTime(100);
        db.setLastSyncFinishTime(200);
        // A fresh instance must read back every sync setting written above.
        DiaryRepository reopened = new DiaryDatabase(app);
        assertEquals("a@x", reopened.getSyncAccountName());
        assertEquals(SyncMode.Enabled_WifiOnly, reopened.getAutoSyncType());
        assertEquals(ReminderInterval.Every_6_hours, reopened.getAutoSyncFrequency());
        assertTrue(reopened.isAutoSyncRequested());
        assertEquals(SyncStatus.Failure_Auth, reopened.getLastSyncResult());
        assertEquals("denied", reopened.getLastSyncMessage());
        assertEquals(100, reopened.getLastSyncStartTime());
        assertEquals(200, reopened.getLastSyncFinishTime());
        reopened.close();
    }
}
