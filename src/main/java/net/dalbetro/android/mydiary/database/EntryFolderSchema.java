/*
 * Creates the entryFolder join table when the database is created and logs that; onUpgrade changes
 * nothing.
 */
package net.dalbetro.android.mydiary.database;

import android.database.sqlite.SQLiteDatabase;

import net.dalbetro.android.util.Logger;

public final class EntryFolderSchema {

    /**
     * The composite primary key rejects a duplicate entry and folder pair. The cascades drop links
     * when either side is deleted, provided SQLite foreign key enforcement is on for the
     * connection.
     */
    private static void createEntryFolderTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE entryFolder ("
                + "entryId INTEGER NOT NULL, "
                + "folderId INTEGER NOT NULL, "
                + "FOREIGN KEY(entryId) REFERENCES entry(_id) ON DELETE CASCADE, "
                + "FOREIGN KEY(folderId) REFERENCES folder(_id) ON DELETE CASCADE, "
                + "PRIMARY KEY ( entryId, folderId)"
                + ");");
    }

    public static void onCreate(SQLiteDatabase db) {
        createEntryFolderTable(db);

        Logger.info(String.format("Table \"%s\" created.", "entryFolder"));
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
