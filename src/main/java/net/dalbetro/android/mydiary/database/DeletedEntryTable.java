/*
 * Creates the deletedEntry table that DeletedEntryDao reads and writes, one row per deleted entry
 * keyed by _id.
 */
package net.dalbetro.android.mydiary.database;

import android.database.sqlite.SQLiteDatabase;

import net.dalbetro.android.util.Logger;

public class DeletedEntryTable extends DatabaseContract {

    public static void createTable(SQLiteDatabase database) {
        createTableSql(database);

        Logger.info(String.format("Table \"%s\" created.", "deletedEntry"));
    }

    private static void createTableSql(SQLiteDatabase database) {
        StringBuilder statement = new StringBuilder();
        // _time defaults to 0 when an insert omits it; _filePartOfYear holds the YearQuarter text
        // used for per-quarter lookups.
        statement.append("CREATE TABLE deletedEntry (")
                .append("_id INTEGER PRIMARY KEY, ")
                .append("_time INTEGER DEFAULT 0, ")
                .append("_created INTEGER, ")
                .append("_filePartOfYear TEXT")
                .append(");");

        database.execSQL(statement.toString());
    }

    /**
     * Makes no change for any version pair.
     */
    public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
