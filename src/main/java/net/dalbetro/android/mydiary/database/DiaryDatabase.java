package net.dalbetro.android.mydiary.database;

import android.content.Context;
import android.database.DefaultDatabaseErrorHandler;

import net.dalbetro.android.mydiary.model.Folder;

public class DiaryDatabase extends BaseDiaryDatabase {
    public DiaryDatabase(Context context) {
        this(context, true);
    }

    /**
     * detectCorruption false selects the platform default handler, so a database opened from
     * inside the corruption handler cannot re-enter it.
     */
    public DiaryDatabase(Context context, boolean detectCorruption) {
        super(new DiaryOpenHelper(context, "mydiary.db", 2,
                detectCorruption ? new DatabaseCorruptionHandler(context) : new DefaultDatabaseErrorHandler()));

        // Folders 1 to 7 are seeded only when the helper reports the database as created, not
        // on every open.
        if (helper.isDatabaseCreated()) {
            insertFolders();
        }
    }

    // Creates the folders with ids 1 to 7.
    private void insertFolders() {
        for (long i = 1L; i <= 7L; i++) {
            insertFolder(i);
        }
    }

    private void insertFolder(long folderId) {
        Folder folder = new Folder();
        folder.setId(folderId);
        saveFolder(folder);
    }
}
