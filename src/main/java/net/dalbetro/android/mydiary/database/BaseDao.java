/*
 * Shared base for the table access classes. The constructor takes the writable database from the
 * open helper, and subclasses name their table through getTableName, which every generic query
 * here uses. Cursor reads go through CursorUtils. Where clauses use ? placeholders whose values
 * come from idArgs or idStrings, so ids are bound rather than pasted into the SQL, and id lists
 * are split into batches of BATCH_SIZE before deleting.
 */
package net.dalbetro.android.mydiary.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import net.dalbetro.android.util.ArrayUtils;
import net.dalbetro.android.util.CursorUtils;
import net.dalbetro.android.util.Logger;
import net.dalbetro.android.util.StringUtils;

public abstract class BaseDao {
    protected SQLiteDatabase database;
    /**
     * Static and shared by every subclass. With 250 ids, deleteByIds runs three statements of 100,
     * 100 and 50 ids, which keeps the bound arguments per statement small.
     */
    protected static int BATCH_SIZE = 100;

    public BaseDao(SQLiteOpenHelper openHelper) {
        database = openHelper.getWritableDatabase();
    }

    protected static int getInt(Cursor cursor, String name) {
        return CursorUtils.getInt(cursor, name);
    }

    protected static boolean getBoolean(Cursor cursor, String name) {
        return CursorUtils.getBoolean(cursor, name);
    }

    protected static long getLong(Cursor cursor, String name) {
        return CursorUtils.getLong(cursor, name);
    }

    protected static String getString(Cursor cursor, String name) {
        return CursorUtils.getStringOrEmpty(cursor, name);
    }

    protected void log(String methodName, String message) {
        Logger.info(String.format("%s.%s: %s", getClass().getSimpleName(), methodName, message));
    }

    protected String whereEquals(String columnName) {
        return columnName + " = ?";
    }

    protected String whereId() {
        return whereEquals("_id");
    }

    /**
     * The clause needs exactly one bound argument per element of ids, so pass idStrings of the
     * same array as the arguments.
     */
    protected String whereIn(String columnName, long[] ids) {
        return columnName + " IN (" + StringUtils.makePlaceholders(ids.length) + ")";
    }

    protected String[] idArgs(long id) {
        return new String[] { String.valueOf(id) };
    }

    protected String whereIdIn(long[] ids) {
        return whereIn("_id", ids);
    }

    protected String[] idStrings(long[] ids) {
        return ArrayUtils.toStringArray(ids);
    }

    protected abstract String getTableName();

    /**
     * Reads column 0 of every row into an array sized by the row count, so an empty table yields
     * an empty array; rows keep the order the query returns.
     */
    protected long[] queryLongs(String selectColumn) {
        Cursor cursor = database.query(getTableName(), new String[] {selectColumn}, null, null, null, null, null);
        long[] longs = new long[cursor.getCount()];

        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                longs[i++] = cursor.getLong(0);
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return longs;
    }

    public boolean deleteByIds(long[] ids) {
        List<long[]> idPartitions = ArrayUtils.partition(ids, BATCH_SIZE);
        int affectedRows = 0;

        for (int i = 0; i < idPartitions.size(); i++) {
            // Row counts are summed over all batches, so the result is true if any batch deleted
            // at least one row.
            affectedRows += database.delete(getTableName(), whereIdIn(idPartitions.get(i)),
                    idStrings(idPartitions.get(i)));
        }

        return affectedRows > 0;
    }

    public boolean exists(long id) {
        // The limit of "1" caps the count at one, so the comparison with 1 only tells whether a
        // row with that id is present.
        Cursor cursor = database.query(getTableName(), null, whereId(), idArgs(id), null, null, null, "1");
        boolean result = cursor.getCount() == 1;
        cursor.close();

        return result;
    }

    public long count() {
        return DatabaseUtils.queryNumEntries(database, getTableName());
    }
}
