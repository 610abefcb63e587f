/*
 * Builds the tag table plus two triggers that keep deletedTag in step: removing a tag records its
 * id there, and inserting a tag clears any record with the same id.
 */
package net.dalbetro.android.mydiary.database;

import android.database.sqlite.SQLiteDatabase;

import net.dalbetro.android.util.Logger;

public final class TagTable extends CommonColumns {

    public static void createTable(SQLiteDatabase database) {
        // Both triggers write to deletedTag, so that table must exist before any tag row is
        // inserted or deleted.
        createTagTable(database);
        createInsertTrigger(database);
        createDeleteTrigger(database);

        Logger.info(String.format("Table \"%s\" created.", "tag"));
    }

    private static void createTagTable(SQLiteDatabase database) {
        StringBuilder statement = new StringBuilder();
        statement.append("CREATE TABLE tag (");

        appendCommonColumns(statement);
        // name follows the common columns directly, so whatever appendCommonColumns writes must
        // end where another column definition can start.
        statement
                .append("name TEXT, ")
                .append("position INTEGER DEFAULT 0, ")
                .append("_time_name INTEGER DEFAULT 0, ")
                .append("_time_position INTEGER DEFAULT 0");

        statement.append(");");

        database.execSQL(statement.toString());
    }

    private static void createInsertTrigger(SQLiteDatabase database) {
        StringBuilder statement = new StringBuilder();
        statement
                .append("CREATE TRIGGER IF NOT EXISTS ")
                .append("tagInsert AFTER INSERT ON tag")
                .append(" BEGIN ")
                .append("DELETE FROM deletedTag WHERE _id = NEW._id; ")
                .append("END");
        database.execSQL(statement.toString());
    }

    private static void createDeleteTrigger(SQLiteDatabase database) {
        StringBuilder statement = new StringBuilder();
        // An existing tombstone for the id is replaced by a new row, whose _time falls back to the
        // default 0.
        statement
                .append("CREATE TRIGGER IF NOT EXISTS ")
                .append("tagDelete AFTER DELETE ON tag")
                .append(" BEGIN ")
                .append("INSERT OR REPLACE INTO deletedTag (")
                .append("_id) ")
                .append("VALUES(OLD._id); ")
                .append("END");
        database.execSQL(statement.toString());
    }

    public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Upgrading from 1 to 3 adds the column; from 2 to 3, or a call where newVersion is not
        // above oldVersion, leaves the table as it is.
        if ((newVersion > oldVersion) && (oldVersion < 2)) {
            database.execSQL("ALTER TABLE tag ADD COLUMN _time_IsDeleted INTEGER DEFAULT 0;");
        }
    }
}
