/*
 * Supplies one list row per backup from a BackupList, showing the file name and the long-format
 * creation date. Rows are recycled, and each row caches its child views in a ViewHolder stored as
 * the row's tag. The "more" icon's own tag holds the file name, which
 * ManageBackupsActivity.onSdCardMoreClick casts back to a String. setBackups refreshes the list
 * only when a different BackupList instance is passed.
 */
package net.dalbetro.android.mydiary.controller.backup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.dalbetro.android.mydiary.DiaryConstants.DateStyle;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.backup.BackupFileInfo;
import net.dalbetro.android.mydiary.prefs.DateFormatter;

public class BackupListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private BackupList backups;

    public BackupListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        if (backups != null) {
            return backups.size();
        }
        return 0;
    }

    @Override
    public BackupFileInfo getItem(int position) {
        if (backups != null) {
            return backups.getBackup(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with a backup if the list is
        // re-sorted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.backup_on_sd_card_item, parent, false);
        }
        // getItem returns null only when no list is set, but getCount is then 0, so no row is
        // requested.
        BackupFileInfo backup = getItem(position);
        ViewHolder holder = getViewHolder(convertView);
        holder.fileNameView.setText(backup.getName());
        holder.dateCreatedView.setText(DateFormatter.formatDate(DateStyle.Long, backup.getCalendar()));
        // The "more" button carries the file name for the popup menu handler
        holder.moreView.setTag(backup.getName());
        return convertView;
    }

    private ViewHolder getViewHolder(View view) {
        // The holder lives on the row view's tag, while the file name lives on the separate
        // moreView's tag, so the two never overwrite each other.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.fileNameView = view.findViewById(R.id.tvFileName);
            holder.dateCreatedView = view.findViewById(R.id.tvDateCreated);
            holder.moreView = view.findViewById(R.id.ivMore);
            view.setTag(holder);
        }
        return holder;
    }

    public void setBackups(BackupList backups) {
        // This is an identity check, so passing the same BackupList again after sorting or
        // changing it does not refresh the view.
        if (this.backups != backups) {
            this.backups = backups;
            notifyDataSetChanged();
        }
    }

    private class ViewHolder {
        TextView fileNameView;
        TextView dateCreatedView;
        ImageView moreView;
    }
}
