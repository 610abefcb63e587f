/*
 * Feeds an expandable list with entry groups from an ExpandableEntryAdapter and draws groups and
 * rows through EntryListViewFactory. setDataSource swaps the source in. showLoading hides every
 * group until the next setDataSource call. With a null source the list has no groups and no
 * children.
 */
package net.dalbetro.android.mydiary.controller.entrylist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.HashSet;

import net.dalbetro.android.mydiary.controller.BaseActivity;
import net.dalbetro.android.mydiary.model.EntryCursor;

public class EntryListAdapter extends BaseExpandableListAdapter {
    private ExpandableEntryAdapter dataSource;
    private boolean loading = false;
    private EntryListViewFactory viewBinder;

    public EntryListAdapter(BaseActivity activity, HashSet<Long> selectedIds) {
        viewBinder = new EntryListViewFactory(activity, selectedIds);
    }

    /**
     * Any call ends the loading state and notifies the list. Replacing the source releases the old
     * one.
     */
    public void setDataSource(ExpandableEntryAdapter dataSource) {
        loading = false;

        if (this.dataSource != dataSource) {
            if (this.dataSource != null) {
                this.dataSource.reset();
            }

            if (dataSource != null) {
                // The factory bolds the months flagged by the new source.
                viewBinder.setBoldMonths(dataSource.getMonthFlags());
            }

            this.dataSource = dataSource;
        }
        notifyDataSetChanged();
    }

    public void showLoading() {
        loading = true;
        notifyDataSetChanged();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return viewBinder.getEntryView(convertView, parent, getChild(groupPosition, childPosition), isLastChild);
    }

    @Override
    public EntryCursor getChild(int groupPosition, int childPosition) {
        // With no source this returns null, and getChildView passes that straight to the factory.
        return dataSource != null ? dataSource.getEntry(groupPosition, childPosition) : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return dataSource != null ? dataSource.getChildCount(groupPosition) : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return dataSource != null ? dataSource.getGroupName(groupPosition) : null;
    }

    @Override
    public int getGroupCount() {
        // Reporting no groups while loading stops the list from asking for group or child views
        // from a source that is about to be replaced.
        return (dataSource != null && !loading) ? dataSource.getGroupCount() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reads dataSource without a null check. This is reached only after getGroupCount has
        // reported groups, which requires a source.
        return viewBinder.getGroupView(groupPosition, convertView, parent, isExpanded,
            dataSource.getGroupName(groupPosition), dataSource.getChildCount(groupPosition));
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
