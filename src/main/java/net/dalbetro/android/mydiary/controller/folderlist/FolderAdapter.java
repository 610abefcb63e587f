/*
 * Feeds folder rows to a ListView from a FolderCursorWrapper, showing each folder's name and entry
 * count. Each row's edit area and delete icon are tagged with the folder id, which the hosting
 * activity's click handlers read back. The adapter owns the wrapper it holds and closes it when a
 * different one is set.
 */
package net.dalbetro.android.mydiary.controller.folderlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.model.FolderCursor;
import net.dalbetro.android.mydiary.prefs.FolderNames;

public class FolderAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private FolderCursorWrapper folders;

    public FolderAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private class ViewHolder {
        LinearLayout rowLayout;
        TextView nameView;
        TextView entryCountView;
        ImageView deleteView;
    }

    /**
     * The holder is cached in the view's tag, so findViewById runs only the first time a row view
     * is used, not on every recycle.
     */
    private ViewHolder getViewHolder(View view) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        if(viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.rowLayout = (LinearLayout) view.findViewById(R.id.llEdit);
            viewHolder.nameView = (TextView) view.findViewById(R.id.tvName);
            viewHolder.entryCountView = (TextView) view.findViewById(R.id.tvEntryCount);
            viewHolder.deleteView = (ImageView) view.findViewById(R.id.ivDelete);

            view.setTag(viewHolder);
        }

        return viewHolder;
    }

    @Override
    public int getCount() {
        return folders != null ? folders.getCount() : 0;
    }

    /**
     * Returns the list position, not the folder id; folder ids reach click handlers through view
     * tags instead.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if(view == null) {
            view = inflater.inflate(R.layout.manage_folders_item, parent, false);
        }

        // Returns the shared cursor moved to this row, so its fields must be read before getItem
        // is called again.
        FolderCursor folder = getItem(position);
        ViewHolder viewHolder = getViewHolder(view);

        // The long id tag is cast back by the activity's getFolderId when the edit or delete view
        // is clicked.
        viewHolder.rowLayout.setTag(folder.getId());
        viewHolder.nameView.setText(FolderNames.nameOfCategory(folder));
        viewHolder.entryCountView.setText(folder.getEntryCount() + "");
        viewHolder.deleteView.setTag(folder.getId());

        return view;
    }

    @Override
    public FolderCursor getItem(int position) {
        return folders != null ? folders.getItem(position) : null;
    }

    /**
     * Setting the same instance again does nothing, so a wrapper still in use is not closed.
     * Passing null closes the current wrapper and empties the list.
     */
    public void setFolders(FolderCursorWrapper folders) {
        if(this.folders != folders) {
            if(this.folders != null) {
                this.folders.close();
            }
            this.folders = folders;
            notifyDataSetChanged();
        }
    }
}
