/*
 * Wraps another ExpandableListAdapter and forwards every call to it. It also keeps a set of
 * expanded group positions, updated by the expand and collapse callbacks. isExpanded answers from
 * that set only, so it reflects the callbacks this wrapper has seen, not the state of the wrapped
 * adapter.
 */
package net.dalbetro.android.util.view;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;

import java.util.HashSet;
import java.util.Set;

/**
 * Hands every call on to the wrapped adapter and remembers which groups are expanded, so that the
 * pinned header can be drawn in its group's state.
 */
class StickyGroupAdapter implements ExpandableListAdapter {
    private final ExpandableListAdapter adapter;
    /**
     * Positions of groups reported expanded; a Set holds each position at most once.
     */
    private final Set<Integer> expandedGroups = new HashSet<>();

    StickyGroupAdapter(ExpandableListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Lets the pinned header be drawn in its group's state; a group never reported expanded gives
     * false.
     */
    boolean isExpanded(int groupPosition) {
        return expandedGroups.contains(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Adding a position that is already present changes nothing, so repeated expand callbacks
        // are harmless.
        expandedGroups.add(groupPosition);
        adapter.onGroupExpanded(groupPosition);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        // Set.remove takes an Object, so the int is boxed and removed by value; a group not in the
        // set is ignored.
        expandedGroups.remove(groupPosition);
        adapter.onGroupCollapsed(groupPosition);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers go straight to the wrapped adapter, so its data changes reach the list
        // directly.
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getGroupCount() {
        return adapter.getGroupCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return adapter.getChildrenCount(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return adapter.getGroup(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return adapter.getChild(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return adapter.getGroupId(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return adapter.getChildId(groupPosition, childPosition);
    }

    @Override
    public boolean hasStableIds() {
        // Ids, the stable-id flag and combined ids all come from the wrapped adapter, so they
        // match what it would give on its own.
        return adapter.hasStableIds();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // isExpanded here comes from the list's own call, not from the set.
        return adapter.getGroupView(groupPosition, isExpanded, convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return adapter.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return adapter.isChildSelectable(groupPosition, childPosition);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return adapter.getCombinedChildId(groupId, childId);
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return adapter.getCombinedGroupId(groupId);
    }
}
