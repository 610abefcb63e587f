/*
 * Creates, lists, checks, restores and deletes zipped diary backups kept in a folder on external
 * storage. createBackup writes a header file, a folders file and size-limited entry files into an
 * app temp directory, records their names, and then zips them into a uniquely named archive.
 * restoreBackup and verifyBackup unzip an archive into that same temp directory and validate its
 * header. They then stream folders and after them entries, either into the app database or into a
 * separate BackupDatabase, from which restoreEntries later copies chosen entries. All operations
 * share the temp directory, the progress counters, the running and cancelled flags, the
 * written-file list and the error message field held on the instance.
 */
package net.dalbetro.android.mydiary.backup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.backup.storage.BackupInfoFile;
import net.dalbetro.android.mydiary.backup.storage.EntriesFile;
import net.dalbetro.android.mydiary.backup.storage.FoldersFile;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.model.Item;
import net.dalbetro.android.mydiary.prefs.Broadcasts;
import net.dalbetro.android.mydiary.prefs.EntryMapper;
import net.dalbetro.android.mydiary.sync.SyncScheduler;
import net.dalbetro.android.util.IdUtils;
import net.dalbetro.android.util.StorageUtils;
import net.dalbetro.android.util.ToastUtils;
import net.dalbetro.android.util.ZipUtils;

public class BackupManager {
    private Context context;
    /**
     * This is true for the span of createBackup, verifyBackup and restoreBackup, and each of them
     * clears it in a finally block.
     */
    private boolean running = false;
    /**
     * createBackup and verifyBackup reset this flag when they start. It is polled once per entry
     * while backup data is written and while entries are loaded into the backup copy.
     */
    private boolean cancelled = false;
    /**
     * Holds the BackupDatabase with the unpacked backup. It is opened lazily by getDatabase or
     * freshly by verifyBackup, and closeDatabase discards it together with its directory.
     */
    private DiaryRepository database;
    /**
     * The app's live repository: it is read when a backup is created and written when one is
     * restored.
     */
    private DiaryRepository appDatabase;
    /**
     * Names of the files written into the temp directory for the current backup, which become the
     * archive's members. Every temp or backup directory deletion empties this list.
     */
    private List<String> backupFileNames = new ArrayList<>();
    private ProgressListener progressListener;
    private int currentProgress;
    /**
     * maxProgress is added to rather than set, so resetProgress must run at the start of each
     * operation.
     */
    private int maxProgress;
    /**
     * Keeps the last failure text until a later failure overwrites it.
     */
    private String errorMessage = "";

    public interface ProgressListener {
        void onProgress(int value);
    }

    public BackupManager(Context context, DiaryRepository appDatabase) {
        this.context = context;
        this.appDatabase = appDatabase;
    }

    private void setBackupError(String errorMessage) {
        // The generic backup-failed text always comes first. A non-empty detail is appended after
        // a blank line.
        this.errorMessage = context.getString(R.string.backup_failed);
        if (!TextUtils.isEmpty(errorMessage)) {
            this.errorMessage = String.format("%s\n\n%s", this.errorMessage, errorMessage);
        }
    }

    private void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    private void setRestoreError(String errorMessage) {
        // Uses the same layout as setBackupError, with the restore-failed text as the heading.
        this.errorMessage = context.getString(R.string.restore_backup_failed);
        if (!TextUtils.isEmpty(errorMessage)) {
            this.errorMessage = String.format("%s\n\n%s", this.errorMessage, errorMessage);
        }
    }

    private void resetProgress() {
        currentProgress = 0;
        maxProgress = 0;
    }

    private void clearBackupFileNames() {
        backupFileNames.clear();
    }

    /**
     * Removes the directory that holds the BackupDatabase file, and also clears the written-file
     * list.
     */
    private void deleteBackupDirectory() throws IOException {
        File backupDirectory = BackupStorage.getBackupDirectory(context);
        if (backupDirectory != null && backupDirectory.exists()) {
            org.apache.commons.io.FileUtils.deleteDirectory(backupDirectory);
        }
        clearBackupFileNames();
    }

