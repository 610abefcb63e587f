/*
 * Implements the diary repository on one SQLite database: entries, folders and tags with their
 * link and trash tables, sync versions and sync status, and lock settings. Most methods pass
 * straight through to one table object. Reading an entry attaches its folder and tags from the
 * link tables, and saving rewrites those links after the entry row. Multi-table writes each run in
 * their own transaction on the single writable connection. Callers can also group several calls
 * with beginTransaction and endTransaction(boolean). The entry list, the search and the tag and
 * folder summaries are built here as raw SQL.
 */
package net.dalbetro.android.mydiary.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.EntryCursor;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.model.FolderCursor;
import net.dalbetro.android.mydiary.model.Tag;
import net.dalbetro.android.mydiary.model.TagCursor;
import net.dalbetro.android.mydiary.prefs.DateFormatter;
import net.dalbetro.android.mydiary.prefs.YearQuarter;
import net.dalbetro.android.util.Logger;
import net.dalbetro.android.util.PagedQuery;
import net.dalbetro.android.util.StringUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Repository over one SQLite database. Every DAO is built from the same helper, and the
 * multi-table writes below wrap their DAO calls in a transaction on db, so those calls commit or
 * roll back together.
 */
public class BaseDiaryDatabase implements DiaryRepository {

    /**
     * Kept so every table object below is built from the same helper; protected, like folderTable,
     * so subclasses can reach it.
     */
    protected DiaryOpenHelper helper;
    private EntryDao entryTable;
    private DeletedEntryDao deletedEntryTable;
    protected FolderDao folderTable;
    private DeletedFolderDao deletedFolderTable;
    private EntryFolderDao entryFolderTable;
    private TagDao tagTable;
    private DeletedTagDao deletedTagTable;
    private EntryTagDao entryTagTable;
    private SyncTable syncTable;
    private SyncInfoTable syncInfoTable;
    private SecurityStore appSettingsTable;
    private DevicePreferenceDao preferencesTable;
    /**
     * The single writable connection used for every transaction and every raw query in this class.
     */
    private SQLiteDatabase db;

    public BaseDiaryDatabase(DiaryOpenHelper helper) {
        this.helper = helper;
        // The writable database is opened once here and held until close(). beginTransaction and
        // endTransaction must be called on this same connection.
        db = this.helper.getWritableDatabase();
        // All twelve table objects receive the helper; none is given db directly.
        entryTable = new EntryDao(this.helper);
        deletedEntryTable = new DeletedEntryDao(this.helper);
        folderTable = new FolderDao(this.helper);
        deletedFolderTable = new DeletedFolderDao(this.helper);
        entryFolderTable = new EntryFolderDao(this.helper);
        tagTable = new TagDao(this.helper);
        deletedTagTable = new DeletedTagDao(this.helper);
        entryTagTable = new EntryTagDao(this.helper);
        syncTable = new SyncTable(this.helper);
        syncInfoTable = new SyncInfoTable(this.helper);
        appSettingsTable = new SecurityStore(this.helper);
        preferencesTable = new DevicePreferenceDao(this.helper);
    }

    /**
     * Loads folder and tags for each entry in turn, with a folder-link lookup, a tag-link lookup
     * and any tag fetch per entry; an empty list does nothing.
     */
    private void loadEntries(List<Entry> entries) {
        for (Entry entry : entries) {
            loadEntry(entry);
        }
    }

    /**
     * Attaches folder and tags to an entry already read from the entry table. Timestamps are
     * switched off for the whole load and back on at the end, so setFolder and the tag additions
     * must stay between the two calls.
     */
    private void loadEntry(Entry entry) {
        entry.disableTimestamps();

        // Attach the folder the entry belongs to
        Long folderId = entryFolderTable.getFolderIdByEntry(entry.getId());
        if (folderId != null) {
            entry.setFolder(folderTable.get(folderId));
        }

        // Attach the tags linked to the entry
        long[] tagIds = entryTagTable.getTagIdsByEntry(entry.getId());
        // An entry with no tag links skips the tag lookup. tagIds is read as an array and is
        // expected never to be null.
        if (tagIds.length > 0) {
            // getTagsByIds receives the whole id array in one call, so an entry with many tags
            // still costs a single tag fetch.
            entry.getTags().addAll(tagTable.getTagsByIds(tagIds));
        }

        entry.enableTimestamps();
    }

