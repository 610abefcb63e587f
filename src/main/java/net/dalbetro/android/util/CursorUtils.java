/*
 * Reads typed values by column name from the cursor's current row, with booleans stored as the
 * integers 0 and 1.
 */
package net.dalbetro.android.util;

import android.database.Cursor;

public class CursorUtils {

    /**
     * These fields are public and non-final, so they can be reassigned. getBoolean treats only
     * TRUE_VALUE as true, so any other stored integer reads as false.
     */
    public static int FALSE_VALUE = 0;
    public static int TRUE_VALUE = 1;

    /**
     * Unlike getStringOrDefault, these getters do not check for a missing column before reading.
     */
    public static int getInt(Cursor c, String columnName) {
        return c.getInt(c.getColumnIndex(columnName));
    }

    public static long getLong(Cursor c, String columnName) {
        return c.getLong(c.getColumnIndex(columnName));
    }

    public static String getString(Cursor c, String columnName) {
        return c.getString(c.getColumnIndex(columnName));
    }

    /**
     * Only a missing column (index -1) yields the default. A present column holding SQL NULL still
     * returns whatever getString gives.
     */
    public static String getStringOrDefault(Cursor c, String columnName, String defaultValue) {
        String result = defaultValue;
        int columnIndex = c.getColumnIndex(columnName);
        if (columnIndex != -1) {
            result = c.getString(columnIndex);
        }
        return result;
    }

    public static String getStringOrEmpty(Cursor c, String columnName) {
        return getStringOrDefault(c, columnName, "");
    }

    public static boolean getBoolean(Cursor cursor, String columnName) {
        return (getInt(cursor, columnName) == TRUE_VALUE);
    }
}
