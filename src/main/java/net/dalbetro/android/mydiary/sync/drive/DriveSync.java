/*
 * Runs a two-way sync of diary folders, tags and quarter-grouped entries between the local
 * DiaryRepository and files on Google Drive, through one blocking call to sync(). sync checks the
 * permission and the account, builds a Drive client and a DriveSyncState, then performSync loads
 * the remote file list from a search query and validates the app info file. It then merges
 * folders, tags and entries in that order; each downloaded set goes through mergeItems and a
 * MergeListener that writes back to the repository and re-uploads one consolidated file when
 * needed. Per-account local and remote version numbers kept in the repository decide which remote
 * files are downloaded and whether local data must be uploaded. A missing or failing remote file
 * raises RetrySyncException, which restarts the whole pass up to ten times, and cancel() makes the
 * next check or HTTP request throw CancellationException.
 */
package net.dalbetro.android.mydiary.sync.drive;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.model.Item;
import net.dalbetro.android.mydiary.model.Tag;
import net.dalbetro.android.mydiary.prefs.EntryMapper;
import net.dalbetro.android.mydiary.prefs.YearQuarter;
import net.dalbetro.android.util.DateUtils;
import net.dalbetro.android.util.IdUtils;
import net.dalbetro.android.util.Logger;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * Instance fields carry state across the restarts of one run; failureCounts and retryCount are
 * kept for the lifetime of the instance.
 */
public class DriveSync {

    private final Context context;
    private final DiaryRepository settings;
    private SyncProgressListener progressListener;
    private final DriveAccount accountHolder;
    private Drive driveService;

    /**
     * Remote file listing for this run; it is created in sync() and reloaded at the start of each
     * performSync attempt.
     */
    private DriveSyncState remoteState;
    private boolean cancelled = false;
    private boolean succeeded = false;
    /**
     * Quarters read from settings.getYearMonths(true) on each attempt; syncEntries merges these
     * fully, while other remote quarters are only applied locally.
     */
    private Set<YearQuarter> changedFolders;
    /**
     * Per-quarter version snapshots taken at the start of each attempt; getLocalQuarterTime and
     * getRemoteQuarterTime fall back to settings for quarters missing here.
     */
    private Map<YearQuarter, Long> localFolderTimes;
    private Map<YearQuarter, Long> remoteFolderTimes;
    private boolean hasChanges = false;
    /**
     * completedSteps grows through advanceProgress against totalSteps from calculateProgressSteps;
     * resetProgress zeroes both before a restart.
     */
    private int completedSteps;
    private int totalSteps;
    /**
     * Set when retrySync stops restarting; sync then still reports success but does not store the
     * remote modified date.
     */
    private boolean retriesExhausted = false;
    private int retryCount = 0;
    /**
     * Server-error count per Drive file id, kept across restarts so downloadWithRetry can escalate
     * from a restart to deleting the file.
     */
    private Map<String, Integer> failureCounts;

    public DriveSync(MyDiaryApp appContext, DiaryRepository settings) {
        context = appContext;
        this.settings = settings;
        accountHolder = new DriveAccount(appContext);
        failureCounts = new HashMap<>();
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    /**
     * Reports failures only through the listener's onError, and only while not cancelled;
     * isSucceeded tells the caller whether the pass completed.
     */
    public void sync() {

        // Before Android O, reading accounts needs the GET_ACCOUNTS runtime permission; without it
        // the run ends with PermissionDeniedException before any network access.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O &&
                androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PERMISSION_GRANTED) {
            notifyError(new PermissionDeniedException());
        }
        else if (TextUtils.isEmpty(accountHolder.getAccountName())) {
            notifyError(new MissingAccountException());
        }
        else {
            // A fresh client and remote state per call; cancel() disconnects driveService once it
            // is set here.
            driveService = createDriveClient();
            remoteState = new DriveSyncState(context, driveService);
            try {
                performSync();
                succeeded = true;
            }
            catch (UserRecoverableAuthIOException error) {
                notifyError(error);
            }
            catch (DuplicateFileException error) {
                notifyError(error);
            }
            catch (StaleStateException error) {
                notifyError(error);
            }
            catch (IOException error) {
                notifyError(error);
            }
            catch (CancellationException e) {
                // no action required
            }
            catch (Exception ex) {
                ex.printStackTrace();
                notifyError(ex);
            }
            // Stale files are deleted and progress set to 100 only after a complete pass that was
            // not cancelled. When retries ran out, performSync returned normally, so succeeded is
            // true, but the remote modified date stays at its older value.
            if (succeeded & !cancelled) {
                deleteStaleFiles();
                notifyProgress(100);
                if (remoteState.getLastModified() > 0 && !retriesExhausted) {
                    settings.setRemoteModifiedDate(accountHolder.getAccountName(), remoteState.getLastModified());
                }
            }
        }
        Logger.log("Sync finished. Success: " + succeeded);
    }

    public boolean hasChanges() {
        return hasChanges;
    }