    /**
     * Replaces the entry's folder link. Any old row is deleted first, so this method leaves at
     * most one link per entry, and a null folder leaves none.
     */
    private void saveFolderLink(Entry entry) {
        // Deleting first means a save with an unchanged folder still rewrites the link row.
        entryFolderTable.deleteByEntryId(entry.getId());
        if (entry.getFolder() != null) {
            // Only the folder's id is stored, so the folder must already have one.
            entryFolderTable.insert(entry.getId(), entry.getFolder().getId());
        }
    }

    /**
     * Rewrites all tag links from entry.getTags(). An empty tag set clears every link. A tag
     * listed twice is inserted twice, because nothing here filters duplicates.
     */
    private void saveTagLinks(Entry entry) {
        // Every link is removed first, so a tag taken off the entry loses its row on the next
        // save.
        entryTagTable.deleteByEntryId(entry.getId());
        for (Tag tag : entry.getTags()) {
            entryTagTable.insert(entry.getId(), tag.getId());
        }
    }

    @Override
    public long getDeletedFolderCount() {
        return deletedFolderTable.count();
    }

    @Override
    public boolean isAutoSyncRequested() {
        // Auto-sync settings and last-sync status come from syncInfoTable, while versions per
        // account and quarter live in syncTable.
        return syncInfoTable.isAutoSyncRequested();
    }

    @Override
    public long getEntryCount() {
        return entryTable.count();
    }

    @Override
    public long getLastSyncStartTime() {
        return syncInfoTable.getLastSyncStartTime();
    }

    @Override
    public DiaryConstants.SyncMode getAutoSyncType() {
        return syncInfoTable.getAutoSyncType();
    }

    @Override
    public DiaryConstants.ReminderInterval getAutoSyncFrequency() {
        return syncInfoTable.getAutoSyncFrequency();
    }

    @Override
    public List<Tag> getTags() {
        // Only live tags; getTagsIncludingTrashed appends the deleted ones.
        return tagTable.getAllTags();
    }

    /**
     * Only flips the trash flag on the entry rows; unlike deleteEntries, nothing is removed and no
     * deleted-entry time is written.
     */
    @Override
    public boolean setTrashed(long[] ids, boolean trashed) {
        return entryTable.setTrashed(ids, trashed);
    }

    @Override
    public boolean deleteEntry(Entry entry) {

        Logger.debug("Delete entry: " + entry.getId());

        boolean success = false;
        // The entry removal and the trash time are written in one transaction. It is committed
        // whatever deleteEntry returns. Only an SQLException rolls it back, and then false is
        // returned. Other exceptions still pass through endTransaction and then propagate.
        db.beginTransaction();
        try {
            // success reports only the entry row removal.
            success = entryTable.deleteEntry(entry);
            // Runs even when deleteEntry returned false, so a trash time is written for the id
            // either way.
            deletedEntryTable.updateTime(entry.getId(), System.currentTimeMillis());
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error("Error deleting entry (transaction rollback)", e);
        } finally {
            // endTransaction must run on every path, or the connection stays inside an open
            // transaction.
            db.endTransaction();
        }
        return success;
    }

    @Override
    public void close() {
        // Closes only the connection held in db; the helper itself is not closed, and the
        // transactions and raw queries here cannot run afterwards.
        db.close();
    }

    @Override
    public Entry getEntry(long id) {
        // A missing id gives null, and loadEntry is skipped for it.
        Entry entry = entryTable.findById(id);
        if (entry != null) {
            loadEntry(entry);
        }
        return entry;
    }

    @Override
    public Set<YearQuarter> getYearMonths(boolean includeTrashed) {
        // The result is a Set, so a quarter present in both live and trashed entries appears once.
        Set<YearQuarter> yearMonths = entryTable.getAllYearMonths();
        if (includeTrashed) {
            yearMonths.addAll(deletedEntryTable.getDistinctYearQuarters());
        }
        return yearMonths;
    }

    @Override
    public long getFolderCount() {
        return folderTable.count();
    }

    @Override
    public long getDeletedTagCount() {
        return deletedTagTable.count();
    }

    @Override
    public Map<YearQuarter, Long> getLocalEntriesVersions(String accountName) {
        return syncTable.getLocalEntriesVersions(accountName);
    }

