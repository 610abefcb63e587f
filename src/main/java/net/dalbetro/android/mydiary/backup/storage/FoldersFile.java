/*
 * Carries all folders of a backup through one JSON file with a fixed name. For export, setFolders
 * copies the folders and write serializes them into the temp directory, pointing file at the
 * result. For import, the file constructor takes the extracted file, read parses it, and
 * getFolders then returns the list. Unlike EntriesFile, this class parses in read rather than
 * later.
 */
package net.dalbetro.android.mydiary.backup.storage;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dalbetro.android.mydiary.backup.BackupStorage;
import net.dalbetro.android.mydiary.json.JsonConverter;
import net.dalbetro.android.mydiary.model.Folder;

import org.apache.commons.io.FileUtils;

/**
 * All folders of a backup, in one JSON file of the archive.
 */
public class FoldersFile {
    private static final String fileName = "folders.json";

    private Context context;
    private File file;
    private List<Folder> folders;

    public FoldersFile(Context context) {
        this.context = context;
    }

    public FoldersFile(Context context, File file) {
        this.context = context;
        this.file = file;
    }

    /**
     * Matches only a regular file whose name is exactly the fixed name.
     */
    public static boolean isFoldersFile(File file) {
        return file.isFile() && fileName.equals(file.getName());
    }

    public void setFolders(Collection<Folder> folders) {
        // The copy keeps write independent of later changes to the caller's collection.
        this.folders = new ArrayList<>(folders);
    }

    /**
     * Null before read, or when the file holds no JSON array.
     */
    public List<Folder> getFolders() {
        return folders;
    }

    public void write() throws IOException {
        // Replaces any file given to the constructor with the temp-directory path.
        file = new File(BackupStorage.getTempDirectory(context), fileName);
        FileUtils.writeStringToFile(file, JsonConverter.foldersToString(folders, false), "UTF-8");
    }

    public void read() throws IOException {
        // Replaces any folders set earlier with the parsed result.
        folders = JsonConverter.parseFolders(FileUtils.readFileToString(file, "UTF-8"));
    }

    public String getFileName() {
        return fileName;
    }
}
