/*
 * Shows the backups stored on the device in a list, with a progress bar while they load and an
 * empty-view text that depends on whether external storage is writable. The list comes from a
 * BackupsLoader under loader id 0. onActivityCreated wires the list and adapter and starts the
 * load, and onLoadFinished fills the adapter and swaps the progress bar for the list. A local
 * broadcast with the backups-changed action restarts the loader, and the receiver for it is
 * registered from onAttach to onDetach. Tapping a row opens a BackupInfoFragment for that backup.
 */
package net.dalbetro.android.mydiary.controller.backup;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseFragment;
import net.dalbetro.android.util.StorageUtils;

public class BackupsOnSdCardFragment
        extends BaseFragment
        implements LoaderManager.LoaderCallbacks<BackupList>, AdapterView.OnItemClickListener {
    private BackupListAdapter adapter;

    // Reloads the backup list when the backups on the SD card change
    private BroadcastReceiver sdCardChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action must match the one registered in registerSdCardReceiver exactly, and a
            // null action is ignored.
            if (intent.getAction() != null && intent.getAction().equals("net.dalbetro.android.mydiary.BACKUPS_ON_SD_CARD_CHANGED")) {
                restartBackupsLoader();
            }
        }
    };

    private void setupAdapter() {
        adapter = new BackupListAdapter(getActivity());
        getListView().setAdapter(adapter);
    }

    /**
     * Returns null when the fragment has no view, so showLoading and showBackupList must only run
     * while the view exists.
     */
    private ProgressBar getProgressBar() {
        return getView() != null ? (ProgressBar) getView().findViewById(R.id.progress) : null;
    }

    private void showBackupList() {
        getListView().setVisibility(View.VISIBLE);
        getProgressBar().setVisibility(View.GONE);
    }

    private void loadBackups() {
        showLoading();

        // initLoader reuses a loader that already exists for id 0, so after a configuration change
        // its cached list is delivered instead of a new read.
        getLoaderManager().initLoader(0, null, this);
    }

    public static BackupsOnSdCardFragment newInstance() {
        return new BackupsOnSdCardFragment();
    }

    private void registerSdCardReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.dalbetro.android.mydiary.BACKUPS_ON_SD_CARD_CHANGED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(sdCardChangeReceiver, filter);
    }

    private void unregisterSdCardReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sdCardChangeReceiver);
    }

    private void restartBackupsLoader() {
        // restartLoader drops the current loader for id 0 and builds a new one through
        // onCreateLoader, forcing a fresh listing.
        getLoaderManager().restartLoader(0, null, this);
    }

    protected TextView getEmptyView()
    {
        return getView() != null ? (TextView) getView().findViewById(R.id.empty) : null;
    }

    protected ListView getListView()
    {
        return getView() != null ? (ListView) getView().findViewById(android.R.id.list) : null;
    }

    public void showLoading() {
        getListView().setVisibility(View.GONE);
        getEmptyView().setVisibility(View.GONE);
        getProgressBar().setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (StorageUtils.isExternalStorageWritable()) {
            getEmptyView().setText(getString(R.string.no_backups));
        }
        else {
            getEmptyView().setText(getString(R.string.no_storage));
        }
        // The ListView shows this view by itself whenever the adapter has no rows, so
        // showBackupList need not handle the empty case.
        getListView().setEmptyView(getEmptyView());
        getListView().setOnItemClickListener(this);
        setupAdapter();

        loadBackups();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        registerSdCardReceiver();
    }

    @Override
    public Loader<BackupList> onCreateLoader(int id, Bundle args) {
        return new BackupsLoader(app);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_backups_on_sd_card, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterSdCardReceiver();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps that arrive while the fragment is paused are ignored.
        if (!isPaused()) {
            BackupInfoFragment dialog = BackupInfoFragment.newInstance(adapter.getItem(position).getName());

            dialog.show(getFragmentManager(), "backupInfo");
        }
    }

    @Override
    public void onLoaderReset(Loader<BackupList> loader) {
        // Clearing the adapter drops its reference to the list the loader is about to discard.
        adapter.setBackups(null);
    }

    @Override
    public void onLoadFinished(Loader<BackupList> loader, BackupList data) {
        adapter.setBackups(data);
        showBackupList();
    }
}