    /**
     * One row per entry, with its folder and tags flattened into columns. Entries without a folder
     * or tags get NULL in those columns from the LEFT JOINs.
     */
    @Override
    public EntryCursor getEntryCursor() {
        // MessageFormat fills the {n} names once. The two %s are left as they are for PagedQuery
        // to fill as LIMIT and OFFSET. MessageFormat treats a single quote as quoting, so the
        // template must not contain one. Entry ids are paged in the inner subquery before any
        // join, so LIMIT counts entries rather than joined rows: an entry with 3 tags yields 3
        // joined rows but takes one of the 500 slots. GROUP_CONCAT joins tag ids and names with a
        // newline, so tags 4 and 9 give "4\n9".
        String query = MessageFormat.format(
                // SELECT
                "SELECT {0}.{5}, {0}.{6}, {0}.{7}, {0}.{8}, {0}.{9}, {0}.{10}, {0}.{11}, {0}.{12}, "
                        // Folder
                        + "{2}.{5} AS {19}, "
                        // Folder name
                        + "{2}.{17} AS {20}, "
                        // Tag Ids
                        + "GROUP_CONCAT({4}.{5}, \"\n\") AS {21}, "
                        // Tag names
                        + "GROUP_CONCAT({4}.{17}, \"\n\") AS {22} "
                        // FROM
                        + "FROM "
                        // Subquery: get IDs only
                        + "(SELECT {0}.{5} FROM {0} LIMIT %s OFFSET %s) AS TEMP "
                        // JOIN: fetch full data
                        + "JOIN {0} ON TEMP.{5}={0}.{5} "
                        // LEFT JOIN entry <-> folder
                        + "LEFT JOIN {1} ON {0}.{5}={1}.{13} "
                        // LEFT JOIN folder
                        + "LEFT JOIN (SELECT {2}.{5}, {2}.{17} FROM {2}) AS {2} ON {1}.{14}={2}.{5} "
                        // LEFT JOIN entry <-> tag
                        + "LEFT JOIN {3} ON {0}.{5}={3}.{15} "
                        // LEFT JOIN tag
                        + "LEFT JOIN (SELECT {4}.{5}, {4}.{18} FROM {4}) AS {4} ON {3}.{16}={4}.{5} "
                        // GROUP BY entry ID
                        + "GROUP BY {0}.{5}", "entry", // {0}
                "entryFolder", // {1}
                "folder", // {2}
                "entryTag", // {3}
                "tag", // {4}
                "_id", // {5}
                "_created", // {6}
                "dateCreated", // {7}
                "dateUpdated", // {8}
                "title", // {9}
                "contentSnippet", // {10}
                "isStarred", // {11}
                "isTrashed", // {12}
                "entryId", // {13}
                "folderId", // {14}
                "entryId", // {15}
                "tagId", // {16}
                "name", // {17}
                "name", // {18}
                "folderId", // {19}
                "folderName", // {20}
                "tagIds", // {21}
                "tagNames" // {22}
                );

        // Fetched page by page, 500 rows at a time
        return new EntryCursor(
                PagedQuery.queryAllPages(db, query, 500));
    }

    @Override
    public boolean isAutoRestartInterruptedSyncAllowed() {
        return syncInfoTable.isAutoRestartInterruptedSyncAllowed();
    }

    @Override
    public String getPassword() {
        // Lock secrets, hints and recovery values are all read from and written to SecurityStore;
        // nothing is cached in this class.
        return appSettingsTable.getPassword();
    }

    @Override
    public void setSyncAccountName(String value) {
        syncInfoTable.setAccountName(value);
    }

    @Override
    public void setLastSyncMessage(String message) {
        syncInfoTable.setLastSyncMessage(message);
    }

    @Override
    public long getRemoteTagsVersion(String accountName) {
        return syncTable.getRemoteTagsVersion(accountName);
    }

    @Override
    public boolean isEnabled() {
        return appSettingsTable.isEnabled();
    }

    @Override
    public DiaryConstants.LockType getLockType() {
        return appSettingsTable.getLockType();
    }

    @Override
    public List<Folder> getFolders() {
        // Only live folders; getFoldersIncludingTrashed appends the deleted ones.
        return folderTable.getAll();
    }

    @Override
    public String getSyncAccountName() {
        return syncInfoTable.getAccountName();
    }

    @Override
    public String getLastSyncMessage() {
        return syncInfoTable.getLastSyncMessage();
    }

    @Override
    public String getPasswordHint() {
        return appSettingsTable.getPasswordHint();
    }

    @Override
    public long[] getEntryIds() {
        return entryTable.getIds();
    }

    @Override
    public long getTagCount() {
        return tagTable.count();
    }

    @Override
    public DiaryConstants.AutoLockDelay getAutoLockDelay() {
        return appSettingsTable.getLockDelay();
    }

    @Override
    public boolean markTagsChanged(long[] ids) {
        // The flag is set on the entry rows for these ids, not on any tag row.
        return entryTable.markTagsChanged(ids);
    }

    @Override
    public long getLocalFoldersVersion(String accountName) {
        return syncTable.getLocalFoldersVersion(accountName);
    }

