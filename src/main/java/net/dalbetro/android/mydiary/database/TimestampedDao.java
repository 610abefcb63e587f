/*
 * Base for DAOs whose rows carry an _id and a _time column. It maps an Item's id and deleted time
 * to ContentValues or to statement positions 1 and 2, reads them back from a cursor, and sets
 * _time for ids in bulk.
 */
package net.dalbetro.android.mydiary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import net.dalbetro.android.mydiary.model.Item;
import net.dalbetro.android.util.ArrayUtils;

public abstract class TimestampedDao extends BaseDao {
    public TimestampedDao(SQLiteOpenHelper openHelper) {
        super(openHelper);
    }

    protected ContentValues toContentValues(Item item) {
        ContentValues values = new ContentValues();
        values.put("_time", item.getDeletedTime());
        return values;
    }

    protected void bindEntity(SQLiteStatement statement, Item item) {
        // Clearing first keeps a reused statement from carrying over values of the previous item;
        // subclasses bind from position 3 on.
        statement.clearBindings();
        statement.bindLong(1, item.getId());
        statement.bindLong(2, item.getDeletedTime());
    }

    protected void readEntity(Cursor cursor, Item item) {
        item.setId(getLong(cursor, "_id"));
        item.setDeleted(true);
        item.setDeletedTime(getLong(cursor, "_time"));
    }

    public void updateTime(long id, long time) {
        updateTime(new long[] {id}, time);
    }

    /**
     * Sets the same time on every listed id, in one UPDATE per BATCH_SIZE ids.
     */
    public void updateTime(long[] ids, long time) {
        ContentValues values = new ContentValues();
        values.put("_time", time);
        // 250 ids give three updates, of 100, 100 and 50 ids, each setting the same time.
        for (long[] batch : ArrayUtils.partition(ids, BATCH_SIZE)) {
            database.update(getTableName(), values, whereIdIn(batch), idStrings(batch));
        }
    }
}
