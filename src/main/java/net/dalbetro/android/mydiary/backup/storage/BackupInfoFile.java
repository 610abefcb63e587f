/*
 * Holds the header values of a backup archive and moves them to and from a small JSON file. A new
 * header takes this app's id and the current format version; callers set the date and counts, then
 * write() puts the JSON into the temp directory and points file at it. A header built from an
 * extracted file starts with no values, and read() fills each one from the JSON, falling back to
 * defaults for missing keys. isBackupFile picks the header out among an archive's files by its
 * exact name.
 */
package net.dalbetro.android.mydiary.backup.storage;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import net.dalbetro.android.mydiary.backup.BackupConstants;
import net.dalbetro.android.mydiary.backup.BackupStorage;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The header of a backup archive: which app wrote it, in which format version, when, and how many
 * folders and entries it holds.
 */
public class BackupInfoFile {
    /**
     * The one name the header has inside an archive; write and isBackupFile both depend on it.
     */
    private static final String fileName = "backup.json";
    /**
     * Stamped only by the first constructor; read takes whatever version the file holds, or 0 when
     * the key is missing.
     */
    private static final int currentVersion = 1;

    private Context context;
    private File file;
    /**
     * Starts empty, so a header built from a file reports an empty app name until read succeeds.
     */
    private String appName = "";
    private int version;
    private long dateCreated;
    private long folderCount;
    private long entryCount;

    /**
     * A new header of this app and format version, written into the temp directory.
     */
    public BackupInfoFile(Context context) {
        this.context = context;
        this.appName = BackupConstants.appId;
        this.version = currentVersion;
    }

    /**
     * A header extracted from an archive. Its values are known only after read.
     */
    public BackupInfoFile(Context context, File file) {
        this.context = context;
        this.file = file;
    }

    /**
     * Matches on the exact name and excludes directories; the content is not checked.
     */
    public static boolean isBackupFile(File file) {
        return file.isFile() && fileName.equals(file.getName());
    }

    /**
     * Writes every value, so a date or count that was never set goes out as 0. Call the setters
     * first, because the JSON is built from the fields at this moment.
     */
    public void write() throws IOException {
        JSONObject node = new JSONObject();
        try {
            node.put("appName", appName);
            node.put("version", version);
            node.put("dateCreated", dateCreated);
            node.put("folderCount", folderCount);
            node.put("entryCount", entryCount);
        } catch (JSONException e) {
            // A failure while building the JSON is rethrown as an IOException that carries only
            // the message, so callers handle a single exception type.
            throw new IOException(e.getMessage());
        }
        // Replaces any file given to the constructor with the temp-directory path; an existing
        // file of that name is overwritten.
        file = new File(BackupStorage.getTempDirectory(context), fileName);
        FileUtils.writeStringToFile(file, node.toString(), "UTF-8");
    }

    /**
     * Content that is not a JSON object leaves the app name empty, so the header is rejected.
     */
    public void read() throws IOException {
        // Read errors propagate as IOException; only malformed JSON is absorbed below.
        String content = FileUtils.readFileToString(file, "UTF-8");
        try {
            JSONObject node = new JSONObject(content);
            // A missing appName reads as an empty string and missing numbers as 0, so a partial
            // header loads without an error.
            appName = node.optString("appName");
            version = node.optInt("version", 0);
            dateCreated = node.optLong("dateCreated", 0);
            folderCount = node.optLong("folderCount", 0);
            entryCount = node.optLong("entryCount", 0);
        } catch (JSONException e) {
            // The JSONObject constructor throws before any assignment, so the other values keep
            // what they held before this call.
            appName = "";
        }
    }

    public String getFileName() {
        return fileName;
    }

    public String getAppName() {
        return appName;
    }

    public int getVersion() {
        return version;
    }

    public long getFolderCount() {
        return folderCount;
    }

    public long getEntryCount() {
        return entryCount;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setFolderCount(long folderCount) {
        this.folderCount = folderCount;
    }

    public void setEntryCount(long entryCount) {
        this.entryCount = entryCount;
    }
}
