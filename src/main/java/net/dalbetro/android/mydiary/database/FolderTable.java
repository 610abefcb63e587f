/*
 * Builds the folder table from the common columns plus name, position and their timestamps. It
 * adds two triggers that keep deletedFolder in step: deleting folder 5 records 5 there, and
 * inserting folder 5 again removes that record. The table is created before the triggers that
 * attach to it. upgrade adds _time_IsDeleted when moving from a version below 2.
 */
package net.dalbetro.android.mydiary.database;

import android.database.sqlite.SQLiteDatabase;

import net.dalbetro.android.util.Logger;

/**
 * Provides helper methods for creating and upgrading the folder table and its triggers.
 */
public final class FolderTable extends CommonColumns {
    private static void createTable(SQLiteDatabase database) {
        StringBuilder createTableSql = new StringBuilder();
        createTableSql.append("CREATE TABLE folder (");
        appendCommonColumns(createTableSql);
        createTableSql.append("name TEXT, ").
                append("position INTEGER DEFAULT 0, ").
                append("_time_name INTEGER DEFAULT 0, ").
                append("_time_position INTEGER DEFAULT 0").
                append(");");
        database.execSQL(createTableSql.toString());
    }

    private static void createInsertTrigger(SQLiteDatabase database) {
        String createTriggerSql = "CREATE TRIGGER IF NOT EXISTS folderInsert AFTER INSERT ON folder BEGIN " +
                "DELETE FROM deletedFolder WHERE _id = NEW._id; " +
                "END";
        database.execSQL(createTriggerSql);
    }

    private static void createDeleteTrigger(SQLiteDatabase database) {
        // INSERT OR REPLACE replaces a row that conflicts on a unique key instead of failing.
        String createTriggerSql = "CREATE TRIGGER IF NOT EXISTS folderDelete AFTER DELETE ON folder BEGIN " +
                "INSERT OR REPLACE INTO deletedFolder (_id) " +
                "VALUES(OLD._id); " +
                "END";
        database.execSQL(createTriggerSql);
    }

    public static void create(SQLiteDatabase database) {
        createTable(database);
        createInsertTrigger(database);
        createDeleteTrigger(database);
        Logger.info(String.format("Table \"%s\" created.", "folder"));
    }

    public static void upgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Runs only for upgrades from version 1 or lower; a database already at version 2 is left
        // unchanged.
        if (newVersion > oldVersion && oldVersion < 2) {
            database.execSQL("ALTER TABLE folder ADD COLUMN _time_IsDeleted INTEGER DEFAULT 0;");
        }
    }
}
