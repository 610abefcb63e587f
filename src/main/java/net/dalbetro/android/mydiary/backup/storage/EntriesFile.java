/*
 * Wraps one numbered entries file of a backup. On export, setEntries copies the entries and write
 * serializes them into the temp directory under the given name. On import, the file constructor
 * takes the name from the file, read loads the raw text, and loadEntries parses it against folder
 * and tag maps. The text stays unparsed until loadEntries, and release drops both the text and the
 * entries between files.
 */
package net.dalbetro.android.mydiary.backup.storage;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.dalbetro.android.mydiary.backup.BackupStorage;
import net.dalbetro.android.mydiary.json.JsonConverter;
import net.dalbetro.android.mydiary.model.Entry;

import org.apache.commons.io.FileUtils;

/**
 * One of the numbered entry files of a backup ("1", "2", ...), holding a JSON array of entries.
 * Folders and tags are stored by id and resolved when the entries are loaded.
 */
public class EntriesFile {
    private Context context;
    private String fileName;
    private File file;
    private Collection<Entry> entries;
    private String content;

    public EntriesFile(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    public EntriesFile(Context context, File file) {
        this.context = context;
        this.file = file;
        this.fileName = file.getName();
    }

    /**
     * Any name made only of ASCII digits counts, such as "12"; "1a" and an empty name do not,
     * because matches must cover the whole name.
     */
    public static boolean isEntriesFile(File file) {
        return file.isFile() && file.getName().matches("[0-9]+");
    }

    public void setEntries(Collection<Entry> entries) {
        // Copies into a new list, so later changes to the caller's collection do not reach what
        // write serializes.
        this.entries = new ArrayList<>(entries);
    }

    public void write() throws IOException {
        // Points file at the temp-directory path and replaces any file given to the constructor.
        file = new File(BackupStorage.getTempDirectory(context), fileName);
        FileUtils.writeStringToFile(file, JsonConverter.entriesToString(entries, false), "UTF-8");
    }

    public void read() throws IOException {
        // Only loads the text; parsing waits for loadEntries, because it needs the folder and tag
        // maps.
        content = FileUtils.readFileToString(file, "UTF-8");
    }

    /**
     * Null before read, or when the file holds no JSON array. Ids missing from the maps leave the
     * entry without that folder or tag.
     */
    public List<Entry> loadEntries(Map folders, Map tags) {
        return content != null ? JsonConverter.parseEntries(content, folders, tags) : null;
    }

    public void release() {
        // After release, loadEntries returns null until read is called again.
        content = null;
        entries = null;
    }

    public String getFileName() {
        return fileName;
    }
}
