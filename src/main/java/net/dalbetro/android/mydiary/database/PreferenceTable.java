/*
 * Creates the key-value table named preference through KeyValueTable; DevicePreferenceDao reads
 * and writes this table. upgrade does nothing for any version.
 */
package net.dalbetro.android.mydiary.database;

import android.database.sqlite.SQLiteDatabase;

import net.dalbetro.android.util.Logger;

/**
 * Provides helper methods for creating and upgrading the preference table.
 */
public final class PreferenceTable extends KeyValueTable {
    public static void create(SQLiteDatabase database) {
        KeyValueTable.createTable(database, "preference");
        Logger.info(String.format("Table \"%s\" created.", "preference"));
    }

    public static void upgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
