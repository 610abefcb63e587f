/*
 * Creates a SQLite table of text key-value pairs, each key unique.
 */
package net.dalbetro.android.mydiary.database;

import android.database.sqlite.SQLiteDatabase;

public class KeyValueTable {

    protected static void createTable(SQLiteDatabase db, String tableName) {
        // tableName goes in unquoted, so it must be a valid identifier.
        String sql = "CREATE TABLE " + tableName + " (";
        sql += "key TEXT PRIMARY KEY, ";
        sql += "value TEXT);";
        db.execSQL(sql);
    }
}
