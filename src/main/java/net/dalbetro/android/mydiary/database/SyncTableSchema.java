/*
 * Builds and runs the CREATE TABLE statement for the sync table, whose rows are unique per account
 * and key.
 */
package net.dalbetro.android.mydiary.database;

import android.database.sqlite.SQLiteDatabase;

import net.dalbetro.android.util.Logger;

public final class SyncTableSchema {

    private static void createTable(SQLiteDatabase db, String tableName) {
        StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE ")
            .append(tableName)
            .append(" (");

        sb.append("account")
            .append(" TEXT NOT NULL, ");

        sb.append("key")
            .append(" TEXT NOT NULL, ");

        sb.append("value")
            .append(" TEXT, ");

        // The composite primary key is what lets SyncTable's INSERT OR REPLACE overwrite an
        // existing account/key row. The full statement is CREATE TABLE sync (account TEXT NOT
        // NULL, key TEXT NOT NULL, value TEXT, PRIMARY KEY (account, key));
        sb.append("PRIMARY KEY (")
            .append("account")
            .append(", ")
            .append("key")
            .append(")");

        sb.append(");");

        db.execSQL(sb.toString());
    }

    public static void createSyncTable(SQLiteDatabase db) {
        createTable(db, "sync");
        Logger.info(String.format("Table \"%s\" created.", "sync"));
    }

    public static void upgradeSyncTable(SQLiteDatabase db,
                                        int oldVersion,
                                        int newVersion) {

    }
}
