/*
 * Wraps a database cursor over entry rows and reads named columns from the current row. It turns
 * integer flags, millisecond dates and newline-separated tag lists into ready-to-use values.
 */
package net.dalbetro.android.mydiary.model;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Calendar;

import net.dalbetro.android.util.ArrayUtils;
import net.dalbetro.android.util.CursorUtils;

public class EntryCursor extends CursorWrapper {

    public EntryCursor(Cursor cursor) {
        super(cursor);
    }

    private boolean readBoolean(String columnName) {
        // A column reads as true only when it holds CursorUtils.TRUE_VALUE; any other integer
        // reads as false.
        return getInt(getColumnIndex(columnName)) == CursorUtils.TRUE_VALUE;
    }

    private Calendar readCalendar(String columnName) {
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(readLong(columnName));
        return result;
    }

    private long readLong(String columnName) {
        return getLong(getColumnIndex(columnName));
    }

    public Calendar getDateCreated() {
        return readCalendar("dateCreated");
    }

    /**
     * Reads the same dateCreated column as getDateCreated, but as raw milliseconds.
     */
    public long getDateCreatedTime() {
        return readLong("dateCreated");
    }

    public Calendar getDateUpdated() {
        return readCalendar("dateUpdated");
    }

    public long getDateUpdatedTime() {
        return readLong("dateUpdated");
    }

    public long getFolderId() {
        final int columnIndex = getColumnIndex("folderId");

        // A SQL NULL folder id, meaning the entry has no folder, reads as 0.
        return isNull(columnIndex) ? 0L : getLong(columnIndex);
    }

    public String getFolderName() {
        String folderName = getString(getColumnIndex("folderName"));

        return folderName != null ? folderName : "";
    }

    public long getId() {
        return getLong(getColumnIndex("_id"));
    }

    public boolean isStarred() {
        return readBoolean("isStarred");
    }

    public boolean isTrashed() {
        return readBoolean("isTrashed");
    }

    public String getTitle() {
        return getString(getColumnIndex("title"));
    }

    public String getTagNames() {
        String result = getString(getColumnIndex("tagNames"));

        // Example: "work\nhome" gives "home, work"; a null or empty column gives "".
        if (result == null || result.isEmpty()) {
            result = "";
        } else {
            String[] tags = result.split("\n");
            Arrays.sort(tags);
            result = TextUtils.join(", ", tags);
        }

        return result;
    }

    public String getContentSnippet() {
        return getString(getColumnIndex("contentSnippet"));
    }

    public String getContent() {
        return getString(getColumnIndex("content"));
    }

    public boolean hasTag(long tagId) {
        // tagIds is separated by newlines, and each piece is compared with the decimal form of
        // tagId; a null or empty column means the entry has no tags.
        String tagIds = getString(getColumnIndex("tagIds"));

        return tagIds != null && !tagIds.isEmpty() &&
                ArrayUtils.containsString(tagIds.split("\n"), String.valueOf(tagId));
    }
}
