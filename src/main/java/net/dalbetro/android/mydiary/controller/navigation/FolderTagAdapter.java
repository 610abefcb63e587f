/*
 * Adds a trailing "manage" row under the Folders and Tags groups of the drawer list, and gives
 * every other group no children. getChildrenCount reserves one extra slot for that row.
 * getChildView draws it with the manage text in place of the normal row and sends its clicks to
 * the adapter's item listener.
 */
package net.dalbetro.android.mydiary.controller.navigation;

import android.view.View;
import android.view.ViewGroup;

import net.dalbetro.android.mydiary.DiaryConstants.DrawerItem;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.BaseActivity;
import net.dalbetro.android.mydiary.database.DiaryRepository;

public class FolderTagAdapter extends NavigationDrawerAdapter {

    public FolderTagAdapter(BaseActivity activity, DiaryRepository dataStore) {
        super(activity, dataStore);
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The extra row counted in getChildrenCount is always the last one, so isLastChild marks
        // it. For example, three folders give four children, and child 3 is the manage row.
        if (isLastChild) {
            convertView = createChildView(convertView, parent);
            ChildViewHolder holder = getChildViewHolder(convertView);
            holder.container.setVisibility(View.GONE);
            holder.manageText.setVisibility(View.VISIBLE);
            if (DrawerItem.getVisibleItemAt(activity, groupPosition) == DrawerItem.Folders) {
                holder.manageText.setText(activity.getString(R.string.manage_categories));
            } else {
                holder.manageText.setText(activity.getString(R.string.manage_tags));
            }
            holder.manageText.setClickable(true);
            // A fresh click listener is set on each bind. It reports the manage row's own
            // position, through the same onChildClick as ordinary rows.
            holder.manageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onChildClick(v, groupPosition, childPosition, getChildId(groupPosition, childPosition));
                    }
                }
            });
            return convertView;
        } else {
            // Ordinary rows go to the base class with isLastChild forced to false.
            return super.getChildView(groupPosition, childPosition, false, convertView, parent);
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Folders and Tags each get the base count plus one for the manage row. Any other group
        // returns 0, so it cannot be expanded.
        if (DrawerItem.getVisibleItemAt(activity, groupPosition) == DrawerItem.Folders) {
            return super.getChildrenCount(groupPosition) + 1;
        } else if (DrawerItem.getVisibleItemAt(activity, groupPosition) == DrawerItem.Tags) {
            return super.getChildrenCount(groupPosition) + 1;
        }
        return 0;
    }
}
