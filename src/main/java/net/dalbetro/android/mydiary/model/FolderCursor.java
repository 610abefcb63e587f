/*
 * Reads a folder row's id, name and entry count by column name at the cursor's current position;
 * the entry count comes from the query, since Folder has no such field.
 */
package net.dalbetro.android.mydiary.model;

import android.database.Cursor;
import android.database.CursorWrapper;

public class FolderCursor extends CursorWrapper
{

    public FolderCursor(Cursor cursor)
    {
        super(cursor);
    }

    public int getEntryCount()
    {
        return getInt(getColumnIndex("entryCount"));
    }

    public long getId()
    {
        return getLong(getColumnIndex("_id"));
    }

    public String getName()
    {
        return getString(getColumnIndex("name"));
    }
}
