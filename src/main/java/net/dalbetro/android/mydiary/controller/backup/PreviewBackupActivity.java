/*
 * Lists the entries inside a backup file, named by the "BackupFileName" intent extra, reusing
 * BaseEntryListActivity's list, search, drawer and action-mode handling. A whole backup is
 * restored from the floating button: RestoreOptionsDialogFragment, then onRestoreConfirmed, then
 * RestoreProgressDialog. Selected entries are restored from action mode: RestoreOptionsDialog,
 * then onRestoreRequested, then RestoreEntriesTask. Opening an entry launches PreviewEntryActivity
 * with the same extra. Finishing closes the backup manager's database on a separate thread.
 */
package net.dalbetro.android.mydiary.controller.backup;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;

import net.dalbetro.android.mydiary.DiaryConstants.DrawerItem;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BackgroundTaskDialog;
import net.dalbetro.android.mydiary.controller.entrylist.BaseEntryListActivity;
import net.dalbetro.android.mydiary.controller.entrylist.EntryListFragment;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.task.BaseAction;
import net.dalbetro.android.mydiary.task.RestoreEntriesTask;
import net.dalbetro.android.mydiary.task.SyncingTask;
import net.dalbetro.android.util.StorageUtils;
import net.dalbetro.android.util.ThemeUtils;

