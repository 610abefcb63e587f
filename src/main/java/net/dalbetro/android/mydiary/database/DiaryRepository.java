/*
 * Declares the storage operations the diary works through: transactions, entries, folders and
 * tags, the deleted tombstones and per-quarter listings, version counters kept per account and per
 * YearQuarter, and sync, lock and device settings. Only signatures appear here, so behavior comes
 * from the implementing class.
 */
package net.dalbetro.android.mydiary.database;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.EntryCursor;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.model.FolderCursor;
import net.dalbetro.android.mydiary.model.Tag;
import net.dalbetro.android.mydiary.model.TagCursor;
import net.dalbetro.android.mydiary.prefs.YearQuarter;

public interface DiaryRepository {
    // Transactions and lifetime.
    void beginTransaction();
    /**
     * Takes a success flag for the work started by beginTransaction.
     */
    void endTransaction(boolean success);
    void close();

    // Entries.
    Entry getEntry(long id);
    List<Entry> getEntries(long[] ids, boolean ensureOrder);
    long getEntryCount();
    /**
     * Cursor access hands out EntryCursor, FolderCursor and TagCursor wrappers rather than lists.
     */
    EntryCursor getEntryCursor();
    long[] getEntryIds();
    long[] getEntryIdsByFolder(long folderId);
    long[] getEntryIdsByTag(long tagId);
    boolean exists(long entryId);
    long saveEntry(Entry entry);
    boolean updateEntry(Entry entry);
    /**
     * The batch methods take an array of ids and report one boolean for the whole array, not a
     * result per id.
     */
    boolean setStarred(long[] ids, boolean isStarred);
    boolean setTrashed(long[] ids, boolean trashed);
    boolean markFolderChanged(long[] ids);
    boolean markTagsChanged(long[] ids);
    boolean deleteEntry(Entry entry);
    boolean deleteEntries(long[] ids);
    /**
     * This count is an int, while getEntryCount and the other totals are long.
     */
    int countEntries(DiarySection section);
    /**
     * Ids come back as a Set, so a query never yields the same id twice.
     */
    Set<Long> searchEntryIds(String query);

    // Folders and tags.
    Folder getFolder(long id);
    List<Folder> getFolders();
    long getFolderCount();
    FolderCursor getFolderCursor(EntryCountMode mode);
    long saveFolder(Folder folder);
    boolean updateFolder(Folder folder);
    boolean deleteFolder(Folder folder);
    /**
     * The parameter named tag is an id, as its long type shows.
     */
    Tag getTag(long tag);
    List<Tag> getTags();
    long getTagCount();
    TagCursor getTagSummary();
    long saveTag(Tag tag);
    boolean updateTag(Tag tag);
    boolean deleteTag(Tag tag);

    // Items as sync sees them: the trashed variants and counts include the deleted tombstones.
    Set<YearQuarter> getYearMonths(boolean includeTrashed);
    List<Entry> getEntriesByYearMonth(YearQuarter yearMonth, boolean includeTrashed);
    long countByYearMonth(YearQuarter yearMonth);
    long countTrashedByYearMonth(YearQuarter yearMonth);
    List<Folder> getFoldersIncludingTrashed(boolean includeTrashed);
    List<Tag> getTagsIncludingTrashed(boolean includeTrashed);
    long getDeletedFolderCount();
    long getDeletedTagCount();
    void insertDeletedEntry(Entry entry);
    void saveDeletedEntry(Entry entry);
    void insertDeletedFolder(Folder folder);
    void updateDeletedFolder(Folder folder);
    void insertDeletedTag(Tag tag);
    void updateDeletedTag(Tag tag);