    @Override
    public long getLocalTagsVersion(String accountName) {
        return syncTable.getLocalTagsVersion(accountName);
    }

    @Override
    public boolean isUnlockWithFingerprint() {
        return appSettingsTable.isUnlockWithFingerprint();
    }

    @Override
    public void setPinHint(String hint) {
        appSettingsTable.setPinHint(hint);
    }

    @Override
    public void setPassword(String password) {
        appSettingsTable.setPassword(password);
    }

    @Override
    public Boolean getTestDevice() {
        // The boxed Boolean passes on whatever the table returns; unboxing it to boolean would
        // throw if that is null.
        return preferencesTable.isTestDevice();
    }

    @Override
    public long getLastSyncFinishTime() {
        return syncInfoTable.getLastSyncFinishTime();
    }

    @Override
    public String getRecoveryEmailAddress() {
        return appSettingsTable.getRecoveryEmailAddress();
    }

    @Override
    public List<Entry> getEntries(long[] ids, boolean ensureOrder) {
        // Entries come back in the DAO's order unless ensureOrder is set.
        List<Entry> entries = entryTable.findByIds(ids);
        // Folders and tags are attached before any reordering, so both branches return fully
        // loaded entries.
        loadEntries(entries);

        // The result follows the order of ids. For ids {7, 3}, entry 7 comes before entry 3. An id
        // with no row is skipped, and an id repeated in ids repeats its entry. The nested scan
        // makes ids × entries comparisons.
        if (ensureOrder) {
            // Sized to the fetched list; an id repeated in ids can grow it beyond that.
            List<Entry> orderedEntries = new ArrayList<Entry>(entries.size());
            for (long id : ids) {
                for (Entry entry : entries) {
                    if (entry.getId() == id) {
                        orderedEntries.add(entry);
                    }
                }
            }
            return orderedEntries;
        } else {
            return entries;
        }
    }

    @Override
    public void insertDeletedEntry(Entry entry) {
        // Adds a row to the deleted-entry table; saveDeletedEntry updates an existing one instead.
        deletedEntryTable.insertEntry(entry);
    }

    @Override
    public boolean updateEntry(Entry entry) {
        Logger.debug("Update entry: " + entry.getId());

        boolean success = false;
        // Links are rewritten only when the entry row update succeeded. The transaction is still
        // committed when update returns false.
        db.beginTransaction();

        try {
            success = entryTable.update(entry);
            if (success) {
                // Tags are rewritten before the folder link; both use entry.getId(), so the entry
                // must carry its stored id.
                saveTagLinks(entry);
                saveFolderLink(entry);
            }
            // Committed even when update returned false; no link was written in that case.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error("Error updating entry (transaction rollback)", e);
            // Reset so that a rolled-back update is never reported as done.
            success = false;
        } finally {
            db.endTransaction();
        }
        return success;
    }

    @Override
    public long[] getEntryIdsByFolder(long folderId) {
        return entryFolderTable.getEntryIdsByFolder(folderId);
    }

    @Override
    public long[] getEntryIdsByTag(long tagId) {
        return entryTagTable.getEntryIdsByTag(tagId);
    }

    @Override
    public void setLastSyncStartTime(long time) {
        syncInfoTable.setLastSyncStartTime(time);
    }