    public void setProgressListener(SyncProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Sets the flag checked by throwIfCancelled and by the HTTP request initializer, then
     * disconnects the client, so the next request or check throws CancellationException, which
     * sync() ignores.
     */
    public void cancel() {
        cancelled = true;
        if (driveService != null) {
            DriveUtils.disconnect(driveService);
        }
    }

    public String getAccountName() {
        return accountHolder.getAccountName();
    }

    /**
     * Merges the folder set. A non-null merge result goes through mergeItems; otherwise only an
     * upload may be needed.
     */
    private void syncFolders() throws IOException {

        // Both versions are read once before merging; onComplete compares the stored local version
        // against localFoldersTime to notice a change made while this merge ran.
        final long localFoldersTime = settings.getLocalFoldersVersion(accountHolder.getAccountName());
        final long remoteFoldersTime = settings.getRemoteFoldersVersion(accountHolder.getAccountName());

        final List<FoldersFile> dataFiles = remoteState.getFolders();
        // Null means no remote folders file was downloaded: either none exists, or none differs
        // from the known remote version and counts.
        Map<Long, Folder> folders = mergeFolders(dataFiles, localFoldersTime, remoteFoldersTime);
        if (folders == null) {
            // && binds tighter than ||: upload on a first sync with no remote file and no recorded
            // modified date, or whenever the local version differs from the last uploaded one. The
            // full local set replaces the remote files, which are deleted afterwards.
            if (dataFiles.size() == 0 && settings.getRemoteModifiedDate(accountHolder.getAccountName()) == 0 ||
                    localFoldersTime != remoteFoldersTime) {
                uploadFolders(settings.getFoldersIncludingTrashed(true), localFoldersTime);
                settings.setRemoteFoldersVersion(accountHolder.getAccountName(), localFoldersTime);
                deleteFiles(dataFiles);
                advanceProgress(true);
            }
        }
        else {
            // The merged remote map is also filled by mergeItems with local-only and changed
            // items, and it is the map uploaded in onComplete.
            mergeItems(EntryMapper.indexById(settings.getFoldersIncludingTrashed(true)), folders, new MergeListener<Folder>() {
                @Override
                public void saveLocal(Folder item) {
                    settings.saveFolder(item);
                }

                @Override
                public void removeLocal(Folder item) {
                    settings.insertDeletedFolder(item);
                }

                @Override
                public void addLocal(Folder item) {
                    settings.updateFolder(item);
                }

                @Override
                public void updateLocal(Folder item) {
                    settings.updateDeletedFolder(item);
                }

                @Override
                public void markLocalDeleted(Folder item) {
                    settings.deleteFolder(item);
                    settings.updateDeletedFolder(item);
                }

                @Override
                public Folder merge(Folder item1, Folder item2) {
                    return Folder.merge(item1, item2);
                }

                @Override
                public void onComplete(boolean hasItemUpdates, boolean hasServerUpdates) throws IOException {
                    // More than one remote folders file is consolidated into one upload even when
                    // no item changed.
                    boolean hasBigFile = dataFiles.size() > 1;
                    if (hasBigFile || hasServerUpdates) {
                        // The new id tags the uploaded file and becomes the stored remote version.
                        long newLocalTime = IdUtils.generateUniqueId();
                        uploadFolders(folders.values(), newLocalTime);
                        // The local version is advanced only if it still equals the value read at
                        // the start; otherwise it stays different from the remote version written
                        // below, and the next sync uploads again. The single-argument setter runs
                        // only when local rows changed.
                        if (localFoldersTime == settings.getLocalFoldersVersion(accountHolder.getAccountName())) {
                            settings.setLocalFoldersVersionFor(accountHolder.getAccountName(), newLocalTime);
                            if (hasItemUpdates) {
                                settings.setLocalFoldersVersion(newLocalTime);
                            }
                        }
                        settings.setRemoteFoldersVersion(accountHolder.getAccountName(), newLocalTime);
                        deleteFiles(dataFiles);
                        advanceProgress(true);
                    }
                    else {
                        // Reached only with exactly one file, since a non-null merge result needs
                        // at least one download; its version is adopted without an upload.
                        long remoteTime = dataFiles.get(0).getVersion();
                        if (localFoldersTime == settings.getLocalFoldersVersion(accountHolder.getAccountName())) {
                            settings.setLocalFoldersVersionFor(accountHolder.getAccountName(), remoteTime);
                            if (hasItemUpdates) {
                                settings.setLocalFoldersVersion(remoteTime);
                            }
                        }
                        settings.setRemoteFoldersVersion(accountHolder.getAccountName(), remoteTime);
                        // false counts the step without notifying the listener.
                        advanceProgress(false);
                    }
                }
            });
        }
    }

    /**
     * Round-trips a 5000-character text file through upload, download and delete three times, one
     * try each; any IOException returns false. downloadWithRetry uses it to tell a failing file
     * apart from a failing connection.
     */
    private boolean testConnection() {
        for (int i = 0; i < 3; i++) {
            try {
                StringBuilder builder = new StringBuilder();
                for (int j = 0; j < 1000; j++) {
                    builder.append("test ");
                }
                File file = DriveUtils.insertFileWithRetry(
                        context, driveService, "text/plain", "test.txt", "", builder.toString(), 1);
                DriveUtils.downloadFile(context, driveService, file, 1);
                DriveUtils.deleteFileWithRetry(context, driveService, file, 1);
            }
            catch (IOException ignored) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same flow as syncFolders, applied to tags and the tag version keys.
     */
    private void syncTags() throws IOException {

        long localTagsTime = settings.getLocalTagsVersion(accountHolder.getAccountName());
        long remoteTagsTime = settings.getRemoteTagsVersion(accountHolder.getAccountName());

        List<TagsFile> dataFiles = remoteState.getTags();
        Map<Long, Tag> tags = mergeTags(dataFiles, localTagsTime, remoteTagsTime);
        if (tags == null) {
            if (dataFiles.size() == 0 && settings.getRemoteModifiedDate(accountHolder.getAccountName()) == 0 ||
                    localTagsTime != remoteTagsTime) {
                List<Tag> existingTags = settings.getTagsIncludingTrashed(true);
                // With no local tags nothing is uploaded, yet the versions are still recorded and
                // the remote tag files deleted.
                if (existingTags.size() > 0) {
                    uploadTags(existingTags, localTagsTime);
                }
                settings.setRemoteTagsVersion(accountHolder.getAccountName(), localTagsTime);
                deleteFiles(dataFiles);
                advanceProgress(true);
            }
        }
        else {
            mergeItems(EntryMapper.indexById(settings.getTagsIncludingTrashed(true)), tags, new MergeListener<Tag>() {
                @Override
                public void saveLocal(Tag item) {
                    settings.saveTag(item);
                }

                @Override
                public void removeLocal(Tag item) {
                    settings.insertDeletedTag(item);
                }

                @Override
                public void addLocal(Tag item) {
                    settings.updateTag(item);
                }

                @Override
                public void updateLocal(Tag item) {
                    settings.updateDeletedTag(item);
                }

                @Override
                public void markLocalDeleted(Tag item) {
                    settings.deleteTag(item);
                    settings.updateDeletedTag(item);
                }

                @Override
                public Tag merge(Tag item1, Tag item2) {
                    return Tag.merge(item1, item2);
                }

                @Override
                public void onComplete(boolean hasItemUpdates, boolean hasServerUpdates) throws IOException {
                    boolean hasBigFile = dataFiles.size() > 1;
                    if (hasBigFile || hasServerUpdates) {
                        long newLocalTime = IdUtils.generateUniqueId();
                        uploadTags(tags.values(), newLocalTime);
                        if (localTagsTime == settings.getLocalTagsVersion(accountHolder.getAccountName())) {
                            settings.setLocalTagsVersion(accountHolder.getAccountName(), newLocalTime);
                            if (hasItemUpdates) {
                                settings.setLocalTagsVersionDefault(newLocalTime);
                            }
                        }
                        settings.setRemoteTagsVersion(accountHolder.getAccountName(), newLocalTime);
                        deleteFiles(dataFiles);
                        advanceProgress(true);
                    }
                    else {
                        long remoteTime = dataFiles.get(0).getVersion();
                        if (localTagsTime == settings.getLocalTagsVersion(accountHolder.getAccountName())) {
                            settings.setLocalTagsVersion(accountHolder.getAccountName(), remoteTime);
                            if (hasItemUpdates) {
                                settings.setLocalTagsVersionDefault(remoteTime);
                            }
                        }
                        settings.setRemoteTagsVersion(accountHolder.getAccountName(), remoteTime);
                        advanceProgress(false);
                    }
                }
            });
        }
    }

    /**
     * Deletes each file the remote state lists as other files, three tries each, one progress step
     * per file. Any exception, including CancellationException from throwIfCancelled, ends the
     * loop silently, so nothing here clears succeeded.
     */
    private void deleteStaleFiles() {
        try {
            Collection<File> files = remoteState.getOtherFiles();
            for (File file : files) {
                throwIfCancelled();
                DriveUtils.deleteFileWithRetry(context, driveService, file, 3);
                advanceProgress(true);
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * One sync attempt. It restarts through retrySync, recursively, when prepareRemoteState
     * returns false or a step throws RetrySyncException; other exceptions reach sync().
     */
    private void performSync() throws IOException {
        try {
            notifyProgress(0);

            // Snapshots are retaken on every attempt, so a restart sees the versions written by
            // the previous attempt.
            changedFolders = settings.getYearMonths(true);
            localFolderTimes = settings.getLocalEntriesVersions(getAccountName());
            remoteFolderTimes = settings.getRemoteEntriesVersions(getAccountName());

            // download state
            remoteState.load(buildSearchQuery());
            // sync state
            if (prepareRemoteState()) {
                // Loading takes progress from 0 to 10; the counted steps spread over 10 to 100.
                notifyProgress(10);
                calculateProgressSteps();
                // Folders and tags are synced before entries because syncEntries reads all folders
                // and tags from the database to parse entry files.
                syncFolders();
                syncTags();
                syncEntries();
            }
            else {
                retrySync();
            }
        }
        catch (RetrySyncException e) {
            retrySync();
        }
    }

    /**
     * Checks the remote app info file and returns whether the pass may go on; false makes
     * performSync restart.
     */
    private boolean prepareRemoteState() throws IOException {

        boolean remoteExisted = true;
        AppInfo appInfo = remoteState.getAppInfo();
        // No app info file remotely: one is written with a fresh version, and the remote modified
        // date is zeroed so the restart queries from time zero.
        if (appInfo == null) {
            // True only when no earlier sync was recorded for this account; otherwise false
            // triggers a restart with the zeroed date.
            remoteExisted = (settings.getRemoteModifiedDate(accountHolder.getAccountName()) == 0);
            long newVersion = IdUtils.generateUniqueId();
            updateRemoteTimestamp(newVersion);
            settings.setRemoteModifiedDate(accountHolder.getAccountName(), 0);
            settings.setRemoteVersion(accountHolder.getAccountName(), newVersion);
        }
        else {
            // A sync version above 1 raises DuplicateFileException, which sync() passes to the
            // listener; below 1 it is set to 1 and saved.
            if (appInfo.getSyncVersion() > 1) {
                throw new DuplicateFileException();
            }
            // A version unlike the stored one is adopted; as above, an account that synced before
            // gets its modified date zeroed and a restart.
            if (appInfo.getVersion() != settings.getRemoteVersion(accountHolder.getAccountName())) {
                remoteExisted = (settings.getRemoteModifiedDate(accountHolder.getAccountName()) == 0);
                settings.setRemoteModifiedDate(accountHolder.getAccountName(), 0);
                settings.setRemoteVersion(accountHolder.getAccountName(), appInfo.getVersion());
            }
            if (appInfo.getSyncVersion() < 1) {
                commitChanges(appInfo);
            }
        }
        return remoteExisted;
    }

    private void commitChanges(AppInfo appInfo) throws IOException {
        appInfo.setSyncVersion(1);
        appInfo.save();
    }

    /**
     * Merges each quarter in changedFolders, then applies the remaining remote quarters locally.
     */
    private void syncEntries() throws IOException {

        // Read after syncFolders and syncTags have stored their results, and passed to entry
        // parsing.
        Map<Long, Folder> folders = EntryMapper.indexById(settings.getFoldersIncludingTrashed(true));
        Map<Long, Tag> tags = EntryMapper.indexById(settings.getTagsIncludingTrashed(true));
        for (final YearQuarter folderId : changedFolders) {

            long localFolderTime = getLocalQuarterTime(folderId);
            long remoteFolderTime = getRemoteQuarterTime(folderId);

            final List<EntriesFile> dataFiles = remoteState.getEntries(folderId);

            Map<Long, Entry> entries = mergeEntries(dataFiles, localFolderTime, remoteFolderTime, folders, tags);
            // Same null-branch rule as for folders: a first sync or a version mismatch uploads the
            // quarter's local entries and replaces the remote files; otherwise the quarter is
            // skipped.
            if (entries == null) {
                if (dataFiles.size() == 0 && settings.getRemoteModifiedDate(accountHolder.getAccountName()) == 0 ||
                        localFolderTime != remoteFolderTime) {
                    uploadEntries(folderId, settings.getEntriesByYearMonth(folderId, true), localFolderTime);
                    settings.setRemoteEntriesVersion(accountHolder.getAccountName(), folderId, localFolderTime);
                    deleteFiles(dataFiles);
                    advanceProgress(true);
                }
                continue;
            }

            // fileTime is the local version read at the start, compared in onComplete.
            final long fileTime = localFolderTime;
            final Map<Long, Entry> mergedEntries = entries;
            mergeItems(EntryMapper.indexById(settings.getEntriesByYearMonth(folderId, true)), entries, new MergeListener<Entry>() {
                @Override
                public void saveLocal(Entry item) {
                    settings.saveEntry(item);
                }

                @Override
                public void removeLocal(Entry item) {
                    settings.insertDeletedEntry(item);
                }

                @Override
                public void addLocal(Entry item) {
                    settings.updateEntry(item);
                }

                @Override
                public void updateLocal(Entry item) {
                    settings.saveDeletedEntry(item);
                }

                @Override
                public void markLocalDeleted(Entry item) {
                    settings.deleteEntry(item);
                    settings.saveDeletedEntry(item);
                }

                @Override
                public Entry merge(Entry item1, Entry item2) {
                    return Entry.merge(item1, item2);
                }

                @Override
                public void onComplete(boolean hasItemUpdates, boolean hasServerUpdates) throws IOException {
                    boolean hasBigFile = dataFiles.size() > 1;
                    if (hasBigFile || hasServerUpdates) {
                        long newFileTime = IdUtils.generateUniqueId();
                        uploadEntries(folderId, mergedEntries.values(), newFileTime);
                        if (fileTime == settings.getLocalEntriesVersion(accountHolder.getAccountName(), folderId)) {
                            settings.setLocalEntriesVersion(accountHolder.getAccountName(), folderId, newFileTime);
                            if (hasItemUpdates) {
                                settings.setLocalEntryVersion(folderId, newFileTime);
                            }
                        }
                        settings.setRemoteEntriesVersion(accountHolder.getAccountName(), folderId, newFileTime);
                        deleteFiles(dataFiles);
                        advanceProgress(true);
                    }
                    else {
                        long newFileTime = dataFiles.get(0).getVersion();
                        if (fileTime == settings.getLocalEntriesVersion(accountHolder.getAccountName(), folderId)) {
                            settings.setLocalEntriesVersion(accountHolder.getAccountName(), folderId, newFileTime);
                            if (hasItemUpdates) {
                                settings.setLocalEntryVersion(folderId, newFileTime);
                            }
                        }
                        settings.setRemoteEntriesVersion(accountHolder.getAccountName(), folderId, newFileTime);
                        advanceProgress(false);
                    }
                }
            });
        }

        // Quarters that exist remotely but are not in changedFolders get no local merge:
        // downloaded entries are written directly, deleted ones through insertDeletedEntry, and
        // only duplicate files are consolidated and uploaded.
        for (YearQuarter folderId : remoteState.getFolderIds()){
            if (!changedFolders.contains(folderId)) {
                long localFolderTime = settings.getLocalEntriesVersion(accountHolder.getAccountName(), folderId);
                long remoteFolderTime = settings.getRemoteEntriesVersion(accountHolder.getAccountName(), folderId);

                List<EntriesFile> dataFiles = remoteState.getEntries(folderId);
                Map<Long, Entry> entries = mergeEntries(dataFiles, localFolderTime, remoteFolderTime, folders, tags);
                if (entries != null) {
                    for (Entry entry : entries.values()) {
                        throwIfCancelled();
                        if (entry.isDeleted()) {
                            settings.insertDeletedEntry(entry);
                        }
                        else {
                            settings.saveEntry(entry);
                        }
                        hasChanges = true;
                    }
                    if (dataFiles.size() > 1) {
                        long newFileTime = IdUtils.generateUniqueId();
                        uploadEntries(folderId, entries.values(), newFileTime);
                        if (localFolderTime == settings.getLocalEntriesVersion(accountHolder.getAccountName(), folderId)) {
                            settings.setLocalEntriesVersion(accountHolder.getAccountName(), folderId, newFileTime);
                            settings.setLocalEntryVersion(folderId, newFileTime);
                        }
                        settings.setRemoteEntriesVersion(accountHolder.getAccountName(), folderId, newFileTime);
                        deleteFiles(dataFiles);
                        advanceProgress(true);
                    }
                }
                // A single remote file, downloaded or not, has its version recorded as the remote
                // version; the local version follows only if unchanged meanwhile.
                if (dataFiles.size() == 1) {
                    long newFileTime = dataFiles.get(0).getVersion();
                    if (localFolderTime == settings.getLocalEntriesVersion(accountHolder.getAccountName(), folderId)) {
                        settings.setLocalEntriesVersion(accountHolder.getAccountName(), folderId, newFileTime);
                    }
                    settings.setRemoteEntriesVersion(accountHolder.getAccountName(), folderId, newFileTime);
                }
            }
        }
    }

    /**
     * Builds the Drive query that decides which files remote state loads.
     */
    private String buildSearchQuery() {

        long lastSyncTime = settings.getRemoteModifiedDate(accountHolder.getAccountName());
        // Example: a recorded date of 1,000,000 ms becomes 995,000; 5000 or less, including 0 for
        // a first sync, is used as is.
        if (lastSyncTime > 5000) {
            // get changes with a small lag
            lastSyncTime -= 5000;
        }
        // Files named after the app info file, and test.txt as written by testConnection, match
        // whatever their modified time.
        StringBuilder searchQuery = new StringBuilder(
                String.format("modifiedTime > '%s' or name = '%s' or name='%s'", DateUtils.formatDate(lastSyncTime), AppInfo.getFileName(), "test.txt"));

        int quartersCount = 0;
        // Name clauses are added only after a recorded sync, one for each data set whose local and
        // remote versions differ, so those files are listed even when unmodified remotely.
        if (settings.getRemoteModifiedDate(accountHolder.getAccountName()) > 0) {
            if (settings.getLocalFoldersVersion(accountHolder.getAccountName()) !=
                    settings.getRemoteFoldersVersion(accountHolder.getAccountName())) {
                quartersCount = 1;
                searchQuery.append(String.format(" or name = '%s'", FoldersFile.getFoldersFileName()));
            }
            if (settings.getLocalTagsVersion(accountHolder.getAccountName()) !=
                    settings.getRemoteTagsVersion(accountHolder.getAccountName())) {
                quartersCount++;
                searchQuery.append(String.format(" or name = '%s'", TagsFile.getTagsFileName()));
            }

            for (YearQuarter quarter : changedFolders) {
                if (getLocalQuarterTime(quarter) != getRemoteQuarterTime(quarter)) {
                    quartersCount++;
                    searchQuery.append(String.format(" or name = '%s'", EntriesFile.fileNameFor(quarter)));
                    // Past 100 name clauses the method returns an empty string; the folders and
                    // tags clauses count toward this limit.
                    if (quartersCount > 100) {
                        return "";
                    }
                }
            }
        }

        String result = searchQuery.toString();
        Logger.log(this, "getSearchQuery: " + result);
        return result;
    }

    /**
     * Every request the client makes passes through the initializer below.
     */
    private Drive createDriveClient() {
        Drive.Builder builder = new Drive.Builder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(), accountHolder.getCredential())
                .setHttpRequestInitializer(new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest request) throws IOException {
                        // Checked before every request, so cancel() stops the sync at the next
                        // HTTP call.
                        throwIfCancelled();
                        // setHttpRequestInitializer replaces the credential given to the builder,
                        // so the credential must initialize each request itself to keep it
                        // authorized.
                        accountHolder.getCredential().initialize(request);
                        request.setNumberOfRetries(10);
                        request.setConnectTimeout(30000);
                        request.setReadTimeout(30000);
                    }
                }).setApplicationName("mydiary");
        return DriveUtils.setRootUrl(builder).build();
    }

    /**
     * Always logs; the callback is skipped after cancel or without a listener.
     */
    private void notifyProgress(int progress) {
        Logger.log("updateProgress: " + progress);
        if (!cancelled && progressListener != null) {
            progressListener.onProgress(progress);
        }
    }

    /**
     * Example: startPoint 10, endPoint 100, step 3 of 9 gives a step size of 10 and 40. Once step
     * reaches totalSteps the result is endPoint, which also covers totalSteps 0, where the
     * division is not finite.
     */
    private void updateProgressPercent(int startPoint, int endPoint, int step, int totalSteps) {
        float stepSize = (float)(endPoint - startPoint) / totalSteps;
        float progressFloat = startPoint + step * stepSize;
        if (step >= totalSteps) {
            progressFloat = endPoint;
        }
        this.notifyProgress(Math.round(progressFloat));
    }

    private void notifyError(Exception exception) {
        if (!cancelled && progressListener != null) {
            progressListener.onError(exception);
        }
    }

    private void throwIfCancelled() {
        if (cancelled) {
            throw new CancellationException();
        }
    }

    /**
     * Uses the snapshot taken in performSync, then falls back to settings for quarters not in it.
     */
    private long getRemoteQuarterTime(YearQuarter folderId) {
        Long remoteTime = remoteFolderTimes.get(folderId);
        if (remoteTime != null) {
            return remoteTime;
        }
        return settings.getRemoteEntriesVersion(getAccountName(), folderId);
    }

    private long getLocalQuarterTime(YearQuarter folderId) {
        Long localTime = localFolderTimes.get(folderId);
        if (localTime != null) {
            return localTime;
        }
        return settings.getLocalEntriesVersion(getAccountName(), folderId);
    }

    /**
     * Changed when the file's version differs from the known remote version, or, when counts are
     * given, when the file holds more items or more deleted items than the database. Example: a
     * total of 12 against 10 items plus 1 deleted is changed; -1 counts skip this check.
     */
    private boolean isChanged(ItemListFile<?> file, long localTime, long remoteTime, long itemsCount, long deletedCount) {
        boolean updated = file.getVersion() != remoteTime;
        if (!updated && itemsCount != -1 && deletedCount != -1) {
            updated = file.getTotalCount() > itemsCount + deletedCount || file.getDeletedCount() > deletedCount;
        }
        return updated;
    }

    /**
     * Two-way merge keyed by getTime(). Local rows are updated through the listener, serverItems
     * is mutated into the set to upload, and onComplete receives whether local data and server
     * data need updating.
     */
    private <T extends Item> void mergeItems(Map<Long, T> localItems,
                                             Map<Long, T> serverItems,
                                             MergeListener<T> mergeListener) throws IOException {
        boolean dataChanged = false;
        boolean serverUpdated = false;
        for (T localItem : localItems.values()) {
            T serverItem = serverItems.get(localItem.getTime());
            if (serverItem == null) {
                // serverItems is the map uploaded in onComplete, so local-only items join the
                // upload here.
                serverItems.put(localItem.getTime(), localItem); // copy new ITEM to server item map
                serverUpdated = true;
            }
            else {
                // Merged deleted and local deleted calls updateLocal; merged deleted and local
                // live calls markLocalDeleted; merged live and local deleted calls saveLocal; both
                // live calls addLocal.
                T mergedItem = mergeListener.merge(localItem, serverItem);
                if (!localItem.isSameAs(mergedItem)) { // if merged item is different from local item, update local item
                    throwIfCancelled();
                    if (mergedItem.isDeleted()) {
                        if (localItem.isDeleted()) {
                            mergeListener.updateLocal(mergedItem);
                        }
                        else {
                            mergeListener.markLocalDeleted(mergedItem);
                        }
                    }
                    else if (localItem.isDeleted()) {
                        mergeListener.saveLocal(mergedItem);
                    }
                    else {
                        mergeListener.addLocal(mergedItem);
                    }
                    dataChanged = true;
                }

                if (!serverItem.isSameAs(mergedItem)) { // if merged item is different from server item, store merged item on the server
                    serverItems.put(mergedItem.getTime(), mergedItem);
                    serverUpdated = true;
                }
            }
        }

        // Items added to serverItems above have a local counterpart, so this loop only handles
        // remote-only items: deleted ones go to removeLocal, live ones to saveLocal.
        for (T serverItem : serverItems.values()) {
            T localItem = localItems.get(serverItem.getTime());
            if (localItem == null) {
                throwIfCancelled();
                if (serverItem.isDeleted()) {
                    mergeListener.removeLocal(serverItem);
                }
                else {
                    mergeListener.saveLocal(serverItem);
                }
                dataChanged = true;
            }
        }

        if (dataChanged) {
            hasChanges = true;
        }

        // Called with false flags too, so the listener always records versions and progress.
        mergeListener.onComplete(dataChanged, serverUpdated);
    }

    /**
     * Callbacks through which mergeItems writes to the repository; each sync method maps them to
     * its own repository calls and upload logic.
     */
    private interface MergeListener<T extends Item> {

        void saveLocal(T item);

        void removeLocal(T item);

        void addLocal(T item);

        void updateLocal(T item);

        void markLocalDeleted(T item);

        T merge(T item1, T item2);

        void onComplete(boolean hasLocalUpdates, boolean hasRemoteUpdates) throws IOException;
    }

    /**
     * Combines two versions of the same item when several remote files hold it.
     */
    private interface MergeFunction<T extends Item> {

        T merge(T item1, T item2);
    }

    private void resetProgress() {
        completedSteps = 0;
        totalSteps = 0;
    }

    /**
     * Every call counts a step, but only new work notifies the listener.
     */
    private void advanceProgress(boolean newWork) {
        completedSteps++;
        if (newWork) {
            updateProgressPercent(10, 100, completedSteps, totalSteps);
        }
    }

    /**
     * Totals the steps the sync will advance so progress ends near 100; it must run after remote
     * state is loaded and changedFolders is read.
     */
    private void calculateProgressSteps() {
        totalSteps = countSteps(
                remoteState.getFolders(),
                settings.getLocalFoldersVersion(accountHolder.getAccountName()),
                settings.getRemoteFoldersVersion(accountHolder.getAccountName()),
                settings.getFolderCount(),
                settings.getDeletedFolderCount());

        totalSteps += countSteps(remoteState.getTags(),
                settings.getLocalTagsVersion(accountHolder.getAccountName()),
                settings.getRemoteTagsVersion(accountHolder.getAccountName()),
                settings.getTagCount(),
                settings.getDeletedTagCount());

        // Changed quarters are counted without item counts, so only the version comparison
        // decides.
        for (YearQuarter folderId : changedFolders) {
            totalSteps += countSteps(remoteState.getEntries(folderId),
                    getLocalQuarterTime(folderId),
                    getRemoteQuarterTime(folderId),
                    -1, -1);
        }
        // Other remote quarters count one step per file plus one for the consolidating upload when
        // there are duplicates.
        for (YearQuarter folderId : remoteState.getFolderIds()) {
            if (!changedFolders.contains(folderId)) {
                List<EntriesFile> files = remoteState.getEntries(folderId);
                totalSteps += files.size();
                if (files.size() > 1) {
                    totalSteps++;
                }
            }
        }
        totalSteps += remoteState.getOtherFiles().size();

        Logger.log("calculateProgressSteps: " + totalSteps);
    }

    /**
     * Counts one step per file to download and one for the final upload or version record.
     * Example: two files give 3; one unchanged file with equal versions gives 0; one changed file
     * gives 2.
     */
    private <F extends ItemListFile<M>, M extends Item> int countSteps(List<F> files,
                                                                       long localTime,
                                                                       long remoteTime,
                                                                       long totalCount,
                                                                       long deletedCount) {
        int counter = 0;
        for (F file : files) {
            if (files.size() > 1 || isChanged(file, localTime, remoteTime, totalCount, deletedCount)) {
                counter++;
            }
        }
        if (counter != 0 ||
                (files.size() == 0 && settings.getRemoteModifiedDate(accountHolder.getAccountName()) == 0) ||
                localTime != remoteTime) {
            counter++;
        }
        return counter;
    }

    /**
     * Downloads every file when there are duplicates, otherwise only a changed one, and merges the
     * parsed entries; returns null when nothing was downloaded.
     */
    private Map<Long, Entry> mergeEntries(final List<EntriesFile> files, final long localTime, final long remoteTime, Map<Long, Folder> folders, Map<Long, Tag> tags) throws IOException {
        Map<Long, Entry> merged = null;
        for (EntriesFile file : files) {
            // The quarter's counts let isChanged notice a remote file holding more entries than
            // the database.
            if (files.size() > 1 || isChanged(file, localTime, remoteTime, settings.countByYearMonth(file.getFolderId()), settings.countTrashedByYearMonth(file.getFolderId()))) {
                downloadWithRetry(file);
                if (merged == null) {
                    merged = new HashMap<>(file.parseEntries(folders, tags));
                }
                else {
                    mergeMaps(merged, file.parseEntries(folders, tags), new MergeFunction<Entry>() {
                        @Override
                        public Entry merge(Entry item1, Entry item2) {
                            return Entry.merge(item1, item2);
                        }
                    });
                }
                advanceProgress(true);
            }
        }
        return merged;
    }

    /**
     * Same download-and-merge rule as mergeEntries for tag files.
     */
    private Map<Long, Tag> mergeTags(final List<TagsFile> dataFiles, long localTagsTime, long remoteTagsTime) throws IOException {
        Map<Long, Tag> tags = null;
        for (TagsFile dataFile : dataFiles) {
            if (dataFiles.size() > 1 || isChanged(dataFile, localTagsTime, remoteTagsTime, settings.getTagCount(), settings.getDeletedTagCount())) {
                downloadWithRetry(dataFile);
                if (tags == null) {
                    tags = new HashMap<>(dataFile.getTagMap());
                }
                else {
                    mergeMaps(tags, dataFile.getTagMap(), new MergeFunction<Tag>() {
                        @Override
                        public Tag merge(Tag item1, Tag item2) {
                            return Tag.merge(item1, item2);
                        }
                    });
                }
                advanceProgress(true);
            }
        }
        return tags;
    }

    /**
     * Same download-and-merge rule as mergeEntries for folder files.
     */
    private Map<Long, Folder> mergeFolders(List<FoldersFile> dataFiles, long localTime, long remoteTime) throws IOException {
        Map<Long, Folder> folders = null;
        for (FoldersFile dataFile : dataFiles) {
            if (dataFiles.size() > 1 || isChanged(dataFile, localTime, remoteTime, settings.getFolderCount(), settings.getDeletedFolderCount())) {
                downloadWithRetry(dataFile);
                if (folders == null) {
                    folders = new HashMap<>(dataFile.getFolderMap());
                }
                else {
                    mergeMaps(folders, dataFile.getFolderMap(), new MergeFunction<Folder>() {
                        @Override
                        public Folder merge(Folder folder1, Folder folder2) {
                            return Folder.merge(folder1, folder2);
                        }
                    });
                }
                advanceProgress(true);
            }
        }
        return folders;
    }

    /**
     * Merges map2 into map1 in place by getTime(); a conflict is stored under the merged item's
     * time.
     */
    public static <T extends Item> void mergeMaps(Map<Long, T> map1, Map<Long, T> map2, MergeFunction<T> mergeFunction) {
        for (T item : map2.values()) {
            T existingItem = map1.get(item.getTime());
            if (existingItem == null) {
                map1.put(item.getTime(), item);
            }
            else {
               T mergedItem = mergeFunction.merge(existingItem, item);
               map1.put(mergedItem.getTime(), mergedItem);
            }
        }
    }

    /**
     * A file that is already gone is skipped; other errors abort the step.
     */
    private void deleteFiles(List<? extends ItemListFile<? extends Item>> files) throws IOException {
        for (ItemListFile<?> dataFile : files) {
            try {
                DriveUtils.deleteFileWithRetry(context, driveService, dataFile.getFile(), 3);
            }
            catch (IOException e) {
                if (!DriveUtils.isNotFound(e)) {
                    throw e;
                }
            }
        }
    }

    private int getFailureCount(ItemListFile<?> file) {
        Integer retries = failureCounts.get(file.getFile().getId());
        return retries == null ? 0 : retries;
    }

    private void recordFailure(ItemListFile<?> file) {
        failureCounts.put(file.getFile().getId(), getFailureCount(file) + 1);
    }

    /**
     * Not found restarts the sync. A server error first restarts it once; after that, a failed
     * connection test rethrows, otherwise the download is retried once. Trace of a file that keeps
     * failing: count 0 becomes 1 and restarts; at 1 the retry fails, the count becomes 2 and it
     * restarts; at 2 the file is deleted remotely and the sync restarts.
     */
    private void downloadWithRetry(ItemListFile<? extends Item> file) throws IOException {
        try {
            file.download();
        }
        catch (IOException e) {
            if (DriveUtils.isNotFound(e)) {
                throw new RetrySyncException();
            }
            else if (DriveUtils.isServerError(e)) {
                int failureCount = getFailureCount(file);
                if (failureCount == 0) {
                    // first failure of this file: restart the whole sync
                    recordFailure(file);
                    throw new RetrySyncException();
                }
                else if (!testConnection()) {
                    throw e;
                }
                else {
                    try {
                        file.download();
                    }
                    catch (IOException e1) {
                        if (DriveUtils.isNotFound(e1)) {
                            throw new RetrySyncException();
                        }
                        else if (DriveUtils.isServerError(e1)) {
                            // after repeated failures the broken file is deleted
                            boolean giveUp = getFailureCount(file) >= 2;
                            if (!giveUp) {
                                recordFailure(file);
                            }
                            else {
                                DriveUtils.deleteFileWithRetry(context, driveService, file.getFile(), 3);
                            }
                            throw new RetrySyncException();
                        }
                        else {
                            throw e1;
                        }
                    }
                }
            }
            else {
                throw e;
            }
        }
    }

    /**
     * Writes the given items as a new file tagged with fileTime; callers delete the old files
     * afterwards.
     */
    private void uploadFolders(Collection<Folder> folders, long fileTime) throws IOException {
        FoldersFile dataFile = new FoldersFile(context, driveService);
        dataFile.storeFolders(folders);
        dataFile.setVersion(fileTime);
        dataFile.upload();
    }

    private void uploadTags(Collection<Tag> tags, long fileTime) throws IOException {
        TagsFile dataFile = new TagsFile(context, driveService);
        dataFile.storeTags(tags);
        dataFile.setVersion(fileTime);
        dataFile.upload();
    }

    private void uploadEntries(YearQuarter quarter, Collection<Entry> entries, long fileTime) throws IOException {
        EntriesFile file = new EntriesFile(context, driveService, quarter);
        file.storeEntries(entries);
        file.setVersion(fileTime);
        file.upload();
    }

    /**
     * Writes a new app info file with the given version and sync version 1.
     */
    private void updateRemoteTimestamp(long remoteTime) throws IOException {
        AppInfo appInfo = new AppInfo(context, driveService);
        appInfo.setVersion(remoteTime);
        appInfo.setSyncVersion(1);
        appInfo.save();
    }

    /**
     * Restarts performSync recursively with zeroed progress, at most 10 times per instance; after
     * that it only sets retriesExhausted and returns normally.
     */
    private void retrySync() throws IOException {
        if (retryCount < 10) {
            retryCount++;
            resetProgress();
            performSync();
        }
        else {
            retriesExhausted = true;
            Logger.logError("Too much sync tries!");
        }
    }

    public class PermissionDeniedException extends RuntimeException {

    }

    public class MissingAccountException extends RuntimeException {

    }

    public class DuplicateFileException extends RuntimeException {

    }

    public class StaleStateException extends RuntimeException {

    }

    /**
     * Thrown while downloading to restart the pass; caught only in performSync.
     */
    private class RetrySyncException extends RuntimeException {

    }

    /**
     * Receives progress from 0 to 100 and errors; neither is delivered after cancel().
     */
    public interface SyncProgressListener {

        void onProgress(int progressPercent);

        void onError(Exception exception);
    }
}
