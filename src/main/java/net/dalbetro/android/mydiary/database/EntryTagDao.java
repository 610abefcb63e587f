/*
 * Maintains the entryTag join table, which links entries to tags. It offers a compiled insert, a
 * delete by entry, and lookups of tag ids by entry and entry ids by tag, each closing its cursor.
 */
package net.dalbetro.android.mydiary.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class EntryTagDao extends BaseDao {

    private SQLiteStatement insertStatement;

    public EntryTagDao(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
        insertStatement = database.compileStatement("INSERT INTO entryTag(entryId, tagId) VALUES (?, ?)");
    }

    @Override
    protected String getTableName() {
        return "entryTag";
    }

    /**
     * Bindings are cleared first because one compiled statement is reused by every call.
     */
    public long insert(long entryId, long tagId) {
        insertStatement.clearBindings();
        insertStatement.bindLong(1, entryId);
        insertStatement.bindLong(2, tagId);
        return insertStatement.executeInsert();
    }

    public boolean deleteByEntryId(long entryId) {
        return database.delete("entryTag", "entryId = ?",
                new String[] { String.valueOf(entryId) }) > 0;
    }

    /**
     * Gives a zero-length array when the entry has no tags; otherwise the array is filled in
     * cursor order until moveToNext fails.
     */
    public long[] getTagIdsByEntry(long entryId) {
        Cursor cursor = database.query("entryTag", new String[] { "tagId" },
                "entryId = ?", new String[] { String.valueOf(entryId) },
                null, null, null);

        long[] result = new long[cursor.getCount()];
        if (cursor.moveToFirst()) {
            for (int i = 0; true; i++) {
                result[i] = cursor.getLong(0);
                if (!cursor.moveToNext())
                    break;
            }
        }

        if (!cursor.isClosed())
            cursor.close();

        return result;
    }

    /**
     * A fresh cursor sits before the first row, so moveToNext alone walks every row. The array is
     * sized from getCount beforehand.
     */
    public long[] getEntryIdsByTag(long tagId) {
        Cursor cursor = database.rawQuery("SELECT entryId FROM entryTag WHERE tagId = ?", idArgs(tagId));
        long[] result = new long[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            result[i] = cursor.getLong(0);
        }
        cursor.close();
        return result;
    }
}