    /**
     * Returns the ids of non-trashed entries that match every space-separated word, as judged by
     * DateFormatter.matchesQuery. A blank query yields no words, so 0 matches equals 0 words and
     * every non-trashed entry is returned.
     */
    @Override
    public Set<Long> searchEntryIds(String query) {
        // The words are split once and reused for every row of every page.
        String[] words = StringUtils.splitNonEmpty(query, " ");

        Set<Long> results = new HashSet<Long>();

        // Only id, title and content of non-trashed entries are selected, with ids paged in the
        // inner subquery so each page holds at most pageSize entries.
        String queryString = MessageFormat
                .format("SELECT {0}.{1}, {0}.{3}, {0}.{4} "
                        + "FROM "
                        + "(SELECT {0}.{1} FROM {0} WHERE {0}.{2}=0 LIMIT %s OFFSET %s) AS TEMP "
                        + "JOIN {0} ON TEMP.{1}={0}.{1}", "entry", // {0}
                        "_id", // {1}
                        "isTrashed", // {2}
                        "title", // {3}
                        "content" // {4}
                );

        // Rows are read 100 at a time. With 250 entries the pages hold 100, 100 and 50 rows. With
        // exactly 200, a third query runs and returns 0 rows.
        int pageSize = 100;
        int offset = 0;

        EntryCursor cursor;
        do {
            // The two %s become LIMIT and OFFSET for this page, so the second page runs with LIMIT
            // 100 OFFSET 100; the template above must keep exactly two.
            cursor = new EntryCursor(db.rawQuery(
                    String.format(queryString, String.valueOf(pageSize),
                            String.valueOf(offset)), null));
            // An empty page skips matching, and its count of 0 ends the loop.
            if (cursor.moveToFirst()) {
                do {
                    // An entry matches only if every word matches
                    int matches = 0;
                    // Stops at the first word that fails, so matches reaches words.length only
                    // when every word matched.
                    for (String word : words) {
                        // matchesQuery receives the cursor on the current row and decides each
                        // word; what counts as a match is decided there.
                        if (DateFormatter.matchesQuery(cursor, word)) {
                            matches++;
                        } else {
                            break;
                        }
                    }

                    // For the query rain walk, an entry matching only rain stops at 1 of 2 words
                    // and is left out.
                    if (matches == words.length) {
                        // The set drops duplicates, so an id seen on two pages is kept once.
                        results.add(cursor.getId());
                    }
                } while (cursor.moveToNext());
            }

            // offset advances only after a full page. A short page ends the loop.
            if (cursor.getCount() == pageSize) {
                offset += pageSize;
            }
            cursor.close();
        } while (cursor.getCount() == pageSize);

        // Ids come back in no particular order, because a HashSet holds them.
        return results;
    }

    @Override
    public long countTrashedByYearMonth(YearQuarter yearMonth) {
        // Counts rows in the deleted-entry table, not entries carrying the trash flag in the entry
        // table.
        return deletedEntryTable.countByYearQuarter(yearMonth);
    }

    @Override
    public boolean updateTag(Tag tag) {
        // Single-table writes like this run without a transaction of their own, unlike saveTag and
        // deleteTag.
        return tagTable.updateTag(tag);
    }

    @Override
    public void setLocalTagsVersionDefault(long version) {
        syncTable.setLocalTagsVersionDefault(version);
    }

    @Override
    public List<Folder> getFoldersIncludingTrashed(boolean includeTrashed) {
        // Trashed folders are appended after the live ones in the list from getFolders.
        List<Folder> folders = getFolders();
        if (includeTrashed) {
            // addAll writes into the list from getFolders, so that list must be modifiable.
            folders.addAll(deletedFolderTable.getAllDeletedFolders());
        }
        return folders;
    }

    @Override
    public void setAutoSyncRequested(boolean requested) {
        syncInfoTable.setAutoSyncRequested(requested);
    }

    @Override
    public void insertDeletedFolder(Folder folder) {
        deletedFolderTable.insertFolder(folder);
    }

    /**
     * One row per tag, with entryCount equal to the number of non-trashed entries linked to it.
     * COUNT skips the NULLs from the LEFT JOIN, so a tag linked to no entries, or only to trashed
     * ones, shows 0 instead of being dropped.
     */
    @Override
    public TagCursor getTagSummary() {
        // For a tag linked to two live entries and one trashed entry, the trashed link is filtered
        // out in TEMP and entryCount is 2.
        String query = MessageFormat.format("SELECT {0}.{3}, {0}.{4}, "
                + "COUNT(TEMP.{5}) AS {8} FROM {0} " + "LEFT JOIN "
                + "(SELECT {1}.{5} FROM {1} JOIN {2} ON {1}.{6}={2}.{3} WHERE {2}.{7}=0) AS TEMP "
                + "ON {0}.{3}=TEMP.{5} " + "GROUP BY {0}.{3}",
                "tag", // {0}
                "entryTag", // {1}
                "entry", // {2}
                "_id", // {3}
                "name", // {4}
                "tagId", // {5}
                "entryId", // {6}
                "isTrashed", // {7}
                "entryCount" // {8}
        );

        // The cursor is returned open and is the caller's to close.
        return new TagCursor(db.rawQuery(query, null));
    }

    @Override
    public String getPin() {
        return appSettingsTable.getPin();
    }

    @Override
    public void insertDeletedTag(Tag tag) {
        deletedTagTable.insertTag(tag);

    }

    @Override
    public void setPin(String pin) {
        appSettingsTable.setPin(pin);

    }

    @Override
    public long getRemoteFoldersVersion(String accountName) {
        return syncTable.getRemoteFoldersVersion(accountName);
    }

    @Override
    public void setLocalFoldersVersion(long version) {
        // This setter takes no account name, unlike getLocalFoldersVersion and
        // setLocalFoldersVersionFor; which row changes is decided in SyncTable.
        syncTable.setLocalFoldersVersion(version);
    }

