/*
 * Copies the app's mydiary.db file in both directions: restoreDatabaseFile overwrites it from a
 * given file, and backupCorruptDatabase saves a copy into an external corrupt folder under a dated
 * name that doesn't collide with an existing file. backupCorruptDatabase runs its steps in order:
 * it checks free space, resolves the folder, then picks the name. deleteDatabaseFile removes a
 * database by path and chooses the platform call by API level. Every method reports failure
 * through its return value instead of throwing.
 */
package net.dalbetro.android.mydiary.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;
import net.dalbetro.android.util.Logger;
import net.dalbetro.android.util.StorageUtils;

public class DatabaseBackup {

    public static boolean restoreDatabaseFile(Context context, File databasePath) {
        boolean result = false;
        File originalDatabasePath = context.getDatabasePath("mydiary.db");

        if (databasePath.exists()) {
            try {
                FileUtils.copyFile(databasePath, originalDatabasePath);
                result = true;
            }
            catch (IOException ignored) {
            }

            // A partial copy is removed.
            if (originalDatabasePath.length() != databasePath.length()) {
                FileUtils.deleteQuietly(originalDatabasePath);
            }
        }

        Logger.debug("restoreDBFile: " + result);
        return result;
    }

    private static File getCorruptDirectory(Context context) {
        // Null when external storage is unavailable. The result of mkdirs is not used; existence
        // is checked again instead, and null is returned if the folder still doesn't exist.
        File result = context.getExternalFilesDir("database/corrupt");
        if (result != null) {
            if (!result.exists()) {
                //noinspection ResultOfMethodCallIgnored
                result.mkdirs();
                if (!result.exists()) {
                    result = null;
                }
            }
        }

        return result;
    }

    private static String getCorruptDirectoryPath(Context context) {
        return getCorruptDirectory(context).getAbsolutePath();
    }

    private static String createCorruptFileName(Context context) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        String baseName = "MyDiary_" +
                String.format("%04d", year) +
                String.format("%02d", month) +
                String.format("%02d", day) +
                "_corrupt.db";
        String result = baseName;

        int count = 1;

        // Each retry builds from baseName, so names go _corrupt.db, _corrupt_1.db, _corrupt_2.db
        // and suffixes never stack.
        while (count < Integer.MAX_VALUE && new File(getCorruptDirectoryPath(context), result).exists()) {
            result = baseName.replace('.' + "db", "_" + count + ".db");
            count++;
        }

        return result;
    }

    public static File backupCorruptDatabase(Context context) {
        File result = null;
        File databasePath = context.getDatabasePath("mydiary.db");

        // fail if no sufficient disk space is available (at least 2x size needed).
        if (StorageUtils.getDataAvailableBytes() > databasePath.length() * 2) {
            File directory = getCorruptDirectory(context);
            if (directory != null) {
                File backup = new File(directory, createCorruptFileName(context));
                try {
                    FileUtils.copyFile(databasePath, backup);
                    result = backup;
                }
                catch (IOException ignored) {
                }
            }
        }

        return result;
    }

    public static boolean deleteDatabaseFile(Context context, String filePath) {
        boolean result = false;
        try {
            // On API 16 and later SQLiteDatabase.deleteDatabase also removes the database's
            // journal and side files; any exception yields false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                result = SQLiteDatabase.deleteDatabase(new File(filePath));
            }
            else {
                result = context.deleteDatabase(filePath);
            }
        }
        catch (Exception ignored) {
        }

        return result;
    }
}
