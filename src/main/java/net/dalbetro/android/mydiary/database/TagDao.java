/*
 * Stores tags in the tag table through a precompiled full-row INSERT, a field-by-field update by
 * id, reads that turn rows into Tag objects, and deletion by id. Each tag keeps separate change
 * times for its name and its position. Inserts and deletes also reach deletedTag through
 * TagTable's triggers: deleting writes a tombstone and inserting the same id removes it.
 */
package net.dalbetro.android.mydiary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import net.dalbetro.android.util.CursorUtils;
import net.dalbetro.android.mydiary.model.Item;
import net.dalbetro.android.mydiary.model.Tag;

public class TagDao extends TimestampedTable implements Dao<Tag> {
    /**
     * The order matches both readTag and the INSERT column list; _time_IsDeleted is a column that
     * TagTable.upgradeTable adds when upgrading from below version 2.
     */
    private static final String[] COLUMNS = {
            "_id",
            "_time_IsDeleted",
            "name",
            "position",
            "_time_name",
            "_time_position"
    };

    private SQLiteStatement insertStatement;

    public TagDao(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
        insertStatement = database.compileStatement("INSERT INTO " + getTableName() + "(" +
                "_id, " +
                "_time_IsDeleted, " +
                "name, " +
                "position, " +
                "_time_name, " +
                "_time_position" +
                ") values (?, ?, ?, ?, ?, ?)");
    }

    @Override
    protected String getTableName() {
        return "tag";
    }

    private Tag readTag(Cursor cursor) {
        Tag tag = null;
        if (cursor != null) {
            tag = new Tag();
            // Every field read runs between disableTimestamps and enableTimestamps, so new reads
            // belong before enableTimestamps.
            tag.disableTimestamps();
            readEntity(cursor, tag);
            tag.setName(CursorUtils.getString(cursor, "name"));
            tag.setPosition(CursorUtils.getInt(cursor, "position"));
            tag.setNameTime(CursorUtils.getLong(cursor, "_time_name"));
            tag.setPositionTime(CursorUtils.getLong(cursor, "_time_position"));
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

    public List<Tag> getAllTags() {
        Cursor cursor = database.query(
                getTableName(), COLUMNS, null, null, null, null, "name ASC", null);
        return readTags(cursor);
    }

    public Tag getTag(long tagId) {
        Tag tag = null;
        Cursor cursor = database.query(getTableName(), COLUMNS,
                whereId(), idArgs(tagId), null, null, null, "1");
        if (cursor.moveToFirst()) {
            tag = readTag(cursor);
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return tag;
    }

    public List<Tag> getTagsByIds(long[] tagIds) {
        Cursor cursor = database.query(getTableName(), COLUMNS,
                whereIdIn(tagIds), idStrings(tagIds), null, null, null, null);
        return readTags(cursor);
    }

    public long insertTag(Tag tag) {
        log("save", tag.getId() + "");
        bindEntity(insertStatement, tag);
        // Positions 3 to 6 match name, position, _time_name and _time_position in the INSERT;
        // bindString rejects null, so the tag must have a name.
        insertStatement.bindString(3, tag.getName());
        insertStatement.bindLong(4, tag.getPosition());
        insertStatement.bindLong(5, tag.getNameTime());
        insertStatement.bindLong(6, tag.getPositionTime());
        return insertStatement.executeInsert();
    }

    public boolean updateTag(Tag tag) {
        log("update", tag.getId() + "");
        // The cast to Item fixes which toContentValues overload builds the base values, and the
        // tag's own four columns are put on top.
        ContentValues values = toContentValues((Item) tag);
        values.put("name", tag.getName());
        values.put("position", tag.getPosition());
        values.put("_time_name", tag.getNameTime());
        values.put("_time_position", tag.getPositionTime());
        // False when no row has the tag's id.
        return database.update(getTableName(), values, whereId(), idArgs(tag.getId())) > 0;
    }

    public boolean deleteTag(Tag tag) {
        log("delete", tag.getId() + "");
        boolean result = false;
        // With an id of 0 or below nothing is deleted and false comes back; for a positive id,
        // e.g. 7, deleteByIds is asked to remove row 7, and any row removed from tag gets a
        // tombstone from TagTable's tagDelete trigger.
        if (tag.getId() > 0) {
            result = deleteByIds(new long[]{tag.getId()});
        }
        return result;
    }
}
