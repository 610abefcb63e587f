/*
 * Turns a folder id and its stored name into the text shown for it, whether it comes from a
 * Folder, a FolderCursor row or an entry's folder columns. All three paths meet in displayName.
 * displayName reads the shared defaultNames array, which refreshStrings fills from resources, so
 * that call should come first and again after a language change.
 */
package net.dalbetro.android.mydiary.prefs;

import android.content.Context;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.model.EntryCursor;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.model.FolderCursor;

/**
 * Display names of folders. The database seeds folders 1 to 7 without a name; until the user
 * names one, it shows the built-in name in the current language, loaded by refreshStrings.
 */
public final class FolderNames
{
    /**
     * Empty until refreshStrings runs, so before then an unnamed folder shows ""; index i holds
     * the name of folder i + 1.
     */
    private static String[] defaultNames = new String[0];

    private FolderNames()
    {
    }

    public static void refreshStrings(Context context)
    {
        defaultNames = context.getResources().getStringArray(R.array.default_folder_names);
    }

    private static String displayName(long folderId, String name)
    {
        // A null or empty name with an id in 1..length picks the built-in name. With 7 defaults,
        // id 3 gives defaultNames[2]; id 9, or any id while the array is empty, gives "".
        if ((name == null || name.isEmpty()) && folderId >= 1 && folderId <= defaultNames.length) {
            return defaultNames[(int) folderId - 1];
        }
        return name != null ? name : "";
    }

    public static String nameOfFolder(Folder folder)
    {
        return displayName(folder.getId(), folder.getName());
    }

    public static String nameOfCategory(FolderCursor folder)
    {
        return displayName(folder.getId(), folder.getName());
    }

    /**
     * The name of the entry's folder, or "" when it has none.
     */
    public static String nameOfEntry(EntryCursor entry)
    {
        // Id 0 yields "" even when a folder name is present.
        return entry.getFolderId() == 0 ? "" : displayName(entry.getFolderId(), entry.getFolderName());
    }
}
