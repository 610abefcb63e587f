/*
 * Creates the entryTag table, which links entries to tags. The composite primary key rejects a
 * duplicate entry-tag pair. The ON DELETE CASCADE keys drop a link when its entry or tag is
 * deleted, provided foreign keys are enabled on the connection. upgrade changes nothing for any
 * version.
 */
package net.dalbetro.android.mydiary.database;

import android.database.sqlite.SQLiteDatabase;

import net.dalbetro.android.util.Logger;

/**
 * Provides helper methods for creating and upgrading the entryTag table.
 */
public final class EntryTagTable {
    private static void createTable(SQLiteDatabase database) {
        String createTableSql = "CREATE TABLE entryTag (" +
                "entryId INTEGER NOT NULL, " +
                "tagId INTEGER NOT NULL, " +
                "FOREIGN KEY(entryId) REFERENCES entry(_id) ON DELETE CASCADE, " +
                "FOREIGN KEY(tagId) REFERENCES tag(_id) ON DELETE CASCADE, " +
                "PRIMARY KEY ( entryId, tagId)" +
                ");";
        database.execSQL(createTableSql);
    }

    public static void create(SQLiteDatabase database) {
        createTable(database);
        Logger.info(String.format("Table \"%s\" created.", "entryTag"));
    }

    public static void upgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
