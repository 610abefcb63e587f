/*
 * Opens a diary database kept as one fixed file name inside a directory the caller gives, at
 * schema version 1, with the platform's default corruption handler. BackupManager uses it to hold
 * an unpacked backup apart from the app's own data.
 */
package net.dalbetro.android.mydiary.backup;

import android.content.Context;
import android.database.DefaultDatabaseErrorHandler;

import net.dalbetro.android.mydiary.database.BaseDiaryDatabase;
import net.dalbetro.android.mydiary.database.DiaryOpenHelper;

public class BackupDatabase extends BaseDiaryDatabase {
    private static String databaseFileName = "backup.db";
    private static int databaseVersion = 1;

    public BackupDatabase(Context context, String path) {
        super(new DiaryOpenHelper(context, org.apache.commons.io.FilenameUtils.concat(path, databaseFileName), databaseVersion, new DefaultDatabaseErrorHandler()));
    }
}
