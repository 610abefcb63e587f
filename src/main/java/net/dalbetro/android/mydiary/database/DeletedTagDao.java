/*
 * Keeps tombstones for deleted tags in the deletedTag table, which TagTable's triggers also fill
 * and clear. Rows can be inserted or updated by id here and are read back in full as Tag objects,
 * with readTags closing the cursor.
 */
package net.dalbetro.android.mydiary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import net.dalbetro.android.mydiary.model.Item;
import net.dalbetro.android.mydiary.model.Tag;

public class DeletedTagDao extends TimestampedDao implements Dao<Tag> {
    private static final String[] COLUMNS = {
            "_id",
            "_time"
    };

    private SQLiteStatement insertStatement;

    public DeletedTagDao(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
        // Its two parameters are bound only by bindEntity in insertTag.
        insertStatement = database.compileStatement("INSERT INTO " + getTableName() + "(" +
                "_id, " +
                "_time" +
                ") values (?, ?)");
    }

    @Override
    protected String getTableName() {
        return "deletedTag";
    }

    private Tag readTag(Cursor cursor) {
        Tag tag = null;
        if (cursor != null) {
            tag = new Tag();
            // Every field read runs between disableTimestamps and enableTimestamps, so new reads
            // belong before enableTimestamps.
            tag.disableTimestamps();
            readEntity(cursor, tag);
            tag.enableTimestamps();
        }
        return tag;
    }

    private List<Tag> readTags(Cursor cursor) {
        List<Tag> tags = new ArrayList<Tag>();
        if (cursor.moveToFirst()) {
            do {
                Tag tag = readTag(cursor);
                if (tag != null) {
                    tags.add(tag);
                }
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return tags;
    }

    public List<Tag> getAllDeletedTags() {
        // Every tombstone, in no guaranteed order.
        Cursor cursor = database.query(getTableName(), COLUMNS, null, null, null, null, null, null);
        return readTags(cursor);
    }

    public long insertTag(Tag tag) {
        log("save deleted", tag.getId() + "");
        bindEntity(insertStatement, tag);
        // _id is the primary key, so an id already present, for example one written by TagTable's
        // tagDelete trigger, cannot be inserted again.
        return insertStatement.executeInsert();
    }

    public boolean updateTag(Tag tag) {
        log("update deleted", tag.getId() + "");
        ContentValues values = toContentValues((Item) tag);
        // True only if a tombstone with the tag's id exists, as it does after the tagDelete
        // trigger has run for that id.
        return database.update(getTableName(), values, whereId(), idArgs(tag.getId())) > 0;
    }
}
