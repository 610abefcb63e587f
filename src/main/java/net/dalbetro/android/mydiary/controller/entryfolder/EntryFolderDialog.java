/*
 * Shows the folders as a single-choice dialog and reports the picked folder id to a
 * FolderSelectionListener taken from the target fragment or the activity. A loader fills a
 * FolderAdapter, and a local broadcast on folder changes restarts that loader so the list follows
 * edits. That includes folders made through the new category button, which opens EditFolderDialog
 * on top without closing this one. The selected id and the count of finished loads are saved
 * across recreation, so the first-load scroll happens only once. Tapping a row records it,
 * notifies the listener and closes the dialog, and any dismissal also calls onDialogDismissed.
 */
package net.dalbetro.android.mydiary.controller.entryfolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.controller.folderlist.EditFolderDialog;
import net.dalbetro.android.mydiary.controller.folderlist.FolderLoader;

public class EntryFolderDialog extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * The currently selected folder; -1 from the no-argument factory matches no row, while 0 is
     * the "without category" row.
     */
    private long folderId;
    private View dialogView;
    private FolderSelectionListener listener;
    private FolderAdapter adapter;
    /**
     * Counts completed loads; only the first one triggers scrolling, and the count is saved so a
     * recreation does not scroll again.
     */
    private int dataLoadCount;

    public static EntryFolderDialog newInstance() {
        // -1 preselects nothing.
        return newInstance(-1);
    }

    public static EntryFolderDialog newInstance(long selectedFolderId) {
        EntryFolderDialog dialog = new EntryFolderDialog();
        Bundle arguments = new Bundle();
        arguments.putLong("folderId", selectedFolderId);
        dialog.setArguments(arguments);
        return dialog;
    }

    private void createAdapter() {
        // Needs folderId to be set first, since the adapter checks the row carrying this id.
        adapter = new FolderAdapter(getActivity(), folderId);
    }

    private ListView getListView() {
        return (ListView) dialogView.findViewById(android.R.id.list);
    }

    private void initFolderLoader() {
        // Loader id 0; initLoader reuses an existing loader after recreation rather than starting
        // a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    private void registerFolderReceiver() {
        IntentFilter filter = new IntentFilter("net.dalbetro.android.mydiary.FOLDERS_CHANGED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(folderChangeReceiver, filter);
    }

    private void scrollToSelectedFolder() {
        final ListView listView = getListView();
        // Linear search over adapter ids; with folderId 7 at position 3, row 3 is scrolled to the
        // top, and with no match, such as -1, the list stays where it is.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (folderId == listView.getAdapter().getItemId(i)) {
                getListView().setSelectionFromTop(i, 0);
                break;
            }
        }
    }

    private void bindListView() {
        ListView listView = getListView();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private void unregisterFolderReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(folderChangeReceiver);
    }

    private void restartLoader() {
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getTargetFragment() != null && getTargetFragment() instanceof FolderSelectionListener) {
            listener = (FolderSelectionListener) getTargetFragment();
        } else if (activity instanceof FolderSelectionListener) {
            listener = (FolderSelectionListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so broadcasts are heard for the
        // fragment's whole lifetime.
        registerFolderReceiver();

        // Saved state takes priority over the arguments, so a choice made before recreation
        // survives it.
        if (savedInstanceState != null) {
            folderId = savedInstanceState.getLong("folderId");
            dataLoadCount = savedInstanceState.getInt("dataLoadCount");
        } else {
            folderId = getArguments().getLong("folderId");
        }
        // The adapter must be created after folderId is set and before the loader starts, so
        // onLoadFinished has an adapter to fill.
        createAdapter();
        initFolderLoader();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        dialogView = inflater.inflate(R.layout.dialog_entry_folder, null);
        // Runs after inflation and attaches the adapter created in onCreate to the new ListView.
        bindListView();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_category);
        builder.setView(dialogView);
        builder.setNeutralButton(R.string.new_category, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Open the new category dialog without closing this one
                Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isHostPaused()) {
                            DialogFragment dialog = EditFolderDialog.createNewFolderDialog();
                            dialog.setTargetFragment(EntryFolderDialog.this, 0);
                            dialog.show(getFragmentManager(), "newFolder");
                        }
                    }
                });
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Consumes only the menu key and leaves every other key, back included, to the
                // default handling.
                return keyCode == KeyEvent.KEYCODE_MENU;
            }
        });

        return dialog;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new FolderLoader(getActivity());
    }

    @Override
    public void onDestroy() {
        unregisterFolderReceiver();
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, whether it comes from cancel, a row tap or the back key.
        if (listener != null) {
            listener.onDialogDismissed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The id comes from the adapter, so tapping the last row yields 0.
        folderId = id;
        adapter.setSelectedFolderId(folderId);
        // invalidateViews redraws the radio buttons, because setSelectedFolderId does not notify
        // the adapter itself.
        getListView().invalidateViews();
        listener.onFolderSelected(folderId);
        // Allows the dismissal even if the host's state has already been saved.
        dismissAllowingStateLoss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("folderId", folderId);
        outState.putInt("dataLoadCount", dataLoadCount);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.onFolderSelected(folderId);
    }

    private BroadcastReceiver folderChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any folder change reloads the list, which reaches the adapter through
            // onLoadFinished.
            restartLoader();
        }
    };


    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The adapter takes the loader's FolderCursorWrapper rather than the raw cursor and closes
        // the list it replaces.
        adapter.setFolders(((FolderLoader) cursorLoader).getData());
        dataLoadCount++;
        // Scroll to the selected folder only after the first load
        if (dataLoadCount == 1) {
            scrollToSelectedFolder();
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {}


    public interface FolderSelectionListener {
        void onFolderSelected(long folderId);
        void onDialogDismissed();
    }
}
