/*
 * Shows entries as a flat list. The list view keeps one CursorEntryAdapter for the fragment's
 * lifetime, and each finished load swaps in the FilteredEntryAdapter that the loader built over
 * the new cursor; a loader reset detaches it again. This class only reads and clears the
 * refreshing flag and never sets it.
 */
package net.dalbetro.android.mydiary.controller.entrylist;

import android.app.Activity;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.BaseActivity;
import net.dalbetro.android.mydiary.model.EntryCursor;

public class FlatEntryListFragment extends EntryListFragment {
    /**
     * Created in initAdapter and set on the list view; onLoadFinished and onLoaderReset assume it
     * exists.
     */
    private CursorEntryAdapter entryAdapter;

    public static FlatEntryListFragment newInstance() {
        return new FlatEntryListFragment();
    }

    /**
     * The adapter comes from the loader rather than from result. The casts hold because
     * onCreateLoader() builds an EntryListLoader whose factory returns FilteredEntryAdapter.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
        super.onLoadFinished(loader, result);
        // The flag is cleared even when the fragment is not resumed, so the loading state is shown
        // at most once per refresh.
        if (refreshing) {
            refreshing = false;
            // The loading state is only shown when the fragment is resumed.
            if (isResumed()) {
                entryAdapter.showLoading();
            }
        }
        EntryListLoader entryListLoader = (EntryListLoader) loader;
        FilteredEntryAdapter adapter = (FilteredEntryAdapter) entryListLoader.getAdapter();
        entryAdapter.setEntryAdapter(adapter);
        // Listeners are told only after the new adapter is in place.
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    @Override
    protected void initAdapter() {
        entryAdapter = new CursorEntryAdapter((BaseActivity) getActivity(), selectedIds);
        // The list keeps this wrapper; later loads only change the adapter inside it.
        getListView().setAdapter(entryAdapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new EntryListLoader(getActivity(), new EntryListLoader.AdapterFactory() {
            @Override
            public EntryIndexer create(Activity activity, EntryCursor entryCursor) {
                // Each load gets a fresh adapter over its own cursor.
                return new FilteredEntryAdapter(activity, entryCursor);
            }
        });
    }

    /**
     * Detaches the data adapter so the list no longer reads from the loader's cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        entryAdapter.setEntryAdapter(null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_entry_list;
    }
}
