/*
 * Pages through entries inside a backup, adding a restore menu item for the entry currently shown.
 * The item opens RestoreOptionsDialog with that single id. The user's choice returns in
 * onRestoreRequested, which runs RestoreEntriesTask directly without a progress dialog.
 */
package net.dalbetro.android.mydiary.controller.backup;

import android.app.DialogFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.entry.EntryPagerActivity;
import net.dalbetro.android.mydiary.task.RestoreEntriesTask;

public class PreviewEntryActivity extends EntryPagerActivity implements RestoreOptionsDialog.RestoreOptionsListener {
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.preview_entry, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!isLoginStarted()) {
            // The current id is read for every item, before checking whether the item is restore.
            long entryId = getCurrentEntryId();
            if (item.getItemId() == R.id.miRestore) {
                DialogFragment restoreOptionsFragment = RestoreOptionsDialog.newInstance(entryId);
                restoreOptionsFragment.show(getFragmentManager(), "restoreentriesoptions");
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreRequested(long[] entryIds, boolean asNewEntries) {
        new RestoreEntriesTask(this, entryIds, asNewEntries).execute();
    }
}
