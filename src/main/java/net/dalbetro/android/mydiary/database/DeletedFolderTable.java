/*
 * Creates the deletedFolder table that holds one tombstone row per deleted folder, keyed by _id.
 */
package net.dalbetro.android.mydiary.database;

import android.database.sqlite.SQLiteDatabase;

import net.dalbetro.android.util.Logger;

public class DeletedFolderTable extends DatabaseContract {

    public static void createTable(SQLiteDatabase database) {
        createTableSql(database);

        Logger.info(String.format("Table \"%s\" created.", "deletedFolder"));
    }

    private static void createTableSql(SQLiteDatabase database) {
        StringBuilder statement = new StringBuilder();
        // _time defaults to 0, so a row inserted with only an id reads back with time 0.
        statement.append("CREATE TABLE deletedFolder (")
                .append("_id INTEGER PRIMARY KEY, ")
                .append("_time INTEGER DEFAULT 0")
                .append(");");

        database.execSQL(statement.toString());
    }

    /**
     * Makes no change for any version pair.
     */
    public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