public class PreviewBackupActivity extends BaseEntryListActivity
    implements EntryListFragment.Listener,
               RestoreOptionsDialogFragment.RestoreOptionsListener,
               RestoreOptionsDialog.RestoreOptionsListener,
               BackgroundTaskDialog.TaskListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned info is not kept.
        app.getBackupManager().getBackupInfo(getBackupFileName());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_preview_backup;
    }

    @Override
    protected void updateMenuItems() {
        final boolean navDrawerIsOpen = drawerLayout.isDrawerOpen(Gravity.START);
        DrawerItem filter = AppSettings.getNavigationDrawerView(this);
        final boolean trashIsDisplayed = filter == DrawerItem.Trash;
        // The title is always backup_instance, and the action bar is shown only while the drawer
        // is closed.
        updateActionBarDisplay(!navDrawerIsOpen, R.string.backup_instance);
        if (optionsMenu != null) {
            MenuItem miSearch = optionsMenu.findItem(R.id.miSearch);
            MenuItem miExport = optionsMenu.findItem(R.id.miExport);
            // An expanded search locks the drawer closed so it cannot be swiped open over the
            // search field.
            if (miSearch.isActionViewExpanded()) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
            else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            EntryListFragment listFragment = getEntryListFragment();
            // Before the list fragment exists the count is 0, which hides export.
            int entryCount = listFragment != null ? listFragment.getEntryCount() : 0;
            miSearch.setVisible(!navDrawerIsOpen && !trashIsDisplayed);
            // Export appears only with writable storage, a closed drawer and at least one entry.
            miExport.setVisible(StorageUtils.isExternalStorageWritable() && !navDrawerIsOpen && entryCount != 0);
            miSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        updateFloatingButton();
    }

    @Override
    protected void updateActionMode() {
        // This assumes the list fragment exists whenever action mode is updated.
        final int selectedCount = getEntryListFragment().getSelectedCount();
        final boolean hasSelectedItems = selectedCount > 0;
        final boolean multiSelect = selectedCount > 1;
        // Action mode starts with the first selection and ends when the selection empties.
        // updateFloatingButton then hides or shows the floating button.
        if (hasSelectedItems && actionMode == null) {
            actionMode = getToolbar().startActionMode(this);
            updateFloatingButton();
        }
        else if (!hasSelectedItems && actionMode != null) {
            actionMode.finish();
        }

        // On the branch that starts action mode, actionMode is set just above, so these menu
        // lookups have a mode to work on.
        if (hasSelectedItems) {
            MenuItem miInfo = actionMode.getMenu().findItem(R.id.miInfo);
            MenuItem miShare = actionMode.getMenu().findItem(R.id.miShare);
            MenuItem miExport = actionMode.getMenu().findItem(R.id.miExport);
            miInfo.setVisible(true);
            miShare.setVisible(true);
            miExport.setVisible(StorageUtils.isExternalStorageWritable(!multiSelect));
            // Info stays visible but is enabled only for exactly one selected entry.
            miInfo.setEnabled(!multiSelect);
            miInfo.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            miExport.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            setSelectedCount(selectedCount);
        }
    }

    @Override
    protected Intent createEntryIntent() {
        Intent intent = new Intent(this, PreviewEntryActivity.class);
        // PreviewEntryActivity receives the backup file name under the same key that
        // getBackupFileName reads.
        intent.putExtra("BackupFileName", getBackupFileName());
        return intent;
    }

    @Override
    protected void updateFloatingButton() {
        FloatingActionButton floatingButton = getFloatingButton();
        if (floatingButton != null) {
            // The button is hidden while action mode is active; updateActionMode calls this when
            // the mode starts.
            if (actionMode == null) {
                floatingButton.setVisibility(View.VISIBLE);
            }
            else {
                floatingButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the restore icon and shows the list fragment's floating button; it is called from
     * onCreateOptionsMenu.
     */
    protected void checkExportPermission() {
        FloatingActionButton floatingButton = getEntryListFragment().getFloatingButton();
        if (floatingButton != null) {
            floatingButton.setIconDrawable(ThemeUtils.getThemeDrawable(this, R.attr.icActionRestoreBackup));
            floatingButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void finish() {
        // Release the opened backup off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.getBackupManager().closeDatabase();
            }
        }).start();
        // The activity finishes at once without waiting for the close thread.
        super.finish();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        super.onActionItemClicked(mode, item);
        if (!isLoginStarted()) {
            long[] selectedEntryIds = getEntryListFragment().getSelectedIds();
            // Restore runs only when at least one entry is selected.
            if (selectedEntryIds.length > 0) {
                if (item.getItemId() == R.id.miRestore) {
                    DialogFragment restoreOptionsFragment = RestoreOptionsDialog.newInstance(selectedEntryIds);
                    restoreOptionsFragment.show(getFragmentManager(), "restoreEntriesOptions");
                }
            }
        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.preview_backup_action_mode, menu);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored first because updateMenuItems does nothing to the menu while optionsMenu is null.
        optionsMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.preview_backup, menu);
        setupSearchView();
        checkExportPermission();
        updateMenuItems();
        return super.onCreateOptionsMenu(menu);
    }

    public void onFloatingActionButtonClick(View view) {
        if (!isLoginStarted()) {
            DialogFragment fragment = RestoreOptionsDialogFragment.newInstance(getBackupFileName());
            fragment.show(getFragmentManager(), "restorebackupoptions");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!isLoginStarted()) {
            switch (item.getItemId()) {
                case R.id.miClose:
                    finish();
                    return true;
                case R.id.miExport:
                    exportEntriesWithPermission();
                    return true;
                case R.id.miDetails:
                    DialogFragment fragment = BackupInfoFragment.newInstance(getBackupFileName());
                    fragment.show(getFragmentManager(), "backupInfo");
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreConfirmed(String title, boolean replaceExisting) {
        if (!isLoginStarted()) {
            DialogFragment dialog = RestoreProgressDialog.newInstance(title, replaceExisting);
            dialog.show(getFragmentManager(), "restorebackup");
        }
    }

    @Override
    public void onRestoreRequested(long[] entryIds, boolean asNewEntries) {
        if (!isLoginStarted()) {
            SyncingTask task = new RestoreEntriesTask(this, entryIds, asNewEntries);
            // A single entry runs directly, and onTaskFinished is called right after execute
            // returns to end action mode. Several entries run under BackgroundTaskDialog, which
            // reports through the TaskListener callback.
            if (entryIds.length == 1) {
                task.execute();
                onTaskFinished(task);
            }
            else {
                DialogFragment dialog = BackgroundTaskDialog.newInstance(task);
                dialog.show(getFragmentManager(), "restoreentries");
            }
        }
    }

    @Override
    public void onTaskFinished(BaseAction task) {
        // Ending action mode clears the selection UI, whichever restore path finished.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private String getBackupFileName() {
        // Returns null when the intent lacks the extra.
        return getIntent().getStringExtra("BackupFileName");
    }
}