    @Override
    public void saveDeletedEntry(Entry entry) {

        deletedEntryTable.updateEntry(entry);
    }

    /**
     * Closes a transaction opened with beginTransaction(). With Android's nested transactions, if
     * any level ends without being marked successful, the outermost end rolls everything back.
     * Passing false therefore discards the whole batch, including writes by methods here that open
     * their own inner transaction.
     */
    @Override
    public void endTransaction(boolean success) {

        if (success) {
            db.setTransactionSuccessful();
        }
        // endTransaction runs on every call, so each beginTransaction must be paired with exactly
        // one call here.
        db.endTransaction();
    }

    @Override
    public void deleteRemoteModifiedDate() {
        syncTable.deleteRemoteModifiedDate();
    }

    @Override
    public long getRemoteEntriesVersion(String accountName, YearQuarter yearMonth) {
        return syncTable.getRemoteEntriesVersion(accountName, yearMonth);
    }

    @Override
    public void updateDeletedFolder(Folder folder) {
        deletedFolderTable.updateFolder(folder);
    }

    @Override
    public boolean exists(long entryId) {
        return entryTable.exists(entryId);
    }

    @Override
    public void setLastSyncFinishTime(long time) {
        syncInfoTable.setLastSyncFinishTime(time);
    }

    @Override
    public void setRemoteEntriesVersion(String accountName, YearQuarter yearMonth, long version) {
        syncTable.setRemoteEntriesVersion(accountName, yearMonth, version);
    }

    @Override
    public boolean setStarred(long[] ids, boolean isStarred) {
        return entryTable.setStarred(ids, isStarred);
    }

    @Override
    public Map<YearQuarter, Long> getRemoteEntriesVersions(String accountName) {
        return syncTable.getRemoteEntriesVersions(accountName);
    }

    @Override
    public List<Tag> getTagsIncludingTrashed(boolean includeTrashed) {
        // Deleted tags are appended after the live ones in the list from getTags.
        List<Tag> tags = getTags();
        if (includeTrashed) {
            tags.addAll(deletedTagTable.getAllDeletedTags());
        }
        return tags;
    }

    @Override
    public List<Entry> getEntriesByYearMonth(YearQuarter yearMonth, boolean includeTrashed) {
        // Only live entries get their folder and tags attached. Trashed entries are appended after
        // loadEntries has run, so they come back without them.
        List<Entry> entries = entryTable.findByYearMonth(yearMonth);
        loadEntries(entries);

        if (includeTrashed) {
            entries.addAll(deletedEntryTable.getEntriesByYearQuarter(yearMonth));
        }
        return entries;
    }

    @Override
    public long getRemoteVersion(String accountName) {
        return syncTable.getRemoteVersion(accountName);
    }

    @Override
    public boolean markFolderChanged(long[] ids) {
        return entryTable.markFolderChanged(ids);
    }

    @Override
    public void setRemoteTagsVersion(String accountName, long version) {
        syncTable.setRemoteTagsVersion(accountName, version);
    }

    @Override
    public void setRemoteModifiedDate(String accountName, long time) {
        syncTable.setRemoteModifiedDate(accountName, time);
    }

    @Override
    public Folder getFolder(long id) {
        // Fetches the folder alone; its entries are found through getEntryIdsByFolder.
        return folderTable.get(id);
    }

    @Override
    public void setRemoteVersion(String accountName, long version) {
        syncTable.setRemoteVersion(accountName, version);
    }

    @Override
    public void setEnabled(boolean flag) {

        appSettingsTable.setEnabled(flag);
    }

    @Override
    public boolean deleteFolder(Folder folder) {
        boolean success = false;
        // The folder removal and its trash time commit together. The transaction is committed
        // whatever deleteFolder returns and rolled back only on an SQLException.
        db.beginTransaction();
        try {
            success = folderTable.delete(folder);
            // Runs whether or not the folder row was removed, so a trash time is written for its
            // id either way.
            deletedFolderTable.updateTime(folder.getId(), System.currentTimeMillis());
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error("Error deleting folder (transaction rollback)", e);
        } finally {
            db.endTransaction();
        }
        return success;
    }

    @Override
    public long saveFolder(Folder folder) {
        // -1 is returned when an SQLException rolls the insert back. Otherwise the value is
        // whatever insertFolder returns.
        long folderId = -1;
        db.beginTransaction();
        try {
            // The id from folderTable.save is returned once the transaction has committed.
            folderId = folderTable.save(folder);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error("Error saving folder (transaction rollback)", e);
        } finally {
            db.endTransaction();
        }
        return folderId;
    }

