/*
 * Maintains the entryFolder join table, which links entry ids to folder ids. It offers one
 * compiled insert, a delete by entry, and lookups in both directions. Each lookup closes its
 * cursor before returning.
 */
package net.dalbetro.android.mydiary.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class EntryFolderDao extends BaseDao {

    private SQLiteStatement insertStatement;

    public EntryFolderDao(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
        insertStatement = database.compileStatement("INSERT INTO entryFolder(entryId, folderId) VALUES (?, ?)");
    }

    @Override
    protected String getTableName() {
        return "entryFolder";
    }

    /**
     * Clears the bindings before binding both ids, so nothing from the previous call on this
     * shared statement carries over.
     */
    public long insert(long entryId, long folderId) {
        insertStatement.clearBindings();
        insertStatement.bindLong(1, entryId);
        insertStatement.bindLong(2, folderId);
        return insertStatement.executeInsert();
    }

    /**
     * Removes every folder link of the entry and returns false when it had none.
     */
    public boolean deleteByEntryId(long entryId) {
        return database.delete("entryFolder", "entryId = ?",
                new String[] { String.valueOf(entryId) }) > 0;
    }

    /**
     * The array is sized from the row count and filled in cursor order until moveToNext fails, so
     * a folder with no entries gives a zero-length array.
     */
    public long[] getEntryIdsByFolder(long folderId) {
        Cursor cursor = database.query("entryFolder", new String[] {"entryId"},
                "folderId = ?", new String[] {String.valueOf(folderId)},
                null, null, null);
        long[] entryIds = new long[cursor.getCount()];
        if (cursor.moveToFirst()) {
            for (int i = 0; true; i++) {
                entryIds[i] = cursor.getLong(0);
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        if (!cursor.isClosed())
            cursor.close();
        return entryIds;
    }

    /**
     * Boxed so that null can mean the entry is in no folder. With several links, limit 1 returns
     * whichever row SQLite yields first.
     */
    public Long getFolderIdByEntry(long entryId) {
        Cursor cursor = database.query("entryFolder", new String[] {"folderId"},
                "entryId = ?", new String[] { String.valueOf(entryId)},
                null, null, null, "1");
        Long result = cursor.moveToFirst() ? Long.valueOf(cursor.getLong(0)) : null;
        if (!cursor.isClosed())
            cursor.close();
        return result;
    }
}
