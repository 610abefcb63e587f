/*
 * Turns a FolderCursorWrapper into list rows of a name and a radio button, one row per folder plus
 * a final row. setFolders swaps in a new wrapper and closes the old one. setSelectedFolderId
 * changes which row appears checked on the next redraw.
 */
package net.dalbetro.android.mydiary.controller.entryfolder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.folderlist.FolderCursorWrapper;
import net.dalbetro.android.mydiary.model.FolderCursor;
import net.dalbetro.android.mydiary.prefs.FolderNames;

/**
 * Lists folders in FolderCursorWrapper order, plus a trailing "without category" row with id 0. The
 * row whose id equals selectedFolderId is checked.
 */
public class FolderAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private FolderCursorWrapper folders;
    /**
     * Not validated; an id that matches no row leaves every radio button unchecked.
     */
    private long selectedFolderId;

    public FolderAdapter(Context context, long selectedFolderId) {
        this.context = context;
        this.selectedFolderId = selectedFolderId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private FolderViewHolder getHolder(View view) {
        // The view tag caches the holder, so findViewById runs once per recycled view.
        FolderViewHolder holder = (FolderViewHolder) view.getTag();
        if (holder == null) {
            holder = new FolderViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.tvName);
            holder.selectedView = (RadioButton) view.findViewById(R.id.rbSelected);
            view.setTag(holder);
        }
        return holder;
    }


    @Override
    public int getCount() {
        // The extra last row stands for "without category"
        return (folders != null) ? folders.getCount() + 1 : 0;
    }

    @Override
    public long getItemId(int position) {
        // With 4 folders, positions 0 to 3 give folder ids and position 4 gives 0; folders must
        // already be set.
        return (position < folders.getCount()) ? getItem(position).getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.entry_folder_item, parent, false);
        }

        FolderViewHolder holder = getHolder(view);
        if (position < folders.getCount()) {
            FolderCursor item = getItem(position);
            holder.nameView.setText(FolderNames.nameOfCategory(item));
            holder.selectedView.setChecked(selectedFolderId == item.getId());
        } else {
            holder.nameView.setText(context.getString(R.string.without_category));
            holder.selectedView.setChecked(selectedFolderId == 0);
        }

        // Stretch the row to the list width once
        if (!holder.isMinWidthApplied() && parent != null && parent.getWidth() > 0) {
            view.setMinimumWidth(parent.getWidth());
            holder.markMinWidthApplied();
        }

        return view;
    }


    @Override
    public FolderCursor getItem(int position) {
        return (folders != null) ? folders.getItem(position) : null;
    }

    public void setFolders(FolderCursorWrapper folders) {
        // Passing the same wrapper again does nothing, so it is not closed while still in use; a
        // different one closes the old wrapper, replaces it and refreshes the list.
        if (this.folders != folders) {
            if (this.folders != null) {
                this.folders.close();
            }
            this.folders = folders;
            notifyDataSetChanged();
        }
    }

    public void setSelectedFolderId(long selectedFolderId) {
        // Does not call notifyDataSetChanged, so callers must redraw the list themselves.
        this.selectedFolderId = selectedFolderId;
    }


    private class FolderViewHolder {
        TextView nameView;
        RadioButton selectedView;

        boolean isMinWidthApplied() {
            // The flag lives in nameView's tag because the row view's own tag already holds the
            // holder.
            return nameView.getTag() instanceof Boolean && (Boolean) nameView.getTag();
        }

        void markMinWidthApplied() {
            nameView.setTag(true);
        }
    }
}
