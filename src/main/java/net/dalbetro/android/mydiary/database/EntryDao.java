/*
 * Reads and writes diary entries in the entry table, where each content field has a matching
 * _time_ column that holds when it last changed. Writes use either a compiled insert statement or
 * a ContentValues update keyed by id. Reads go through toEntryList and readEntry, which turn
 * cursor rows into Entry objects and close the cursor. Each row also stores _filePartOfYear, the
 * YearQuarter string of the entry date, which the year-quarter queries filter on. findByIds and
 * getYearMonthsByIds split id arrays into chunks of BATCH_SIZE, and the bulk flag setters stamp
 * the matching _time_ column with the current time.
 */
package net.dalbetro.android.mydiary.database;

import static net.dalbetro.android.util.CursorUtils.FALSE_VALUE;
import static net.dalbetro.android.util.CursorUtils.TRUE_VALUE;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Item;
import net.dalbetro.android.mydiary.prefs.YearQuarter;
import net.dalbetro.android.util.ArrayUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EntryDao extends TimestampedTable implements Dao<Entry> {

    /**
     * Columns read back for a full Entry. _filePartOfYear is absent because readEntry never reads
     * it, although insert writes it.
     */
    private static final String[] ALL_COLUMNS = {
        "_id", "_time_IsDeleted", "_created", "dateCreated",
        "dateUpdated", "title", "content",
        "contentSnippet", "isStarred", "isTrashed",
        "_time_dateCreated", "_time_dateUpdated", "_time_title",
        "_time_content", "_time_isStarred", "_time_isTrashed",
        "_time_folder", "_time_tags"
    };

    /**
     * Compiled once per DAO and reused by every insert call, so each call overwrites the previous
     * bindings.
     */
    private SQLiteStatement insertStatement;

    public EntryDao(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
        insertStatement = database.compileStatement("INSERT INTO entry(_id, _time_IsDeleted, _created, _filePartOfYear, dateCreated, dateUpdated, title, content, contentSnippet, isStarred, isTrashed, _time_dateCreated, _time_dateUpdated, _time_title, _time_content, _time_isStarred, _time_isTrashed, _time_folder, _time_tags) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    }

    @Override
    protected String getTableName() {
        return "entry";
    }

    /**
     * Binds positions 3 to 19 itself and leaves the rest to bindEntity, then returns the row id
     * from executeInsert. _created and _filePartOfYear both derive from the same entry date, so
     * the millis and the quarter string always agree for a newly inserted row.
     */
    public long insert(Entry entry) {
        bindEntity(insertStatement, entry);
        insertStatement.bindLong(3, entry.getDate().getTimeInMillis());
        insertStatement.bindString(4, new YearQuarter(entry.getDate().getTimeInMillis()).toString());
        insertStatement.bindLong(5, entry.getDateCreated().getTimeInMillis());
        insertStatement.bindLong(6, entry.getDateUpdated().getTimeInMillis());
        insertStatement.bindString(7, entry.getTitle());
        insertStatement.bindString(8, entry.getContent());
        insertStatement.bindString(9, entry.getSnippet());
        insertStatement.bindLong(10, entry.isStarred() ? TRUE_VALUE : FALSE_VALUE);
        insertStatement.bindLong(11, entry.isTrashed() ? TRUE_VALUE : FALSE_VALUE);
        insertStatement.bindLong(12, entry.getDateCreatedTime());
        insertStatement.bindLong(13, entry.getDateUpdatedTime());
        insertStatement.bindLong(14, entry.getTitleTime());
        insertStatement.bindLong(15, entry.getContentTime());
        insertStatement.bindLong(16, entry.getStarredTime());
        insertStatement.bindLong(17, entry.getTrashedTime());
        insertStatement.bindLong(18, entry.getFolderTime());
        insertStatement.bindLong(19, entry.getTagsTime());
        return insertStatement.executeInsert();
    }

    /**
     * Returns true when at least one row with the entry's id changed. This method itself puts
     * neither _created nor _filePartOfYear.
     */
    public boolean update(Entry entry) {
        // The cast to Item selects which toContentValues overload fills the shared columns.
        ContentValues values = toContentValues((Item) entry);
        values.put("dateCreated", entry.getDateCreated().getTimeInMillis());
        values.put("dateUpdated", entry.getDateUpdated().getTimeInMillis());
        values.put("title", entry.getTitle());
        values.put("content", entry.getContent());
        values.put("contentSnippet", entry.getSnippet());
        values.put("isStarred", entry.isStarred() ? TRUE_VALUE : FALSE_VALUE);
        values.put("isTrashed", entry.isTrashed() ? TRUE_VALUE : FALSE_VALUE);
        values.put("_time_dateCreated", entry.getDateCreatedTime());
        values.put("_time_dateUpdated", entry.getDateUpdatedTime());
        values.put("_time_title", entry.getTitleTime());
        values.put("_time_content", entry.getContentTime());
        values.put("_time_isStarred", entry.getStarredTime());
        values.put("_time_isTrashed", entry.getTrashedTime());
        values.put("_time_folder", entry.getFolderTime());
        values.put("_time_tags", entry.getTagsTime());
        return database.update(getTableName(), values, whereId(), idArgs(entry.getId())) > 0;
    }

    /**
     * Counts every row, trashed ones included, whose _filePartOfYear text equals the quarter's
     * string form; gives 0 when none match.
     */
    public long countByYearMonth(YearQuarter yearQuarter) {
        return DatabaseUtils.queryNumEntries(database, getTableName(), String.format("%s='%s'",
                "_filePartOfYear", yearQuarter.toString()));
    }

    public List<Entry> findByIds(long[] entryIds) {
        // The ids go into IN clauses of at most BATCH_SIZE, and the rows come back newest
        // _created first.
        List<Entry> entries = new ArrayList<>();
        for (long[] batch : ArrayUtils.partition(entryIds, BATCH_SIZE)) {
            entries.addAll(toEntryList(database.query(getTableName(), ALL_COLUMNS, whereIdIn(batch), idStrings(batch),
                    null, null, null, null)));
        }
        // Batches are merged in query order, so the full list is sorted afterwards: entries dated
        // 100 and 200 come out as 200 then 100. Long.compare avoids the overflow a subtraction of
        // millis could hit.
        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry entry1, Entry entry2) {
                return Long.compare(entry2.getDate().getTimeInMillis(), entry1.getDate().getTimeInMillis());
            }
        });
        return entries;
    }

    /**
     * Reads the DISTINCT _filePartOfYear values across the whole table, trashed rows included, and
     * parses each into a YearQuarter. An empty table gives an empty set.
     */
    public Set<YearQuarter> getAllYearMonths() {
        Cursor cursor = database.query(true, "entry", new String[] {"_filePartOfYear"},
                null, null, null, null, null, null);
        Set<YearQuarter> yearMonths = new HashSet<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                yearMonths.add(new YearQuarter(cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed())
            cursor.close();
        return yearMonths;
    }

    /**
     * Stamps only _time_folder with the current time for each given id; the folder link itself
     * lives in the entryFolder table.
     */
    public boolean markFolderChanged(long[] entryIds) {
        ContentValues values = new ContentValues();
        values.put("_time_folder", System.currentTimeMillis());
        return updateByIds(entryIds, values);
    }

    public boolean markTagsChanged(long[] entryIds) {
        ContentValues values = new ContentValues();
        values.put("_time_tags", System.currentTimeMillis());
        return updateByIds(entryIds, values);
    }

    /**
     * Ids of zero or below short-circuit to false without a query. A real delete fires the
     * entryDelete trigger, which records the row in deletedEntry.
     */
    public boolean deleteEntry(Entry entry) {
        return entry.getId() > 0 && deleteByIds(new long[] {entry.getId()});
    }

    public Set<YearQuarter> getYearMonthsByIds(long[] entryIds) {
        Set<YearQuarter> result = new HashSet<>();
        Cursor cursor;
        // Ids are queried in chunks of at most BATCH_SIZE so each IN clause stays
        // bounded. The set merges repeats across chunks.
        List<long[]> partitions = ArrayUtils.partition(entryIds, BATCH_SIZE);
        for (int i = 0; i < partitions.size(); i++) {
            // Each cursor is closed inside the loop, so at most one is open at a time.
            cursor = database.query(true, "entry",
                    new String[] {"_filePartOfYear"}, whereIdIn(partitions.get(i)),
                    idStrings(partitions.get(i)), null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    result.add(new YearQuarter(cursor.getString(0)));
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed())
                cursor.close();
        }
        return result;
    }

    /**
     * Returns every row in the quarter, trashed ones included. The query has no ORDER BY, so the
     * list order is whatever SQLite yields.
     */
    public List<Entry> findByYearMonth(YearQuarter yearQuarter) {
        Cursor cursor = database.query(getTableName(), ALL_COLUMNS,
                String.format("%s='%s'", "_filePartOfYear", yearQuarter.toString()),
                null, null, null, null, null);
        return toEntryList(cursor);
    }

    /**
     * Builds one COUNT query per section: Entries counts untrashed rows, Starred counts untrashed
     * starred rows, and Trash counts trashed rows. For example, Starred gives SELECT COUNT(*) FROM
     * entry WHERE isTrashed=0 AND isStarred=1.
     */
    public int countEntries(DiarySection diarySection) {
        String sql = "";
        String baseSql = MessageFormat.format("SELECT COUNT(*) FROM {0} ", "entry");
        switch (diarySection) {
            case Entries:
                sql = baseSql + MessageFormat.format("WHERE {0}=0", "isTrashed");
                break;
            case Starred:
                sql = baseSql + MessageFormat.format("WHERE {0}=0 AND {1}=1", "isTrashed",
                        "isStarred");
                break;
            case Trash:
                sql = baseSql + MessageFormat.format("WHERE {0}=1", "isTrashed");
                break;
        }
        int result = 0;
        // A section with no case leaves sql empty, so the method returns 0 without querying.
        if (!sql.isEmpty()) {
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor.moveToFirst())
                result = cursor.getInt(0);
            cursor.close();
        }
        return result;
    }

    /**
     * Takes ownership of the cursor and closes it, so callers must not use it afterwards. The null
     * check only matters for readEntry's null-cursor branch.
     */
    private List<Entry> toEntryList(Cursor cursor) {
        List<Entry> result = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                Entry entry = readEntry(cursor);
                if (entry != null)
                    result.add(entry);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed())
            cursor.close();
        return result;
    }

    /**
     * Returns null when no row has the id; limit 1 stops after the first match.
     */
    public Entry findById(long entryId) {
        Cursor cursor = database.query(getTableName(), ALL_COLUMNS, whereId(), idArgs(entryId),
                null, null, null, "1");
        Entry result = cursor.moveToFirst() ? readEntry(cursor) : null;
        if (!cursor.isClosed())
            cursor.close();
        return result;
    }

    /**
     * Maps the current cursor row to an Entry, with the entry date taken from _created. Every
     * setter runs between disableTimestamps and enableTimestamps, and the per-field times are
     * copied straight from the stored _time_ columns. Returns null only for a null cursor.
     */
    private Entry readEntry(Cursor cursor) {
        Entry result = null;
        if (cursor != null) {
            result = new Entry();
            result.disableTimestamps();
            readEntity(cursor, result);
            result.getDate().setTimeInMillis(getLong(cursor, "_created"));
            result.getDateCreated().setTimeInMillis(getLong(cursor, "dateCreated"));
            result.getDateUpdated().setTimeInMillis(getLong(cursor, "dateUpdated"));
            result.setTitle(getString(cursor, "title"));
            result.setContent(getString(cursor, "content"));
            result.setSnippet(getString(cursor, "contentSnippet"));
            result.setStarred(getBoolean(cursor, "isStarred"));
            result.setTrashed(getBoolean(cursor, "isTrashed"));
            result.setDateCreatedTime(getLong(cursor, "_time_dateCreated"));
            result.setDateUpdatedTime(getLong(cursor, "_time_dateUpdated"));
            result.setTitleTime(getLong(cursor, "_time_title"));
            result.setContentTime(getLong(cursor, "_time_content"));
            result.setStarredTime(getLong(cursor, "_time_isStarred"));
            result.setTrashedTime(getLong(cursor, "_time_isTrashed"));
            result.setFolderTime(getLong(cursor, "_time_folder"));
            result.setTagsTime(getLong(cursor, "_time_tags"));
            result.enableTimestamps();
        }
        return result;
    }

    /**
     * Sets the flag and stamps _time_isStarred with the current time in one update for all given
     * ids. The time moves even when the flag already had that value.
     */
    public boolean setStarred(long[] entryIds, boolean starred) {
        ContentValues values = new ContentValues();
        values.put("isStarred", starred ? TRUE_VALUE : FALSE_VALUE);
        values.put("_time_isStarred", System.currentTimeMillis());
        return updateByIds(entryIds, values);
    }

    /**
     * Follows the same pattern as setStarred, for isTrashed and _time_isTrashed. The row stays in
     * the table, and countEntries then counts it under Trash.
     */
    public boolean setTrashed(long[] entryIds, boolean trashed) {
        ContentValues values = new ContentValues();
        values.put("isTrashed", trashed ? TRUE_VALUE : FALSE_VALUE);
        values.put("_time_isTrashed", System.currentTimeMillis());
        return updateByIds(entryIds, values);
    }
}
