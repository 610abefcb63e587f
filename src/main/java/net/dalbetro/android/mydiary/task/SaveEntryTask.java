/*
 * Creates one new diary entry from the values given to the constructor and saves it with a fresh
 * local version. The saved entry object is kept so the caller can read it back through getEntry
 * after execute.
 */
package net.dalbetro.android.mydiary.task;

import java.util.Calendar;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.prefs.Broadcasts;

public final class SaveEntryTask extends SyncingTask {

    private Calendar date;
    private Folder folder;
    private String title;
    private String text;
    private boolean starred;

    private Entry entry;

    public SaveEntryTask(BaseActivity activity, Calendar date, Folder folder, String title, String text, boolean starred) {
        super(activity);
        this.date = date;
        this.folder = folder;
        this.title = title;
        this.text = text;
        this.starred = starred;
    }

    @Override
    protected boolean perform() {
        entry = new Entry();
        // Both the creation and the update dates come from the supplied calendar, not the current
        // time, so an entry can be back-dated.
        entry.setDateCreated(date.getTimeInMillis());
        entry.setDateUpdated(date.getTimeInMillis());
        entry.setFolder(folder);
        entry.setTitle(title);
        entry.setContent(text);
        entry.setStarred(starred);
        database.setLocalEntryVersion(entry.getKey(), getCurrentTime());

        // A positive return from saveEntry is treated as a successful insert.
        boolean entryInserted = (database.saveEntry(entry) > 0);

        if (entryInserted) {
            Broadcasts.sendEntriesChanged(context);
            showMessage(R.string.saved);
        }

        return entryInserted;
    }

    /**
     * Returns null until perform has run, and the entry is returned even if the save failed.
     */
    public Entry getEntry()  {
        return entry;
    }
}