    @Override
    public void deleteRemoteFoldersVersion() {
        syncTable.deleteRemoteFoldersVersion();
    }

    @Override
    public long saveEntry(Entry entry) {
        Logger.debug("Save entry: " + entry.getId());

        // -1 is returned after a rollback, even if insert had already produced an id.
        long entryId = -1;
        db.beginTransaction();
        try {
            // The value returned by insert is kept as the result but is not written back onto
            // entry here.
            entryId = entryTable.insert(entry);
            // The link helpers read entry.getId(), not entryId, so the entry must already hold the
            // id its links belong under.
            saveFolderLink(entry);
            saveTagLinks(entry);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error("Error saving entry (transaction rollback)", e);
            entryId = -1;
        } finally {
            db.endTransaction();
        }
        return entryId;
    }

    @Override
    public void beginTransaction() {
        // Opens a transaction managed by the caller on db. It must be closed with
        // endTransaction(boolean) on the same thread, and the transactions opened by the methods
        // here nest inside it.
        db.beginTransaction();
    }

    @Override
    public void setPasswordHint(String hint) {
        appSettingsTable.setPasswordHint(hint);
    }

    @Override
    public boolean deleteTag(Tag tag) {
        boolean success = false;
        // The tag removal and its trash time commit together. The transaction is committed
        // whatever deleteTag returns and rolled back only on an SQLException.
        db.beginTransaction();
        try {
            success = tagTable.deleteTag(tag);
            // The trash time is written even when deleteTag returned false.
            deletedTagTable.updateTime(tag.getId(), System.currentTimeMillis());
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error("Error deleting folder (transaction rollback)", e);
        } finally {
            db.endTransaction();
        }
        return success;
    }

    @Override
    public long saveTag(Tag tag) {
        // -1 is returned when an SQLException rolls the insert back.
        long tagId = -1;
        db.beginTransaction();
        try {
            tagId = tagTable.insertTag(tag);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error("Error saving tag (transaction rollback)", e);
        } finally {
            db.endTransaction();
        }
        return tagId;
    }

    @Override
    public boolean deleteEntries(long[] ids) {
        boolean success = false;
        // All listed entries are removed and their trash times set in one transaction. It is
        // committed whatever deleteByIds returns and rolled back only on an SQLException.
        db.beginTransaction();
        try {
            success = entryTable.deleteByIds(ids);
            // One timestamp is shared by every id in the batch.
            deletedEntryTable.updateTime(ids, System.currentTimeMillis());
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error("Error deleting entries (transaction rollback)", e);
        } finally {
            db.endTransaction();
        }
        return success;
    }

    @Override
    public void deleteRemoteEntryVersion(YearQuarter yearMonth) {
        syncTable.deleteRemoteEntryVersion(yearMonth);

    }

    @Override
    public void setLocalTagsVersion(String accountName, long version) {
        syncTable.setLocalTagsVersion(accountName, version);
    }

    @Override
    public void setLocalFoldersVersionFor(String accountName, long version) {
        // Writes the local folder version under the given account, while setLocalFoldersVersion
        // passes no account at all.
        syncTable.setLocalFoldersVersionFor(accountName, version);
    }

    @Override
    public void setRecoveryEmailAddress(String recoveryEmail) {
        appSettingsTable.setRecoveryEmailAddress(recoveryEmail);

    }

    @Override
    public DiaryConstants.SyncStatus getLastSyncResult() {
        return syncInfoTable.getLastSyncResult();
    }

    @Override
    public String getPinHint() {
        return appSettingsTable.getPinHint();
    }

    @Override
    public void setRecoveryOneTimeCode(String code) {
        appSettingsTable.setRecoveryOneTimeCode(code);
    }

    @Override
    public void setTestDevice(boolean testDevice) {
        preferencesTable.setTestDevice(testDevice);
    }

    @Override
    public long countByYearMonth(YearQuarter yearMonth) {
        // Counts come from the entry table only; countTrashedByYearMonth reads the deleted-entry
        // table for the same quarter.
        return entryTable.countByYearMonth(yearMonth);
    }

    @Override
    public void setUnlockWithFingerprint(boolean isUnlock) {
        appSettingsTable.setUnlockWithFingerprint(isUnlock);
    }

    @Override
    public int countEntries(DiarySection section) {
        // Returns int, unlike the long counts elsewhere, because countEntries on the entry table
        // does.
        return entryTable.countEntries(section);
    }

