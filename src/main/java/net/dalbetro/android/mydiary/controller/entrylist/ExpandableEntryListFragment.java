/*
 * Shows entries as an expandable list, fed by an EntryListLoader whose factory builds an
 * ExpandableEntryAdapter. Each finished load hands that adapter to the EntryListAdapter as its
 * data source. The refreshing flag, set after a loader reset or a reload of an empty list, decides
 * whether the next load expands or collapses every group according to the saved grouping mode.
 * Expanded groups are kept in the listState bundle owned by this instance. The layout and the
 * adapter wrapper are chosen by the same ViewUtils check.
 */
package net.dalbetro.android.mydiary.controller.entrylist;

import android.app.Activity;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.BaseActivity;
import net.dalbetro.android.mydiary.model.EntryCursor;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.util.ViewUtils;

public class ExpandableEntryListFragment extends EntryListFragment {
    /**
     * Created in the constructor and reused for the fragment's lifetime; it carries the expanded
     * groups from onSaveInstanceState to onActivityCreated.
     */
    private Bundle listState;
    /**
     * Set in initAdapter; the other methods assume it already exists.
     */
    private EntryListAdapter adapter;

    public ExpandableEntryListFragment() {
        listState = new Bundle();
    }

    /**
     * Only casts, so the layout from getLayoutId must contain an ExpandableListView as the list.
     */
    private ExpandableListView setupListView() {
        return (ExpandableListView) getListView();
    }

    /**
     * Creates a fragment with an empty listState and sets no arguments.
     */
    public static ExpandableEntryListFragment newInstance() {
        ExpandableEntryListFragment fragment = new ExpandableEntryListFragment();

        return fragment;
    }

    /**
     * True only when the view contains R.id.llGroup. The result is not used by onItemLongClick.
     */
    private boolean getFolderIdFromView(View view) {
        Object folderCountView = view.findViewById(R.id.llGroup);

        return folderCountView != null;
    }

    /**
     * Expands every group that the adapter reports at the time of the call.
     */
    public void reloadEntries() {
        // The group count is read on each pass; with three groups it expands 0, 1 and 2, and with
        // none it does nothing.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            setupListView().expandGroup(i);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        // While refreshing and resumed, the loading state is shown before the new data source is
        // attached.
        if (refreshing && isResumed()) {
            adapter.showLoading();
        }

        // The cast holds because the factory in onCreateLoader builds an ExpandableEntryAdapter.
        adapter.setDataSource((ExpandableEntryAdapter) ((EntryListLoader) loader).getAdapter());

        // The expand mode is applied only on a refreshing load. Clearing the flag makes later
        // loads keep the user's expanded groups.
        if (refreshing) {
            refreshing = false;
            // The setting is read at each refreshing load, so a change takes effect on the next
            // refresh; any mode other than ExpandAll collapses every group.
            DiaryConstants.ExpandMode groupMode = AppSettings.getEntryGrouping(getActivity());
            if (groupMode == DiaryConstants.ExpandMode.ExpandAll) {
                reloadEntries();
            } else {
                showList();
            }
        }

        // Listeners are told only after the data source and group state are in place.
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    @Override
    public void reload(boolean reloadPage) {
        super.reload(reloadPage);

        // Marks refreshing only when the list has no groups, so the expand mode is applied again
        // only after an empty list.
        if (adapter.getGroupCount() == 0) {
            refreshing = true;
        }
    }

    @Override
    protected void initAdapter() {
        // Built before the list adapter is set, because both branches below wrap or attach this
        // same instance.
        adapter = new EntryListAdapter((BaseActivity) getActivity(), selectedIds);

        // The wrapper adapter is used under the same check as getLayoutId, so the layout and the
        // adapter always match.
        if (ViewUtils.hasAttachInfoField()) {
            setupListView().setAdapter(new com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter(adapter));
        } else {
            setupListView().setAdapter(adapter);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Restores from the listState field, not from savedInstanceState, so the state lasts only
        // as long as this fragment instance.
        super.onActivityCreated(savedInstanceState);

        ViewUtils.restoreExpandedState(listState, setupListView());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new EntryListLoader(getActivity(), new EntryListLoader.AdapterFactory() {
            @Override
            public EntryIndexer create(Activity activity, EntryCursor entryCursor) {
                // Each load gets a fresh adapter over its own cursor.
                return new ExpandableEntryAdapter(activity, entryCursor);
            }
        });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns true no matter what the superclass returned, so the long click is always
        // consumed here.
        super.onItemLongClick(parent, view, position, id);

        getFolderIdFromView(view);

        return true;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The next load counts as refreshing, so the expand mode is applied again.
        refreshing = true;
        // With no data source, the list no longer reads from the reset loader's cursor.
        adapter.setDataSource(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes into the listState field rather than outState.
        ViewUtils.saveExpandedState(listState, setupListView());
    }

    @Override
    protected int getLayoutId() {
        // The floating layout is used only when ViewUtils reports the attach-info field, the same
        // test initAdapter uses to choose the wrapper.
        if (ViewUtils.hasAttachInfoField()) {
            return R.layout.fragment_entry_expandable_list_floating;
        } else {
            return R.layout.fragment_entry_expandable_list;
        }
    }

    /**
     * Collapses every current group; onLoadFinished calls it when the grouping mode is not
     * ExpandAll.
     */
    public void showList() {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            setupListView().collapseGroup(i);
        }
    }
}
