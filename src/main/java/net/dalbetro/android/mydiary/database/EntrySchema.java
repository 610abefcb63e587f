/*
 * Creates the entry table plus two triggers that keep deletedEntry in step: deleting a row records
 * its id, _created and _filePartOfYear there, and inserting that id again removes the record.
 * onCreate builds the table before the triggers because both attach to it. onUpgrade adds columns
 * for databases from older versions.
 */
package net.dalbetro.android.mydiary.database;

import android.database.sqlite.SQLiteDatabase;

import net.dalbetro.android.util.Logger;

public final class EntrySchema extends CommonColumns {

    /**
     * OR REPLACE resolves a key conflict in deletedEntry by replacing the old record rather than
     * failing the delete.
     */
    private static void createDeleteTrigger(SQLiteDatabase db) {
        db.execSQL("CREATE TRIGGER IF NOT EXISTS entryDelete AFTER DELETE ON entry BEGIN "
                + "INSERT OR REPLACE INTO deletedEntry (_id, _created, _filePartOfYear) "
                + "VALUES(OLD._id, OLD._created, OLD._filePartOfYear); "
                + "END");
    }

    private static void createInsertTrigger(SQLiteDatabase db) {
        db.execSQL("CREATE TRIGGER IF NOT EXISTS entryInsert AFTER INSERT ON entry BEGIN "
        + "DELETE FROM deletedEntry WHERE _id = NEW._id; "
        + "END");
    }

    /**
     * The common columns are appended first, then the entry columns. The flag and _time_ columns
     * default to 0, so a row inserted without them reads 0 there.
     */
    private static void createEntryTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE entry (");
        appendCommonColumns(sb);
        sb.append("_created INTEGER, ")
                .append("_filePartOfYear TEXT, ")
                .append("dateCreated INTEGER, ")
                .append("dateUpdated INTEGER, ")
                .append("title TEXT, ")
                .append("content TEXT, ")
                .append("contentSnippet TEXT, ")
                .append("isStarred INTEGER DEFAULT 0, ")
                .append("isTrashed INTEGER DEFAULT 0, ")
                .append("_time_dateCreated INTEGER DEFAULT 0, ")
                .append("_time_dateUpdated INTEGER DEFAULT 0, ")
                .append("_time_title INTEGER DEFAULT 0, ")
                .append("_time_content INTEGER DEFAULT 0, ")
                .append("_time_isStarred INTEGER DEFAULT 0, ")
                .append("_time_isTrashed INTEGER DEFAULT 0, ")
                .append("_time_folder INTEGER DEFAULT 0, ")
                .append("_time_tags INTEGER DEFAULT 0")
                .append(");");
        db.execSQL(sb.toString());
    }

    public static void onCreate(SQLiteDatabase db) {
        createEntryTable(db);

        createInsertTrigger(db);
        createDeleteTrigger(db);

        Logger.info(String.format("Table \"%s\" created.", "entry"));
    }

    /**
     * Each step runs only when the stored version predates it: upgrading from 1 to 3 adds
     * _time_IsDeleted, while upgrading from 2 or later skips it.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE entry ADD COLUMN _time_IsDeleted INTEGER DEFAULT 0;");
            }
        }
    }
}