    /**
     * Every operation empties this shared work directory first, so files left from an earlier run
     * are neither read nor zipped.
     */
    private void deleteTempDirectory() throws IOException {
        File tempDirectory = BackupStorage.getTempDirectory(context);
        if (tempDirectory != null && tempDirectory.exists()) {
            org.apache.commons.io.FileUtils.deleteDirectory(tempDirectory);
        }
        clearBackupFileNames();
    }

    /**
     * Collects every file that EntriesFile recognises, in whatever order listFiles returns.
     */
    private List<EntriesFile> listDataFiles() throws IOException {
        List<EntriesFile> result = new ArrayList<>();
        File[] files = BackupStorage.getTempDirectory(context).listFiles();
        for (File file : files) {
            if (EntriesFile.isEntriesFile(file)) {
                result.add(new EntriesFile(context, file));
            }
        }
        return result;
    }

    /**
     * Returns the first folders file found, or null, in which case forEachCategory does nothing.
     */
    private FoldersFile findSettingsFile() throws IOException {
        File[] files = BackupStorage.getTempDirectory(context).listFiles();
        for (File file : files) {
            if (FoldersFile.isFoldersFile(file)) {
                return new FoldersFile(context, file);
            }
        }
        return null;
    }

    /**
     * A null result here makes readValidHeader reject the archive.
     */
    private BackupInfoFile findHeaderFile() throws IOException {
        File[] files = BackupStorage.getTempDirectory(context).listFiles();
        for (File file : files) {
            if (BackupInfoFile.isBackupFile(file)) {
                return new BackupInfoFile(context, file);
            }
        }
        return null;
    }

    /**
     * A callback runs for each folder or entry read from backup files. It may throw
     * CancellationException, which ends the loop that calls it.
     */
    private interface ItemCallback <T extends Item> {
        void onItem(T item);
    }

    private String generateBackupFileName() {
        final Locale locale = Locale.US;
        final String separator = BackupConstants.separator;
        // The current local time is formatted with Locale.US, so the digits stay ASCII and the
        // name matches what BackupFileInfo parses.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);

        String result = BackupConstants.backupPrefix + separator +
                String.format(locale, "%04d", year) +
                String.format(locale, "%02d", month) +
                String.format(locale, "%02d", day) + separator +
                String.format(locale, "%02d", hours) +
                String.format(locale, "%02d", minutes) +
                "." + BackupConstants.backupExtension;
        String pattern = result;

        // Appends a counter to the name until no file with that name exists
        for (int i = 1; i < Integer.MAX_VALUE; i++) {
            File file = getBackupFile(result);
            // A null file means the backup folder could not be resolved, and the current name is
            // returned unchecked.
            if (file == null || !file.exists())
                break;
            result = pattern.replace(
                    "." + BackupConstants.backupExtension,
                    BackupConstants.separator + i + "." + BackupConstants.backupExtension);
        }

        return result;
    }

    private BackupInfoFile readValidHeader() throws IOException {
        BackupInfoFile header = findHeaderFile();
        if (header == null) {
            throw new IOException(context.getString(R.string.invalid_backup_file));
        }

        header.read();

        final String appId = BackupConstants.appId;
        // The header must name this app. The check runs after read, so the fields are filled in.
        if (!header.getAppName().equals(appId)) {
            throw new IOException(context.getString(R.string.invalid_backup_file));
        }

        int backupVersion = header.getVersion();
        // Versions up to 1 are accepted, and anything newer is reported as a version mismatch.
        if (backupVersion > 1) {
            throw new IOException(context.getString(R.string.backup_version_mismatch, context.getString(R.string.my_diary)));
        }

        return header;
    }

