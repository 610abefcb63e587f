/*
 * Creates the key/value table named security through KeyValueTable.createTable and logs it. The
 * upgrade step does nothing for any version pair, so existing rows stay as they are.
 */
package net.dalbetro.android.mydiary.database;

import android.database.sqlite.SQLiteDatabase;

import net.dalbetro.android.util.Logger;

public final class SecurityTableSchema extends KeyValueTable {

    public static void createSecurityTable(SQLiteDatabase db) {
        createTable(db, "security");
        Logger.info(String.format("Table \"%s\" created.", "security"));
    }

    public static void upgradeSecurityTable(SQLiteDatabase db,
                                            int oldVersion,
                                            int newVersion) {
    }
}
