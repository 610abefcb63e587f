/*
 * Keeps tombstones for deleted folders in the deletedFolder table, each just an id and a _time
 * value. Rows are written through a precompiled two-parameter INSERT or updated by id, and read
 * back in full as Folder objects by readFolders, which closes its cursor.
 */
package net.dalbetro.android.mydiary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.model.Item;

public class DeletedFolderDao extends TimestampedDao implements Dao<Folder> {
    private static final String[] COLUMNS = {
            "_id",
            "_time"
    };

    private SQLiteStatement insertStatement;

    public DeletedFolderDao(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
        // Its two parameters are bound only by bindEntity in insertFolder.
        insertStatement = database.compileStatement("INSERT INTO " + getTableName() + "(" +
                "_id, " +
                "_time" +
                ") values (?, ?)");
    }

    @Override
    protected String getTableName() {
        return "deletedFolder";
    }

    private Folder readFolder(Cursor cursor) {
        Folder folder = null;
        if (cursor != null) {
            folder = new Folder();
            // Every field read runs between disableTimestamps and enableTimestamps, so new reads
            // belong before enableTimestamps.
            folder.disableTimestamps();
            readEntity(cursor, folder);
            folder.enableTimestamps();
        }
        return folder;
    }

    private List<Folder> readFolders(Cursor cursor) {
        // An empty result gives an empty list; the cursor is closed either way.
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

    public List<Folder> getAllDeletedFolders() {
        // No selection and no order, so every tombstone comes back in no guaranteed order.
        Cursor cursor = database.query(getTableName(), COLUMNS, null, null, null, null, null, null);
        return readFolders(cursor);
    }

    public long insertFolder(Folder folder) {
        log("save deleted", folder.getId() + "");
        bindEntity(insertStatement, folder);
        return insertStatement.executeInsert();
    }

    public boolean updateFolder(Folder folder) {
        log("update deleted", folder.getId() + "");
        ContentValues values = toContentValues((Item) folder);
        // True only if some row has the folder's id.
        return database.update(getTableName(), values, whereId(), idArgs(folder.getId())) > 0;
    }
}
