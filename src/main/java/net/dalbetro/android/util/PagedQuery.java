/*
 * Runs a query one page at a time and joins the pages into one cursor. The query must be a format
 * string whose first two %s placeholders take the limit, then the offset.
 */
package net.dalbetro.android.util;

import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class PagedQuery {

    public static Cursor queryAllPages(SQLiteDatabase db, String query, int limit) {

        int offset = 0;
        List<Cursor> results = new ArrayList<>();

        Cursor cursor;

        do {
            cursor = db.rawQuery(String.format(query, String.valueOf(limit), String.valueOf(offset)), null);
            // Empty pages are not kept. If no page had rows, the last empty cursor is returned as
            // is, so the result is never null.
            if (cursor.getCount() > 0) {
                results.add(cursor);
                if (cursor.getCount() == limit) {
                    offset += limit;
                }
            }
        } while (cursor.getCount() == limit);

        // With 250 rows, pages of 100, 100 and 50 are wrapped in one MergeCursor. A single
        // non-empty page is returned directly, without wrapping.
        if (results.size() > 1) {
            return new MergeCursor(results.toArray(new Cursor[0]));
        }

        if (results.size() == 1) {
            return results.get(0);
        }

        return cursor;
    }
}
