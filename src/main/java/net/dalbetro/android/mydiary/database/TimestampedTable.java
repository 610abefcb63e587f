/*
 * Base DAO for tables that start with the _id and _time_IsDeleted columns. It maps those two
 * fields between Item objects, compiled statements, ContentValues and cursors, and gives
 * subclasses batched updates by id and a list of all ids.
 */
package net.dalbetro.android.mydiary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import net.dalbetro.android.mydiary.model.Item;
import net.dalbetro.android.util.ArrayUtils;

public abstract class TimestampedTable extends BaseDao {

    public TimestampedTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    protected void bindEntity(SQLiteStatement statement, Item item) {
        // Clears values left from the previous row, then fills parameters 1 and 2, so subclass
        // statements must list _id and _time_IsDeleted first.
        statement.clearBindings();
        statement.bindLong(1, item.getId());
        statement.bindLong(2, item.getDeletedTime());
    }

    protected ContentValues toContentValues(Item item) {
        ContentValues values = new ContentValues();
        // Holds only the deletion time; _id is left out, so an update built from these values
        // doesn't change the key.
        values.put("_time_IsDeleted", item.getDeletedTime());
        return values;
    }

    protected void readEntity(Cursor cursor, Item item) {
        item.setId(getLong(cursor, "_id"));
        item.setDeletedTime(getLong(cursor, "_time_IsDeleted"));
    }

    protected boolean updateByIds(long[] ids, ContentValues values) {
        // Splits ids into chunks of at most BATCH_SIZE and runs one UPDATE per chunk, so no IN
        // list exceeds that many bound parameters. Returns true if any chunk changed a row.
        List<long[]> partitions = ArrayUtils.partition(ids, BaseDao.BATCH_SIZE);
        int changeCount = 0;
        for (int i = 0; i < partitions.size(); i++) {
            changeCount += database.update(getTableName(), values, whereIdIn(partitions.get(i)), idStrings(partitions.get(i)));
        }
        return changeCount > 0;
    }

    public long[] getIds() {
        return queryLongs("_id");
    }
}
