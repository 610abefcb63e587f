package net.dalbetro.android.mydiary.database;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.EntryCursor;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.model.FolderCursor;
import net.dalbetro.android.mydiary.model.Tag;
import net.dalbetro.android.mydiary.model.TagCursor;
import net.dalbetro.android.mydiary.prefs.YearQuarter;
import net.dalbetro.android.mydiary.AutoLockDelay;
import net.dalbetro.android.mydiary.LockType;
import net.dalbetro.android.mydiary.ReminderInterval;
import net.dalbetro.android.mydiary.SyncMode;
import net.dalbetro.android.mydiary.SyncStatus;

/**
 * Data and settings operations for the diary: entries, folders, tags, preferences and sync state.
 */
public interface DiaryRepository {
    void clearSettings();
    /**
     * Declared as a pair; endTransaction is expected after every beginTransaction.
     */
    void beginTransaction();
    void endTransaction();

    void moveEntries(long[] entryIds, long newFolderId);
    boolean deleteEntry(Entry entry);
    boolean deleteEntries(long[] entryIds);
    /**
     * Takes an array of ids, unlike deleteEntry, which takes a single entry.
     */
    boolean deleteEntryPermanently(long[] entryIds);
    boolean restoreEntry(Entry entry);
    /**
     * The flag picks the direction, so one method covers both restoring and trashing.
     */
    boolean restoreEntries(long[] entryIds, boolean restore);
    void updateEntry(Entry entry);
    void touchEntry(Entry entry);

    boolean trashFolder(Folder folder);
    boolean deleteFolder(Folder folder);
    void updateFolder(Folder folder);
    void touchFolder(Folder folder);

    void updateTag(Tag tag);
    void touchTag(Tag tag);
    boolean deleteTag(Tag tag);
    /**
     * Same flag-driven form as restoreEntries, applied to tags.
     */
    boolean restoreTags(long[] tagIds, boolean restore);
    boolean deleteTags(long[] tagIds);

    void close();

    long getSettingLong(String key);
    void setSettingLong(String key, long value);

    Folder getFolder(long folderId);
    Tag getTag(long tagId);
    List<Tag> getTags();
    long getTagCount();
    EntryCursor getEntryCursor();
    FolderCursor getFolderCursor(EntryCountMode folderCountMode);
    TagCursor getTagCursor();
    long getEntryCount();
    long getFolderCount();
    Entry getEntry(long entryId);
    boolean isEntryInFolder(long folderId);
    long[] getEntryIds(long folderId);

    /**
     * Counts entries for one section, going by the DiarySection argument.
     */
    int countBySection(DiarySection section);

    void setDeviceId(String deviceId);
    String getSyncToken();
    long getPreferenceLong(String key);
    AutoLockDelay getAutoLockDelay();
    LockType getLockType();
    ReminderInterval getReminderInterval();
    SyncMode getSyncMode();
    void setLastSyncTime(long timestamp);
    void setSyncMode(SyncMode syncMode);
    void setAutoLockDelay(AutoLockDelay autoLockDelay);
    void setLockType(LockType lockType);
    void setReminderInterval(ReminderInterval reminderInterval);
    void setFilterTag(String filterTagId);
    /**
     * Keyed by YearQuarter. The tag filter is an id string, not a Tag.
     */
    Map<YearQuarter, Long> getQuarterCounts(String filterTagId);
    String getPasscode();
    void setQueryText(String queryText);
    String getSalt();
    void setSecureMode(boolean secureMode);
    void setPassword(String password);
    void setPasscode(String passcode);
    long getLastEntryId();
    boolean hasEntries();
    /**
     * The boolean gives the sort direction of the returned set.
     */
    Set<YearQuarter> getQuarterSet(boolean sortOrder);
    Map<YearQuarter, Long> getQuarterTotals(String filterTagId);
    void setLastFolder(long lastFolderId);
    void setSortAscending(boolean sortAscending);
    String getPasscodeHint();
    long insertEntry(Entry entry);
    long insertFolder(Folder folder);
    long getCountByName(String name);
    long getTimeSetting(String key);
    List<Entry> getEntriesByQuarter(YearQuarter quarter, boolean sortAscending);
    List<Entry> getEntries(long[] entryIds, boolean sortAscending);
    void setSyncStatus(SyncStatus status);
    void setLastOpenedEntry(long lastOpenedEntryId);
    void setStarredOnly(boolean starredOnly);
    void setShowTrashed(boolean showTrashed);
    void setCurrentFolder(long currentFolderId);
    void setTimestamp(String key, long timestamp);
    Boolean getAutoSync();
    String getPassword();
    long getDatabaseVersion();
    long[] getTrashedIds();
    void setRevision(String key, long revision);
    void setShowEmpty(boolean showEmpty);
    /**
     * Returns ids only; load the entries with getEntries.
     */
    Set<Long> searchEntryIds(String queryText);
    void setMarker(String markerId, long value);
    List<Folder> getFolders(boolean sortAscending);
    List<Folder> getAllFolders();
    void setCurrentQuarter(YearQuarter quarter);
    boolean isTagUsed(Tag tag);
    long insertTag(Tag tag);
    void setQuarterValue(YearQuarter quarter, long value);
    String getSyncUser();
    void setSyncUser(String syncUser);
    boolean isLocked();
    void setConfirmDelete(boolean confirmDelete);
    boolean isFirstRun();
    /**
     * Counts entries carrying one tag within one quarter.
     */
    long countTagEntries(String tagId, YearQuarter quarter);
    long getIdByName(String tagId);
    void setStatus(String statusId, long status);
    void setSyncServer(String syncServer);
    String getSyncServer();
    long countQuarterEntries(YearQuarter quarter);
    long getStoredLong(String key);
    SyncStatus getSyncStatus();
    boolean isSyncing();
    /**
     * Same count as countTagEntries, read from the cached values written by setQuarterCount.
     */
    long getTagCountFromCache(String tagId, YearQuarter quarter);
    long getNextId();
    String getSyncKey();
    long getLastSyncVersion();
    void setSyncKey(String syncKey);
    List<Tag> listTags(boolean sortAlphabetically);
    void setQuarterCount(String tagId, YearQuarter quarter, long count);
    void setQuarterTotal(String tagId, YearQuarter quarter, long total);
    void setPreferenceLong(String settingId, long value);
    long getTagTotal(YearQuarter quarter);
}