    // Sync versions, per account where one is given.
    long getRemoteVersion(String accountName);
    void setRemoteVersion(String accountName, long version);
    long getRemoteModifiedDate(String accountName);
    void setRemoteModifiedDate(String accountName, long time);
    /**
     * The delete methods in this group take no account name.
     */
    void deleteRemoteModifiedDate();
    long getLocalFoldersVersion(String accountName);
    void setLocalFoldersVersion(long version);
    void setLocalFoldersVersionFor(String accountName, long version);
    long getRemoteFoldersVersion(String accountName);
    void setRemoteFoldersVersion(String accountName, long version);
    void deleteRemoteFoldersVersion();
    long getLocalTagsVersion(String accountName);
    void setLocalTagsVersion(String accountName, long version);
    void setLocalTagsVersionDefault(long version);
    long getRemoteTagsVersion(String accountName);
    void setRemoteTagsVersion(String accountName, long version);
    long getLocalEntriesVersion(String accountName, YearQuarter yearMonth);
    /**
     * The plural getters return a map from each YearQuarter to its version for one account.
     */
    Map<YearQuarter, Long> getLocalEntriesVersions(String accountName);
    void setLocalEntriesVersion(String accountName, YearQuarter yearMonth, long version);
    void setLocalEntryVersion(YearQuarter yearMonth, long version);
    /**
     * Sets one version on many entries by id, with no account or quarter.
     */
    void setLocalEntryVersions(long[] entryIds, long version);
    long getRemoteEntriesVersion(String accountName, YearQuarter yearMonth);
    Map<YearQuarter, Long> getRemoteEntriesVersions(String accountName);
    void setRemoteEntriesVersion(String accountName, YearQuarter yearMonth, long version);
    void deleteRemoteEntryVersion(YearQuarter yearMonth);

    // Sync settings and the last sync.
    String getSyncAccountName();
    void setSyncAccountName(String accountName);
    boolean isAutoSyncRequested();
    void setAutoSyncRequested(boolean requested);
    boolean isAutoRestartInterruptedSyncAllowed();
    void setAutoRestartInterruptedSyncAllowed(boolean allow);
    /**
     * Sync mode, frequency and status are typed by nested DiaryConstants types rather than raw
     * numbers or strings.
     */
    DiaryConstants.SyncMode getAutoSyncType();
    void setAutoSyncType(DiaryConstants.SyncMode syncMode);
    DiaryConstants.ReminderInterval getAutoSyncFrequency();
    void setAutoSyncFrequency(DiaryConstants.ReminderInterval frequency);
    /**
     * Times are plain long values; the signatures do not fix their unit.
     */
    long getLastSyncStartTime();
    void setLastSyncStartTime(long time);
    long getLastSyncFinishTime();
    void setLastSyncFinishTime(long time);
    DiaryConstants.SyncStatus getLastSyncResult();
    void setLastSyncResult(DiaryConstants.SyncStatus status);
    String getLastSyncMessage();
    void setLastSyncMessage(String message);

    // Security and device settings.
    DiaryConstants.LockType getLockType();
    void setLockType(DiaryConstants.LockType lockType);
    DiaryConstants.AutoLockDelay getAutoLockDelay();
    void setLockDelay(DiaryConstants.AutoLockDelay autoLockDelay);
    String getPassword();
    void setPassword(String password);
    String getPasswordHint();
    void setPasswordHint(String hint);
    String getPin();
    void setPin(String pin);
    String getPinHint();
    void setPinHint(String hint);
    String getRecoveryEmailAddress();
    void setRecoveryEmailAddress(String recoveryEmail);
    String getRecoveryOneTimeCode();
    void setRecoveryOneTimeCode(String code);
    boolean isUnlockWithFingerprint();
    void setUnlockWithFingerprint(boolean isUnlock);
    /**
     * The premium flag.
     */
    boolean isEnabled();
    void setEnabled(boolean flag);
    /**
     * Returns a boxed Boolean, so unlike the other flags it can be null, while its setter takes a
     * primitive.
     */
    Boolean getTestDevice();
    void setTestDevice(boolean testDevice);
}