    private void writeHeader() throws IOException {
        BackupInfoFile header = new BackupInfoFile(context);
        header.setDateCreated(System.currentTimeMillis());
        // The counts are taken from the app database at write time, and restores use them only to
        // size progress.
        header.setFolderCount(appDatabase.getFolderCount());
        header.setEntryCount(appDatabase.getEntryCount());
        header.write();

        backupFileNames.add(header.getFileName());
    }

    private void writeBackupData() throws IOException {
        // This clears leftover files and the name list, so the header becomes the first recorded
        // archive member.
        deleteTempDirectory();

        // The limit is compared with estimateSize, which counts characters of title and content,
        // not bytes.
        final int maxFileSize = 100000;
        writeHeader();
        writeCategories(appDatabase.getFolders());

        List<Entry> entries = new ArrayList<>();
        long[] recordsIds = appDatabase.getEntryIds();
        // Only entries count toward progress here. The header and folders file do not.
        maxProgress += recordsIds.length;
        int fileNumber = 0;
        for (int i = 0; i < recordsIds.length; i++) {
            if (isCancelled()) {
                throw new CancellationException();
            }

            currentProgress++;
            updateProgress(0, 100, currentProgress, maxProgress);

            Entry record = appDatabase.getEntry(recordsIds[i]);
            // An id whose entry no longer exists is skipped, but the last index still flushes the
            // buffer.
            if (record != null)
                entries.add(record);
            // Entries are split into several data files by their text size
            long size = estimateSize(entries);
            // An entry is added before the size check, so a file can pass the limit by one entry.
            // For example, entries of 40000, 40000 and 30000 characters reach 110000 on the third
            // and all go to one file. The last id always flushes, even an empty list when its
            // entry was missing. No ids means no data file at all.
            if (size > maxFileSize || i == recordsIds.length - 1) {
                fileNumber++;
                // The running number 1, 2, 3 and so on is passed as the data file's name.
                writeDataFile(String.valueOf(fileNumber), entries);
                entries.clear();
            }
        }
    }

    public List<BackupFileInfo> listBackups() {
        ArrayList<BackupFileInfo> backups = new ArrayList<>();

        // An empty list is returned without the storage permission, without writable storage, or
        // when the folder cannot be resolved.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            return backups;

        if (!StorageUtils.isExternalStorageWritable())
            return backups;

        try {
            File[] files = BackupStorage.getExternalBackupDirectory().listFiles();
            if (files != null) {
                for (File file : files) {
                    // Only regular files whose extension matches exactly, case included, are
                    // listed, with no sorting.
                    if (file.isFile() && org.apache.commons.io.FilenameUtils.isExtension(file.getName(), BackupConstants.backupExtension)) {
                        backups.add(createBackupInfo(file));
                    }
                }
            }
        } catch (IOException ignored) {
        }

        return backups;
    }

    public void closeDatabase() {
        try {
            if (database != null) {
                database.close();
                database = null;
            }
            // The backup directory is deleted even when no database was open, so a loaded copy is
            // always discarded. Errors are ignored.
            deleteBackupDirectory();
        } catch (IOException ignored) {
        }
    }

    /**
     * This only builds a path, and the file may not exist. It returns null when the backup folder
     * cannot be resolved.
     */
    public File getBackupFile(String fileName) {
        try {
            return new File(BackupStorage.getExternalBackupDirectoryPath(), fileName);
        } catch (IOException e) {
            return null;
        }
    }

