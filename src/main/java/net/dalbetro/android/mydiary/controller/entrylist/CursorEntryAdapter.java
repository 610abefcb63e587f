/*
 * Bridges a FilteredEntryAdapter to the BaseAdapter API of a list view. Counts and items come from
 * the current entry adapter, while rows are built by an EntryListViewFactory that also gets the
 * selected ids and the adapter's month flags. showLoading hides every row until the next
 * setEntryAdapter call clears the flag.
 */
package net.dalbetro.android.mydiary.controller.entrylist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashSet;

import net.dalbetro.android.mydiary.controller.BaseActivity;
import net.dalbetro.android.mydiary.model.EntryCursor;

public class CursorEntryAdapter extends BaseAdapter {
    private FilteredEntryAdapter entryAdapter;
    private EntryListViewFactory headerAdapter;
    /**
     * While true, getCount reports zero so the list shows no rows. showLoading sets it and
     * setEntryAdapter clears it.
     */
    private boolean loading = false;

    public CursorEntryAdapter(BaseActivity activity, HashSet<Long> selectedItems) {
        headerAdapter = new EntryListViewFactory(activity, selectedItems);
    }

    /**
     * Resets the old adapter before replacing it. Any call clears loading and notifies the list,
     * also when the current adapter is passed again.
     */
    public void setEntryAdapter(FilteredEntryAdapter entryAdapter) {
        loading = false;
        if (this.entryAdapter != entryAdapter) {
            if (this.entryAdapter != null) {
                this.entryAdapter.reset();
            }
            if (entryAdapter != null) {
                headerAdapter.setBoldMonths(entryAdapter.getMonthFlags());
            }
            this.entryAdapter = entryAdapter;
        }
        notifyDataSetChanged();
    }

    public int getCount() {
        return ((entryAdapter != null) && !loading) ? entryAdapter.getSize() : 0;
    }

    public EntryCursor getItem(int position) {
        return (entryAdapter != null) ? entryAdapter.getEntry(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The last argument marks the final row: with a count of 5, only position 4 passes true.
        return headerAdapter.getEntryView(convertView, parent, getItem(position), (position == getCount() - 1));
    }

    public void showLoading() {
        loading = true;
        notifyDataSetChanged();
    }
}
