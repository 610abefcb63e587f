/*
 * Appends the shared _id and _time_IsDeleted column definitions, each ending in a comma, to a
 * table's CREATE statement.
 */
package net.dalbetro.android.mydiary.database;

public class CommonColumns {

    protected static void appendCommonColumns(StringBuilder sb) {
        sb.append("_id INTEGER PRIMARY KEY, ");
        sb.append("_time_IsDeleted INTEGER DEFAULT 0, ");
    }
}
