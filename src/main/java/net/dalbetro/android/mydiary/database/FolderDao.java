/*
 * Reads and writes folder rows. save binds a folder to an insert statement compiled once in the
 * constructor, and update writes it through ContentValues matched by _id. get and getAll map
 * cursor rows back to Folder objects via readFolder. Both write paths start from inherited
 * helpers, bindEntity and toContentValues, for the id and deletion-time columns, then add the
 * name, position and their timestamps. delete goes through the base class's deleteByIds.
 */
package net.dalbetro.android.mydiary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import net.dalbetro.android.mydiary.model.Folder;

public class FolderDao extends TimestampedTable implements Dao<Folder> {
    private static final String[] COLUMNS = new String[] {"_id", "_time_IsDeleted", "name", "position", "_time_name",
            "_time_position"};

    private SQLiteStatement insertStatement;

    public FolderDao(SQLiteOpenHelper openHelper) {
        super(openHelper);

        // Placeholders 1 and 2 are left to the inherited bindEntity, which save calls first; save
        // itself binds positions 3 to 6.
        insertStatement = database.compileStatement("INSERT INTO folder(_id, _time_IsDeleted, name, position, " +
                "_time_name, _time_position) values (?, ?, ?, ?, ?, ?)");
    }

    public boolean update(Folder folder) {
        log("update", String.valueOf(folder.getId()));

        ContentValues values = toContentValues(folder);
        values.put("name", folder.getName());
        values.put("position", folder.getPosition());
        values.put("_time_name", folder.getNameTime());
        values.put("_time_position", folder.getPositionTime());

        // Returns false when no row has the folder's id; an update never inserts a missing folder.
        int affectedRows = database.update(getTableName(), values, whereId(), idArgs(folder.getId()));

        return affectedRows > 0;
    }

    public List<Folder> getAll() {
        // The rows come sorted by name, ascending, and readFolders closes the cursor.
        Cursor cursor = database.query(getTableName(), COLUMNS, null, null, null, null, "name ASC", null);
        return readFolders(cursor);
    }

    public long save(Folder folder) {
        log("save", String.valueOf(folder.getId()));

        bindEntity(insertStatement, folder);
        insertStatement.bindString(3, folder.getName());
        insertStatement.bindLong(4, folder.getPosition());
        insertStatement.bindLong(5, folder.getNameTime());
        insertStatement.bindLong(6, folder.getPositionTime());

        // executeInsert returns the new row id, or -1 if the insert fails.
        return insertStatement.executeInsert();
    }

    public Folder get(long folderId) {
        Cursor cursor = database.query(getTableName(), COLUMNS, whereId(), idArgs(folderId), null, null, null, "1");

        Folder folder = cursor.moveToFirst() ? readFolder(cursor) : null;

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return folder;
    }

    public boolean delete(Folder folder) {
        log("delete", String.valueOf(folder.getId()));

        // Ids of zero or below are never sent to the database and give false.
        if (folder.getId() > 0) {
            return deleteByIds(new long[] { folder.getId() });
        }

        return false;
    }

    @Override
    protected String getTableName() {
        return "folder";
    }

    private Folder readFolder(Cursor cursor) {
        Folder folder = null;

        if (cursor != null) {
            folder = new Folder();
            // The setters run while timestamps are disabled, and the folder is returned with them
            // enabled again.
            folder.disableTimestamps();
            readEntity(cursor, folder);
            folder.setName(getString(cursor, "name"));
            folder.setPosition(getInt(cursor, "position"));
            folder.setNameTime(getLong(cursor, "_time_name"));
            folder.setPositionTime(getLong(cursor, "_time_position"));
            folder.enableTimestamps();
        }

        return folder;
    }

    private List<Folder> readFolders(Cursor cursor) {
        List<Folder> folders = new ArrayList<Folder>();

        if (cursor.moveToFirst()) {
            do {
                Folder folder = readFolder(cursor);

                if (folder != null) {
                    folders.add(folder);
                }
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return folders;
    }
}