    @Override
    public boolean updateFolder(Folder folder) {
        // A plain row update; the folder links held by entries are not changed here.
        return folderTable.update(folder);
    }

    @Override
    public Tag getTag(long tag) {
        return tagTable.getTag(tag);
    }

    @Override
    public void updateDeletedTag(Tag tag) {
        deletedTagTable.updateTag(tag);
    }

    @Override
    public void setRemoteFoldersVersion(String accountName, long version) {
        syncTable.setRemoteFoldersVersion(accountName, version);
    }

    @Override
    public long getLocalEntriesVersion(String accountName, YearQuarter yearMonth) {
        // Local entry versions are read per account and quarter, while setLocalEntryVersion and
        // setLocalEntryVersions below pass no account.
        return syncTable.getLocalEntriesVersion(accountName, yearMonth);
    }

    @Override
    public void setLocalEntriesVersion(String accountName, YearQuarter yearMonth, long version) {
        syncTable.setLocalEntriesVersion(accountName, yearMonth, version);
    }

    @Override
    public void setLocalEntryVersion(YearQuarter yearMonth, long version) {
        syncTable.setLocalEntryVersion(yearMonth, version);

    }

    @Override
    public void setLocalEntryVersions(long[] entryIds, long version) {
        // Every quarter returned for these ids gets the same version, one write per returned
        // quarter.
        for (YearQuarter yearMonth : entryTable.getYearMonthsByIds(entryIds)) {
            syncTable.setLocalEntryVersion(yearMonth, version);

        }
    }

    @Override
    public long getRemoteModifiedDate(String accountName) {
        return syncTable.getRemoteModifiedDate(accountName);
    }

    @Override
    public void setLastSyncResult(DiaryConstants.SyncStatus status) {
        syncInfoTable.setLastSyncResult(status);
    }

    @Override
    public void setAutoRestartInterruptedSyncAllowed(boolean allow) {
        syncInfoTable.setAutoRestartInterruptedSyncAllowed(allow);
    }

    @Override
    public void setAutoSyncType(DiaryConstants.SyncMode syncMode) {
        syncInfoTable.setAutoSyncType(syncMode);
    }

    @Override
    public void setAutoSyncFrequency(DiaryConstants.ReminderInterval frequency) {
        syncInfoTable.setAutoSyncFrequency(frequency);

    }

    @Override
    public void setLockType(DiaryConstants.LockType lockType) {
        appSettingsTable.setLockType(lockType);
    }

    @Override
    public void setLockDelay(DiaryConstants.AutoLockDelay autoLockDelay) {
        appSettingsTable.setLockDelay(autoLockDelay);
    }

    @Override
    public String getRecoveryOneTimeCode() {
        return appSettingsTable.getRecoveryOneTimeCode();
    }

    @Override
    public FolderCursor getFolderCursor(EntryCountMode mode) {
        String query;
        FolderCursor cursor;
        // A null mode makes the switch throw NullPointerException before any query runs.
        switch (mode) {
            // Adds entryCount, the number of non-trashed entries per folder. An empty folder shows
            // 0, because COUNT skips the NULLs from the LEFT JOIN.
            case WithEntryCount:
                // The inner join drops links to trashed entries first, so a folder with three
                // links, one of them to a trashed entry, gets 2.
                query = MessageFormat.format(
                        "SELECT {0}.{3}, {0}.{4}, "
                                + "COUNT(TEMP.{5}) AS {8} "
                                + "FROM {0} "
                                + "LEFT JOIN (SELECT {1}.{5} FROM {1} "
                                + "JOIN {2} ON {1}.{6}={2}.{3} "
                                + "WHERE {2}.{7}=0) AS TEMP "
                                + "ON {0}.{3}=TEMP.{5} "
                                + "GROUP BY {0}.{3}", "folder", // {0}
                        "entryFolder", // {1}
                        "entry", // {2}
                        "_id", // {3}
                        "name", // {4}
                        "folderId", // {5}
                        "entryId", // {6}
                        "isTrashed", // {7}
                        "entryCount" // {8}
                );
                cursor = new FolderCursor(db.rawQuery(query, null));
                break;

            // Every other mode selects only id and name, so entryCount must not be read from this
            // cursor.
            default:
                query = MessageFormat.format("SELECT {0}.{1}, {0}.{2} FROM {0}",
                        "folder", // {0}
                        "_id", // {1}
                        "name"); // {2}
                cursor = new FolderCursor(db.rawQuery(query, null));

                break;
        }

        // Either cursor is returned open for the caller to close.
        return cursor;
    }
}
