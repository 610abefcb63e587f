/*
 * Screen that lists folders, with edit, delete, add and sort actions. A loader builds a sorted
 * FolderCursorWrapper and onLoadFinished hands it to the adapter. Edit and delete clicks read the
 * folder id from the clicked view's tag and open dialogs. Any FOLDERS_CHANGED or SYNC_DATA_CHANGED
 * local broadcast restarts the loader, and a sort change reloads the same way, since it stores the
 * new order and then sends the folders-changed broadcast. Deletion happens in two steps: the
 * clicked id is kept in selectedFolderId until the confirm dialog calls onConfirmed.
 */
package net.dalbetro.android.mydiary.controller.folderlist;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BackgroundTaskDialog;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.controller.base.ConfirmDialogFragment;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.prefs.Broadcasts;
import net.dalbetro.android.mydiary.prefs.FolderNames;
import net.dalbetro.android.mydiary.task.DeleteFolderTask;

public class ManageFoldersActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        ConfirmDialogFragment.ConfirmListener, SortDialog.SortListener {
    private FolderAdapter adapter;
    /**
     * Carries the folder id from the delete click to onConfirmed. It is saved in instance state
     * because the confirm dialog can outlive a recreation of the activity.
     */
    private long selectedFolderId;

    /**
     * Reloads on either registered action, which includes sort changes sent by
     * onSortOrderSelected.
     */
    private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadFolders();
        }
    };

    private void initAdapter() {
        adapter = new FolderAdapter(this);
        getListView().setAdapter(adapter);
    }

    private TextView getEmptyView() {
        return (TextView) findViewById(R.id.empty);
    }

    private ListView getListView() {
        return (ListView) findViewById(android.R.id.list);
    }

    private void showContent() {
        getListView().setVisibility(View.VISIBLE);
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    /**
     * initLoader reuses an existing loader after recreation instead of querying again.
     */
    private void startLoader() {
        showProgress();
        getLoaderManager().initLoader(0, null, this);
    }

    private void registerChangeReceiver() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("net.dalbetro.android.mydiary.FOLDERS_CHANGED");
        intentFilter.addAction("net.dalbetro.android.mydiary.SYNC_DATA_CHANGED");

        LocalBroadcastManager.getInstance(this).registerReceiver(changeReceiver, intentFilter);
    }

    private void initEmptyView() {
        setHomeAsUp(true);
        getEmptyView().setText(getString(R.string.no_categories));
        getListView().setEmptyView(getEmptyView());
    }

    private void unregisterChangeReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeReceiver);
    }

    /**
     * restartLoader drops the old load and queries again. No progress view is shown here, so the
     * current list stays visible until new data arrives.
     */
    private void reloadFolders() {
        getLoaderManager().restartLoader(0, null, this);
    }

    public void showProgress() {
        getListView().setVisibility(View.GONE);
        findViewById(R.id.empty).setVisibility(View.GONE);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Registered in onCreate and removed in onDestroy, so broadcasts also reach the activity
        // while it is in the background.
        registerChangeReceiver();

        setContentView(R.layout.activity_manage_folders);
        setupToolbar();
        setTitle(R.string.manage_categories);
        applyTitleSpan();

        initEmptyView();
        initAdapter();
        startLoader();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new FolderLoader(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manage_folders, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Clicks are ignored while isPaused() is true, so no dialog transaction starts then. No
     * confirm dialog appears if the folder can no longer be found.
     */
    public void onDeleteClick(View v) {
        if(!isPaused()) {
            selectedFolderId = getFolderId(v);

            Folder folder = app.getDataStore().getFolder(selectedFolderId);
            if(folder != null) {
                ConfirmDialogFragment.newInstanceWithTextOnly(R.string.delete,
                        getString(R.string.delete_category_confirm, FolderNames.nameOfFolder(folder)))
                        .show(getFragmentManager(), "delete");
            }
        }
    }

    @Override
    protected void onDestroy() {
        unregisterChangeReceiver();
        super.onDestroy();
    }

    public void onEditClick(View v) {
        if(!isPaused()) {
            EditFolderDialog.newInstance(getFolderId(v)).show(getFragmentManager(), "editFolder");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null makes the adapter close the wrapper it holds and show an empty list.
        adapter.setFolders(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(!isPaused()) {
            int itemId = item.getItemId();

            if(itemId == android.R.id.home) {
                finish();
                return true;
            }
            else if(itemId == R.id.miAdd) {
                EditFolderDialog.createNewFolderDialog().show(getFragmentManager(), "newFolder");
                return true;
            }
            else if (itemId == R.id.miSort) {
                SortDialog.newInstance().show(getFragmentManager(), "sortBy");
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        selectedFolderId = state.getLong("selectedFolderId");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("selectedFolderId", selectedFolderId);
    }

    private long getFolderId(View v) {
        // The tag is the boxed long that FolderAdapter set on the row views.
        return (long) v.getTag();
    }

    private void deleteFolder(Folder folder) {
        if(!isPaused()) {
            BackgroundTaskDialog.newInstance(new DeleteFolderTask(this, folder))
                    .show(getFragmentManager(), "deleteFolder");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // hide the progress, show the view
        FolderLoader folderLoader = ((FolderLoader) loader);
        // The adapter gets the loader's sorted wrapper rather than the cursor passed in; the
        // wrapper wraps that same cursor.
        adapter.setFolders(folderLoader.getData());

        showContent();
    }

    @Override
    public void onConfirmed(ConfirmDialogFragment dialog) {
        // Looks the folder up again, because it may have been removed while the dialog was open.
        Folder folder = app.getDataStore().getFolder(selectedFolderId);
        if(folder != null) {
            deleteFolder(folder);
        }
    }

    @Override
    public void onSortOrderSelected(DiaryConstants.FolderSortField sortOrder) {
        // Each case stores the choice and then broadcasts; changeReceiver restarts the loader,
        // which sorts by the new setting.
        switch (sortOrder) {
            case Name:
                AppSettings.setFolderSortBy(DiaryConstants.FolderSortField.Name);
                Broadcasts.sendFoldersChanged(this);
                break;

            case EntryCount:
                AppSettings.setFolderSortBy(DiaryConstants.FolderSortField.EntryCount);
                Broadcasts.sendFoldersChanged(this);
                break;
        }
    }
}