    public BackupFileInfo getBackupInfo(String fileName) {
        File file = getBackupFile(fileName);
        if (file != null && file.exists() && file.isFile()) {
            return createBackupInfo(file);
        }
        return null;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        // This only sets a flag. The entry loops in writeBackupData and restoreTo poll it and
        // throw CancellationException.
        cancelled = true;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isRunning() {
        return running;
    }

    private BackupFileInfo createBackupInfo(File file) {
        BackupFileInfo backup = new BackupFileInfo();
        backup.setName(file.getName());
        backup.setPath(file.getParent());
        backup.setSize(file.length());
        backup.setLastModified(file.lastModified());
        return backup;
    }

    public DiaryRepository getDatabase() {
        // If no database is open, one is opened over whatever the backup directory already holds.
        // The field stays null if the path cannot be resolved.
        if (database == null) {
            try {
                database = new BackupDatabase(context, BackupStorage.getBackupDirectoryPath(context));
            } catch (IOException ignored) {
            }
        }
        return database;
    }

    /**
     * Unpacks a backup and loads it into a separate BackupDatabase, which is left open for
     * getDatabase and restoreEntries. Returns false with an error message on failure, or without
     * one on cancellation.
     */
    public boolean verifyBackup(String fileName) {
        cancelled = false;
        running = true;
        boolean result = true;
        try {
            // The listener gets 0 before anything else, and later 100 only on full success.
            notifyProgress(0);

            if (!StorageUtils.isExternalStorageWritable()) {
                setErrorMessage(context.getString(R.string.no_storage));
                result = false;
            } else {
                try {
                    resetProgress();
                    deleteTempDirectory();
                    // Both directories are emptied, and an earlier copy closed, so that nothing is mixed
                    // in.
                    closeDatabase();

                    String filePath = org.apache.commons.io.FilenameUtils.concat(BackupStorage.getExternalBackupDirectoryPath(), fileName);
                    // The archive is first checked as a zip and then unpacked into temp, and
                    // either failure is reported as a corrupt file.
                    boolean isValid = ZipUtils.isValidZip(filePath);
                    if (!isValid ||
                            !ZipUtils.extract(filePath, BackupStorage.getTempDirectoryPath(context))) {
                        throw new IOException(context.getString(R.string.file_is_corrupt));
                    }

                    // A fresh BackupDatabase is created in the backup directory, which
                    // closeDatabase has just emptied.
                    database = new BackupDatabase(context, BackupStorage.getBackupDirectoryPath(context));

                    try {
                        // The header, folders and entries are loaded into the copy, and progress
                        // runs from 0 to 100.
                        restoreTo(database);
                        deleteTempDirectory();
                        notifyProgress(100);
                    } catch (CancellationException e) {
                        // After a cancel, the unpacked files and the partial copy are removed, and
                        // false comes back with no error message.
                        deleteTempDirectory();
                        closeDatabase();
                        result = false;
                    }
                } catch (IOException e) {
                    // The IOException text, such as the corrupt-file or invalid-backup string,
                    // becomes the message as it is, with no restore-failed heading.
                    setErrorMessage(e.getMessage());
                    result = false;
                }
            }
        } finally {
            running = false;
        }

        return result;
    }

    private void writeCategories(Collection<Folder> categories) throws IOException {
        // All folders go into a single file, whose name is recorded for zipping.
        FoldersFile file = new FoldersFile(context);
        file.setFolders(categories);
        file.write();

        backupFileNames.add(file.getFileName());
    }

    private void writeDataFile(String fileName, Collection<Entry> records) throws IOException {
        EntriesFile file = new EntriesFile(context, fileName);
        file.setEntries(records);
        file.write();

        backupFileNames.add(file.getFileName());
    }

    private void mergeBackup(final boolean mergeMode) throws IOException {
        BackupInfoFile header = readValidHeader();
        // Progress is sized from the header's counts, not from what the files actually contain.
        maxProgress += header.getFolderCount() + header.getEntryCount();

        // Folders are merged before entries.
        forEachCategory(new ItemCallback<Folder>() {
            @Override
            public void onItem(Folder item) {
                mergeCategory(item, mergeMode);
                currentProgress++;
                updateProgress(0, 100, currentProgress, maxProgress);
            }
        });
        // The folder and tag indexes are built from appDatabase after the folder pass, so entries
        // link to folders and tags as the app now has them.
        forEachRecord(appDatabase, new ItemCallback<Entry>() {
            @Override
            public void onItem(Entry item) {
                mergeRecord(item, mergeMode);
                currentProgress++;
                updateProgress(0, 100, currentProgress, maxProgress);
            }
        });
    }

    private void forEachCategory(ItemCallback<Folder> callback) throws IOException {
        // Nothing is done when the archive has no folders file or the file lists no folders.
        FoldersFile foldersFile = findSettingsFile();
        if (foldersFile != null) {
            foldersFile.read();
            List<Folder> folders = foldersFile.getFolders();
            if (folders != null) {
                for (Folder folder : folders) {
                    callback.onItem(folder);
                }
            }
        }
    }

    private void forEachRecord(DiaryRepository database, ItemCallback<Entry> callback) throws IOException {
        // The folder and tag indexes are built once, from the given database, before any data file
        // is read.
        Map folderCache = EntryMapper.indexById(database.getFolders());
        Map tagCache = EntryMapper.indexById(database.getTags());

        List<EntriesFile> dataFiles = listDataFiles();
        for (EntriesFile dataFile : dataFiles) {
            dataFile.read();
            List<Entry> entries = dataFile.loadEntries(folderCache, tagCache);
            if (entries != null) {
                for (Entry entry : entries) {
                    callback.onItem(entry);
                }
            }
            // Each data file is read, handed out entry by entry, and released before the next one.
            dataFile.release();
        }
    }

    private void mergeCategory(Folder category, boolean mergeMode) {
        long now = System.currentTimeMillis();
        // Each restored folder is marked not deleted, with its deleted time stamped as now.
        category.setDeleted(false);
        category.setDeletedTime(now);

        // Merge mode stamps the name and position times as now, so the restored values carry the
        // current time.
        if (mergeMode) {
            category.setNameTime(now);
            category.setPositionTime(now);
        }

        Folder existingCategory = appDatabase.getFolder(category.getId());
        if (existingCategory != null) {
            // An existing folder is overwritten only in merge mode and only when it differs, with
            // a new local folders version. Outside merge mode it is left as it is.
            if (mergeMode && !category.isSameAs(existingCategory)) {
                appDatabase.setLocalFoldersVersion(IdUtils.generateUniqueId());
                appDatabase.updateFolder(category);
            }
        } else {
            // Outside merge mode, a folder the app lacks is added after the remote folders version
            // is dropped. In both modes the local folders version gets a new id.
            if (!mergeMode) {
                appDatabase.deleteRemoteFoldersVersion();
            }
            appDatabase.setLocalFoldersVersion(IdUtils.generateUniqueId());
            appDatabase.saveFolder(category);
        }
    }

    /**
     * Returns true only when the app database took a write. That is the update result for a
     * differing existing entry in merge mode, or saveEntry above 0 for a new entry. An existing
     * entry outside merge mode is left alone and gives false.
     */
    private boolean mergeRecord(Entry record, boolean mergeMode) {
        boolean result = false;
        long now = System.currentTimeMillis();
        record.setDeleted(false);
        record.setDeletedTime(now);

        // Merge mode stamps every field time as now, as mergeCategory does for folders.
        if (mergeMode) {
            record.setDateCreatedTime(now);
            record.setDateUpdatedTime(now);
            record.setTitleTime(now);
            record.setContentTime(now);
            record.setFolderTime(now);
            record.setTagsTime(now);
            record.setStarredTime(now);
            record.setTrashedTime(now);
        }

        Entry existingRecord = appDatabase.getEntry(record.getId());
        if (existingRecord != null) {
            if (mergeMode && !record.isSameAs(existingRecord)) {
                appDatabase.setLocalEntryVersion(record.getKey(), IdUtils.generateUniqueId());
                result = appDatabase.updateEntry(record);
            }
        } else {
            if (!mergeMode) {
                appDatabase.deleteRemoteEntryVersion(record.getKey());
            }
            appDatabase.setLocalEntryVersion(record.getKey(), IdUtils.generateUniqueId());
            if (appDatabase.saveEntry(record) > 0) {
                result = true;
            }
        }

        return result;
    }

    private boolean copyRecord(Entry sourceEntry) {
        // The copy gets fresh created and updated times and its own version. It takes the folder,
        // tags, title, content, star and trash state, but not the source's id or key.
        Entry newEntry = new Entry();
        newEntry.setDateCreated(System.currentTimeMillis());
        newEntry.setDateUpdated(System.currentTimeMillis());
        newEntry.setFolder(sourceEntry.getFolder());
        newEntry.setTags(sourceEntry.getTags());
        newEntry.setTitle(sourceEntry.getTitle());
        newEntry.setContent(sourceEntry.getContent());
        newEntry.setStarred(sourceEntry.isStarred());
        newEntry.setTrashed(sourceEntry.isTrashed());
        appDatabase.setLocalEntryVersion(newEntry.getKey(), IdUtils.generateUniqueId());
        return appDatabase.saveEntry(newEntry) > 0;
    }

    /**
     * Writes straight into the target with no version bookkeeping, unlike mergeBackup.
     * Cancellation is checked per entry but not per folder.
     */
    private void restoreTo(final DiaryRepository target) throws IOException {
        BackupInfoFile header = readValidHeader();
        maxProgress += header.getFolderCount() + header.getEntryCount();

        forEachCategory(new ItemCallback<Folder>() {
            @Override
            public void onItem(Folder item) {
                target.saveFolder(item);
                currentProgress++;
                updateProgress(0, 100, currentProgress, maxProgress);
            }
        });
        // Entries are resolved against the folders and tags just saved into the target.
        forEachRecord(target, new ItemCallback<Entry>() {
            @Override
            public void onItem(Entry item) {
                if (isCancelled()) {
                    throw new CancellationException();
                }
                target.saveEntry(item);
                currentProgress++;
                updateProgress(0, 100, currentProgress, maxProgress);
            }
        });
    }

    private void notifyProgress(int progress) {
        if (progressListener != null)
            progressListener.onProgress(progress);
    }

    private void updateProgress(int startRange, int endRange, int currentValue, int maxValue) {
        // Maps currentValue out of maxValue onto the range. With 0..100, 3 of 8 gives round(12.5 ×
        // 3) = round(37.5) = 38.
        int value;
        if (currentValue < maxValue) {
            float percentWidth = (float) (endRange - startRange) / maxValue;
            value = Math.round(startRange + percentWidth * currentValue);
        } else {
            // Values at or past the maximum give endRange, and this branch also covers maxValue 0,
            // so no division by zero happens.
            value = endRange;
        }
        notifyProgress(value);
    }

    private long estimateSize(List<Entry> entries) {
        long result = 0;
        for (Entry entry : entries) {
            // This counts UTF-16 characters, not encoded bytes.
            result += entry.getTitle().length() + entry.getContent().length();
        }
        return result;
    }

    /**
     * Returns the archive's file name on success. It returns null on failure, with the message
     * set, and on cancel, with no message set.
     */
    public String createBackup() {
        cancelled = false;
        running = true;
        String fileName = null;
        try {
            notifyProgress(0);
            // Sync is stopped before the app database is read, and it is not restarted here.
            SyncScheduler.stopSync(context);

            if (!StorageUtils.isExternalStorageWritable()) {
                setBackupError(context.getString(R.string.no_storage));
            } else {
                try {
                    resetProgress();
                    // The name is chosen first, so the zip target path is known before any data is
                    // written.
                    fileName = generateBackupFileName();
                    String backupFilePath = org.apache.commons.io.FilenameUtils.concat(BackupStorage.getExternalBackupDirectoryPath(), fileName);
                    try {
                        writeBackupData();
                        // Only the files recorded in backupFileNames are packed from the temp
                        // directory.
                        ZipUtils.compress(BackupStorage.getTempDirectoryPath(context), backupFileNames.toArray(new String[0]), backupFilePath);
                        deleteTempDirectory();
                        // The finished archive is checked again, and an invalid one is deleted and
                        // reported as a write error.
                        if (ZipUtils.isValidZip(backupFilePath)) {
                            notifyProgress(100);
                            Broadcasts.sendBackupsOnSdCardChanged(context);
                        } else {
                            org.apache.commons.io.FileUtils.deleteQuietly(getBackupFile(fileName));
                            fileName = null;
                            setBackupError(context.getString(R.string.error_writing_backup_file));
                        }
                    } catch (CancellationException e) {
                        deleteTempDirectory();
                        // After a cancel, the temp files and any partly written archive are
                        // removed, and no error message is set.
                        org.apache.commons.io.FileUtils.deleteQuietly(getBackupFile(fileName));
                        fileName = null;
                    }
                } catch (IOException e) {
                    fileName = null;
                    setBackupError(e.getMessage());
                }
            }
        } finally {
            running = false;
        }

        return fileName;
    }

    public boolean deleteBackup(String fileName) {
        boolean result = false;

        // The backup-list change is broadcast even when nothing was deleted, and the toast shows
        // only on success.
        File file = getBackupFile(fileName);
        if (file != null && file.exists()) {
            result = file.delete();
            if (result) {
                ToastUtils.showShortToast(context, R.string.deleted);
            }
        }
        Broadcasts.sendBackupsOnSdCardChanged(context);

        return result;
    }

    /**
     * mergeMode true merges over existing folders and entries with fresh field times. false only
     * adds the folders and entries the app lacks. Failures return false with the restore-failed
     * message.
     */
    public boolean restoreBackup(String fileName, boolean mergeMode) {
        boolean result = true;
        running = true;

        try {
            notifyProgress(0);
            // Sync is stopped before the app database is written, and it is not restarted here.
            SyncScheduler.stopSync(context);

            if (!StorageUtils.isExternalStorageWritable()) {
                setRestoreError(context.getString(R.string.no_storage));
                result = false;
            } else {
                try {
                    resetProgress();
                    deleteTempDirectory();

                    String filePath = org.apache.commons.io.FilenameUtils.concat(BackupStorage.getExternalBackupDirectoryPath(), fileName);
                    boolean isValid = ZipUtils.isValidZip(filePath);
                    if (!isValid ||
                            !ZipUtils.extract(filePath, BackupStorage.getTempDirectoryPath(context))) {
                        throw new IOException(context.getString(R.string.file_is_corrupt));
                    }

                    // The header is checked, then folders and entries are merged into the live app
                    // database.
                    mergeBackup(mergeMode);
                    deleteTempDirectory();
                    notifyProgress(100);
                    // Listeners hear about changed entries only after a full merge.
                    Broadcasts.sendEntriesChanged(context);
                } catch (IOException e) {
                    setRestoreError(e.getMessage());
                    result = false;
                }
            }
        } finally {
            running = false;
        }

        return result;
    }

    /**
     * Takes entries by id from the verified backup copy and first ensures their folder exists in
     * the app database. asNewEntries true adds each one as a new entry, and false merges it over
     * the entry with the same id.
     */
    public boolean restoreEntries(long[] ids, boolean asNewEntries) {
        boolean changed = false;

        for (long id : ids) {
            // Entries come from the verified copy, which is opened if needed. Ids missing there
            // are skipped.
            Entry record = getDatabase().getEntry(id);
            if (record != null) {
                Folder category = record.getFolder();
                if (category != null) {
                    // With mergeMode false, an existing folder is left as it is and only a missing
                    // folder is added, so the entry has a folder to point to.
                    mergeCategory(category, false);
                }
                if (asNewEntries) {
                    if (copyRecord(record))
                        changed = true;
                } else {
                    // Merging over an existing entry rewrites it only when it differs, and the
                    // entry is added when missing.
                    if (mergeRecord(record, true))
                        changed = true;
                }
            }
        }

        // Listeners are told only when at least one write took effect.
        if (changed) {
            Broadcasts.sendEntriesChanged(context);
        }

        return changed;
    }

    public void setProgressListener(ProgressListener progressListener) {
        // The listener receives values from 0 to 100 on the thread that runs each operation.
        this.progressListener = progressListener;
    }
}
