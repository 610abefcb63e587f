/*
 * Base fragment for a list of diary entries that loads them through loader 0 and keeps the user's
 * multi-selection. Subclasses supply the layout and the adapter. onActivityCreated sets up the
 * list view, creates the adapter and starts or restarts the loader, and a progress view shows
 * until onLoadFinished reveals the list. Counts, ids and date bounds are read back from the
 * EntryListLoader's adapter, with empty or current-time answers while no loader or adapter exists.
 * Long-pressing a selectable row toggles it in selectedIds and, in step, in the folder and starred
 * selection lists; an attached Listener activity hears about refresh and selection changes.
 */
package net.dalbetro.android.mydiary.controller.entrylist;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseFragment;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.util.ArrayUtils;
import net.dalbetro.android.util.SelectionList;
import net.dalbetro.android.util.ViewUtils;

public abstract class EntryListFragment extends BaseFragment
    implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {
    protected Listener listener;
    /**
     * Selected entry ids. selectedFolderIds and selectedStarred receive one add or remove per
     * toggle, so their contents follow this set.
     */
    protected HashSet<Long> selectedIds = new HashSet<>();
    protected SelectionList<Long> selectedFolderIds = new SelectionList<>();
    protected SelectionList<Boolean> selectedStarred = new SelectionList<>();

    protected boolean refreshing = true;

    protected abstract void initAdapter();

    protected abstract int getLayoutId();

    protected ListView getListView() {
        View view = getView();
        return view != null ? (ListView)view.findViewById(android.R.id.list) : null;
    }

    protected TextView getEmptyView() {
        View view = getView();
        return view != null ? (TextView)view.findViewById(R.id.empty) : null;
    }

    public FloatingActionButton getFloatingButton() {
        return getView() != null ? (FloatingActionButton)getView().findViewById(R.id.floatingActionButton) : null;
    }

    protected EntryListLoader getEntryListLoader() {
        // Returns null until a loader with id 0 exists; the cast assumes that loader is an
        // EntryListLoader.
        return (EntryListLoader)getLoaderManager().<Cursor>getLoader(0);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        EntryListLoader entryListLoader = (EntryListLoader)loader;
        // The adapter can be null, but updateEmptyText and showList run either way.
        if (entryListLoader.getAdapter() != null) {
            handleCount(entryListLoader.getAdapter().getSize());
        }
        updateEmptyText();
        showList();
    }

    private void handleCount(int count) {
    }

    private void showList() {
        ListView listView = getListView();
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }

        View view = getView();
        if (view != null) {
            // Only the progress view is hidden here; the ListView handles the empty view's
            // visibility through setEmptyView.
            view.findViewById(R.id.progress).setVisibility(View.GONE);
        }
    }

    /**
     * Restarting drops any previous result and always runs a new load. The flag passed to
     * onRefreshChanged is false here but true in reloadEntries.
     */
    public void reload(boolean refresh) {
        refreshing = refresh;
        showLoading();
        getLoaderManager().restartLoader(0, null, this);

        if (listener != null) {
            listener.onRefreshChanged(false);
        }
    }

    private void reloadEntries() {
        showLoading();

        EntryListLoader entryListLoader = getEntryListLoader();
        // initLoader reuses an existing loader and its last result, so a loader that was reset has
        // to be restarted before it loads again.
        if (entryListLoader != null && entryListLoader.isReset()) {
            getLoaderManager().restartLoader(0, null, this);
        } else {
            getLoaderManager().initLoader(0, null, this);
        }

        if (listener != null) {
            listener.onRefreshChanged(true);
        }
    }

    private void setupListView() {
        getListView().setEmptyView(getEmptyView());
        getListView().setOnItemLongClickListener(this);

        try {
            // The negative divider height, equal to the group border height, makes neighbouring
            // rows overlap by that many pixels. Any failure, such as a missing resource or a null
            // activity, keeps the default divider.
            int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.entry_list_group_border_height);
            getListView().setDividerHeight(- padding);
        } catch (Exception e) {
            // ignore
        }
    }

    private void updateEmptyText() {
        Activity activity = getActivity();
        // The message depends on whether a search query is active, so an empty search result reads
        // differently from an empty diary.
        if (AppSettings.hasSearchQuery(activity)) {
            getEmptyView().setText(getString(R.string.no_entries_found));
        } else {
            getEmptyView().setText(getString(R.string.no_entries));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Retaining the instance keeps the selection sets across configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // setupListView needs the view from onCreateView, which exists by this callback.
        // reloadEntries then shows the progress view until onLoadFinished.
        setupListView();
        initAdapter();
        reloadEntries();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity that does not implement Listener gets no callbacks, since every call checks
        // listener for null.
        if (activity instanceof Listener) {
            listener = (Listener)activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return ViewUtils.inflateSafely(inflater, getLayoutId(), container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (isSelectable(view)) {
            toggleSelection(view);
            if (listener != null) {
                listener.onSelectionChanged(selectedIds.size());
            }
        }
        // Returning true consumes the long press even for rows that cannot be selected, so it is
        // not handled further.
        return true;
    }

    /**
     * Clears all three selection structures together and redraws the rows so their selected look
     * goes away.
     */
    public void clearSelection() {
        selectedIds.clear();
        selectedFolderIds.clear();
        selectedStarred.clear();

        ListView listView = getListView();

        if (listView != null) {
            listView.invalidateViews();
        }
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    public int getSelectedFolderCount() {
        return selectedFolderIds.getKeyCount();
    }

    public long[] getSelectedFolderIds() {
        return ArrayUtils.toLongArray(selectedFolderIds.getKeys());
    }

    public long[] getSelectedIds() {
        return collectSelectedIds(false);
    }

    /**
     * Both starred counts come from the flags recorded when rows were toggled, not from fresh
     * data.
     */
    public int getUnstarredCount() {
        return selectedStarred.getCount(false);
    }

    public int getStarredCount() {
        return selectedStarred.getCount(true);
    }

    public boolean isLoading() {
        // Loading means the progress view exists and is visible, as showLoading sets it and
        // showList clears it.
        return getView() != null && getView().findViewById(R.id.progress) != null
            && getView().findViewById(R.id.progress).getVisibility() == View.VISIBLE;
    }

    public void scrollToTop() {
        getListView().setSelection(0);
    }

    public void showLoading() {
        if (getListView() != null) {
            getListView().setVisibility(View.GONE);
        }

        View view = getView();
        if (view != null) {
            view.findViewById(R.id.empty).setVisibility(View.GONE);
            view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rows carry their data in tags: the folder id on llFolder, the entry id on flSelector and the
     * starred flag on ivStar. A row lacking any of these views or tags fails at the unboxing cast.
     */
    private long getFolderIdFromView(View view) {
        return (Long)view.findViewById(R.id.llFolder).getTag();
    }

    private boolean isSelectable(View view) {
        // Only rows that contain the flSelector view can be selected.
        return (view.findViewById(R.id.flSelector) != null);
    }

    public long getSelectorId(View view) {
        return (Long)view.findViewById(R.id.flSelector).getTag();
    }

    private boolean isStarredView(View view) {
        return (Boolean)view.findViewById(R.id.ivStar).getTag();
    }

    public void toggleSelection(View view) {
        long entryId = getSelectorId(view);
        long folderId = getFolderIdFromView(view);
        boolean isStarred = isStarredView(view);

        // Selecting adds the row's id, folder and starred flag; deselecting removes those same
        // three values, so the folder and starred lists stay in step with selectedIds.
        if (!selectedIds.contains(entryId)) {
            selectedIds.add(entryId);
            selectedFolderIds.add(folderId);
            selectedStarred.add(isStarred);
        } else {
            selectedIds.remove(entryId);
            selectedFolderIds.remove(folderId);
            selectedStarred.remove(isStarred);
        }

        // Redraws every visible row so its selected state matches the sets.
        getListView().invalidateViews();
        if (listener != null) {
            listener.onSelectionChanged(selectedIds.size());
        }
    }

    public int getEntryCount() {
        EntryListLoader entryListLoader = getEntryListLoader();
        return (entryListLoader != null && entryListLoader.getAdapter() != null) ? entryListLoader.getAdapter().getSize() : 0;
    }

    public long[] getEntryIds() {
        EntryListLoader entryListLoader = getEntryListLoader();
        return (entryListLoader != null && entryListLoader.getAdapter() != null) ? entryListLoader.getAdapter().getEntryIds() : new long[] { };
    }

    public Calendar getLatestDate() {
        Calendar latestDate = Calendar.getInstance();
        EntryListLoader entryListLoader = getEntryListLoader();
        if (entryListLoader != null && entryListLoader.getAdapter() != null) {
            // getLatestTime itself falls back to now when nothing was indexed, so both paths give
            // a usable date.
            latestDate.setTimeInMillis(entryListLoader.getAdapter().getLatestTime());
        }
        return latestDate;
    }

    public Calendar getEarliestDate() {
        Calendar earliestDate = Calendar.getInstance();
        EntryListLoader entryListLoader = getEntryListLoader();
        if (entryListLoader != null && entryListLoader.getAdapter() != null) {
            earliestDate.setTimeInMillis(entryListLoader.getAdapter().getEarliestTime());
        }
        return earliestDate;
    }

    public long[] getIdsBetween(Calendar date1, Calendar date2) {
        EntryListLoader entryListLoader = getEntryListLoader();
        // Both dates become inclusive bounds in milliseconds; with no loader or adapter the result
        // is empty.
        return (entryListLoader != null && entryListLoader.getAdapter() != null)
            ? entryListLoader.getAdapter().getIdsInRange(date1.getTimeInMillis(), date2.getTimeInMillis()) : new long[] { };
    }

    public long[] collectSelectedIds(boolean inSectionOnly) {
        // With inSectionOnly, only selected ids still present in the loaded list are returned, in
        // list order. Otherwise every selected id is returned in the set's iteration order.
        if (inSectionOnly) {
            long[] allIds = getEntryIds();
            ArrayList<Long> selectedIds = new ArrayList<>(this.selectedIds.size());
            for (long id : allIds) {
                if (this.selectedIds.contains(id)) {
                    selectedIds.add(id);
                }
            }
            return ArrayUtils.toLongArray(selectedIds);
        } else {
            return ArrayUtils.toLongArray(selectedIds);
        }
    }

    /**
     * Callbacks to the hosting activity, registered in onAttach and dropped in onDetach.
     */
    public interface Listener {
        void onRefreshChanged(boolean refreshing);
        void onSelectionChanged(int selectionCount);
        void onDataChanged();
    }
}
