/*
 * Creates the key/value table named syncInfo through KeyValueTable.createTable and logs it.
 * upgradeSyncInfoTable does nothing, so the table and its rows are left unchanged on every version
 * change.
 */
package net.dalbetro.android.mydiary.database;

import android.database.sqlite.SQLiteDatabase;

import net.dalbetro.android.util.Logger;

public final class SyncInfoTableSchema extends KeyValueTable {

    public static void createSyncInfoTable(SQLiteDatabase db) {
        createTable(db, "syncInfo");
        Logger.info(String.format("Table \"%s\" created.", "syncInfo"));
    }

    public static void upgradeSyncInfoTable(SQLiteDatabase db,
                                            int oldVersion,
                                            int newVersion) {
    }
}
