/*
 * Reads and writes tombstone rows for deleted diary entries in the deletedEntry table, each filed
 * under the text of a YearQuarter so rows can be listed, fetched and counted per quarter.
 * insertEntry derives that text from the entry's date, and the per-quarter queries match it back
 * with quarter.toString(), so both sides rely on the same YearQuarter text form. Reads go through
 * readEntries, which turns each row into an Entry and closes the cursor.
 */
package net.dalbetro.android.mydiary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dalbetro.android.util.CursorUtils;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Item;
import net.dalbetro.android.mydiary.prefs.YearQuarter;

public class DeletedEntryDao extends TimestampedDao implements Dao<Entry> {
    /**
     * Columns read back into an Entry; _filePartOfYear is left out because it is only used for
     * filtering and grouping here.
     */
    private static final String[] COLUMNS = {
            "_id",
            "_time",
            "_created"
    };

    /**
     * Compiled once in the constructor and rebound on every insertEntry call.
     */
    private SQLiteStatement insertStatement;

    public DeletedEntryDao(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
        insertStatement = database.compileStatement("INSERT INTO " + getTableName() + "(" +
                "_id, " +
                "_time, " +
                "_created, " +
                "_filePartOfYear" +
                ") VALUES (?, ?, ?, ?)");
    }

    @Override
    protected String getTableName() {
        return "deletedEntry";
    }

    private Entry readEntry(Cursor cursor) {
        Entry entry = null;
        if (cursor != null) {
            entry = new Entry();
            // Every field read runs between disableTimestamps and enableTimestamps, so new reads
            // belong before enableTimestamps.
            entry.disableTimestamps();
            readEntity(cursor, entry);
            // The date comes from _created, the same millisecond value insertEntry binds as
            // parameter 3.
            entry.getDate().setTimeInMillis(CursorUtils.getLong(cursor, "_created"));
            entry.enableTimestamps();
        }
        return entry;
    }

    private List<Entry> readEntries(Cursor cursor) {
        // On an empty cursor moveToFirst is false, so an empty list comes back and the cursor is
        // still closed.
        List<Entry> entries = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                Entry entry = readEntry(cursor);
                if (entry != null) {
                    entries.add(entry);
                }
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return entries;
    }

    public Set<YearQuarter> getDistinctYearQuarters() {
        String sql = MessageFormat.format("SELECT DISTINCT {0} FROM {1}",
                "_filePartOfYear", "deletedEntry");
        Cursor cursor = database.rawQuery(sql, null);
        Set<YearQuarter> quarters = new HashSet<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                // Each distinct stored text becomes one YearQuarter through its String
                // constructor.
                quarters.add(new YearQuarter(cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return quarters;
    }

    public List<Entry> getEntriesByYearQuarter(YearQuarter quarter) {
        Cursor cursor = database.query(getTableName(), COLUMNS,
                String.format("%s='%s'", "_filePartOfYear", quarter.toString()),
                null, null, null, null, null);
        return readEntries(cursor);
    }

    public long insertEntry(Entry entry) {
        bindEntity(insertStatement, entry);
        insertStatement.bindLong(3, entry.getDate().getTimeInMillis());
        // The quarter is derived from the same millis stored in _created, so an entry always files
        // under the quarter text of its own date.
        insertStatement.bindString(4, new YearQuarter(entry.getDate().getTimeInMillis()).toString());
        return insertStatement.executeInsert();
    }

    public boolean updateEntry(Entry entry) {
        ContentValues values = toContentValues((Item) entry);
        // Returns false when no row has the entry's id; unlike insertEntry, no _created or
        // _filePartOfYear value is added here.
        return database.update(getTableName(), values, whereId(), idArgs(entry.getId())) > 0;
    }

    public long countByYearQuarter(YearQuarter quarter) {
        // Counts rows whose stored quarter text equals quarter.toString() exactly, without loading
        // them.
        return DatabaseUtils.queryNumEntries(database, getTableName(),
                String.format("%s='%s'", "_filePartOfYear", quarter.toString()));
    }
}
