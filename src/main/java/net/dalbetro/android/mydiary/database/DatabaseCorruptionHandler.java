/*
 * Recovers from SQLite corruption reports. onCorruption closes the damaged connection, saves a
 * copy of the file through DatabaseBackup, deletes the original and then checks the copy with
 * isCorrupt. A copy that opens, passes the integrity check and reads every entry id is restored.
 * Otherwise a diary entry describing the failure, the copy's path and any caught exception is
 * written to a newly opened diary database. The corrupted and lastException fields are set by
 * isCorrupt and read afterwards by onCorruption, so the check must run before the report is built.
 */
package net.dalbetro.android.mydiary.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.util.CursorUtils;
import net.dalbetro.android.util.IdUtils;
import net.dalbetro.android.util.Logger;

public class DatabaseCorruptionHandler implements DatabaseErrorHandler {
    private Context context;
    /**
     * Set by isCorrupt and by its inner error handler, and reset at the start of every check.
     */
    private boolean corrupted;
    /**
     * Exception caught during the last isCorrupt call, or null; only a caught exception adds a
     * stack trace to the report.
     */
    private Exception lastException;

    DatabaseCorruptionHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onCorruption(SQLiteDatabase db) {
        Logger.warning("Corruption reported by sqlite on database: " + db.getPath());

        // The connection is closed before the file is copied and deleted; a failure to close is
        // swallowed so that recovery still proceeds.
        if (db.isOpen()) {
            try {
                db.close();
            } catch (SQLiteException ignored) {
            }
        }

        File copy = DatabaseBackup.backupCorruptDatabase(context);

        // Without a copy the routine stops here and leaves the damaged file undeleted.
        if (copy == null) {
            return;
        }

        deleteDatabaseFile(db.getPath());

        if (!isCorrupt(copy.getPath())) {
            DatabaseBackup.restoreDatabaseFile(context, copy);
        } else {
            StringBuilder body = new StringBuilder();

            body.append(context.getString(R.string.database_error_info_1)).append("\n\n").
                    append(context.getString(R.string.database_error_info_2)).append("\n\n").
                    append("• ").append(context.getString(R.string.database_error_info_3)).append("\n\n").
                    append("• ").append(context.getString(R.string.database_error_info_4)).append("\n\n").
                    append("• ").append(context.getString(R.string.database_error_info_5)).append("\n\n").
                    append(context.getString(R.string.database_error_info_6)).append("\n").
                    append("\"").append(copy.getPath()).append("\"").append("\n\n").
                    append("• ").append(context.getString(R.string.database_error_info_7)).append("\n\n").
                    append("• ").append(context.getString(R.string.useful_tips_1,
                            context.getResources().getString(R.string.sync),
                            context.getResources().getString(R.string.backup_operation))).append("\n\n");

            // An integrity failure without an exception leaves lastException null, so the report
            // then has no technical section.
            if (lastException != null) {
                body.append("\n* * * * *\n\n\n").
                        append(context.getString(R.string.database_error_info_8)).append("\n\n").
                        append(lastException.getClass().getName()).append(": ").
                        append(lastException.getMessage()).append("\n");

                for (StackTraceElement element : lastException.getStackTrace()) {
                    body.append(element.toString()).append("\n");
                }
            }

            body.append(DiaryConstants.separator);

            Entry entry = new Entry();
            entry.setDateCreated(System.currentTimeMillis());
            entry.setDateUpdated(entry.getDateCreated().getTimeInMillis());
            entry.setTitle(context.getString(R.string.database_error));
            entry.setContent(body.toString());

            // Opened with detectCorruption false, so a corruption while the report is saved goes
            // to the default handler instead of re-entering this one.
            BaseDiaryDatabase diary = new DiaryDatabase(context, false);
            diary.setLocalEntryVersion(entry.getKey(), IdUtils.generateUniqueId());
            diary.saveEntry(entry);
            diary.close();
        }
    }

    private boolean isCorrupt(String databaseName) {
        corrupted = false;
        lastException = null;
        SQLiteOpenHelper openHelper = null;

        try {
            // Version 2 matches the one DiaryDatabase uses. The inner handler only raises the
            // flag, so corruption found during the check does not start another recovery.
            openHelper = new DiaryOpenHelper(context, databaseName, 2,
                    new DatabaseErrorHandler() {
                        @Override
                        public void onCorruption(SQLiteDatabase db) {
                            corrupted = true;
                        }
                    });

            SQLiteDatabase db = openHelper.getWritableDatabase();

            if (!db.isDatabaseIntegrityOk()) {
                corrupted = true;
            } else {
                Cursor cursor = db.query("entry", new String[] {"_id"}, null, null, null, null, null,
                        null);

                // Touch every row; a read error marks the database as corrupt.
                if (cursor.moveToFirst()) {
                    do {
                        CursorUtils.getLong(cursor, "_id");
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            openHelper.close();
        } catch (Exception e) {
            corrupted = true;
            lastException = e;
        }

        return corrupted;
    }

    private void deleteDatabaseFile(String databaseName) {
        // In-memory and blank paths have no file to remove, so they are skipped.
        if (databaseName.equalsIgnoreCase(":memory:") || databaseName.trim().length() == 0) {
            return;
        }

        DatabaseBackup.deleteDatabaseFile(context, databaseName);
    }
}
