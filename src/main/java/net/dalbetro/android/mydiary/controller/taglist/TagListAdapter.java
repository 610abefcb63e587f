/*
 * Adapts a SortedTagList to manage_tags_item rows and owns the list it holds, closing the old one
 * whenever a new one is set. Each row's edit area and delete icon carry the tag's id as their view
 * tag, which ManageTagsActivity reads in its click handlers.
 */
package net.dalbetro.android.mydiary.controller.taglist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.model.TagCursor;

public class TagListAdapter extends BaseAdapter {
	private SortedTagList tagList;
	private final LayoutInflater inflater;

	public TagListAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private class TagViewHolder {
		LinearLayout editLayout;
		TextView nameView;
		TextView entryCountView;
		ImageView deleteImage;
	}

	private TagViewHolder getViewHolder(View view) {
		TagViewHolder holder = (TagViewHolder) view.getTag();

		if (holder == null) {
			holder = new TagViewHolder();
			holder.editLayout = (LinearLayout) view.findViewById(R.id.llEdit);
			holder.nameView = (TextView) view.findViewById(R.id.tvName);
			holder.entryCountView = (TextView) view.findViewById(R.id.tvEntryCount);
			holder.deleteImage = (ImageView) view.findViewById(R.id.ivDelete);
		}

		return holder;
	}

	@Override
	public int getCount() {
		if (tagList != null) {
			return tagList.getCount();
		}
		else {
			return 0;
		}
	}

	@Override
	public TagCursor getItem(int position) {
		if (tagList != null) {
			return tagList.getItem(position);
		}
		else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// Returns the list position, not the tag id; the id travels in the view tags set in
		// getView.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.manage_tags_item, parent, false);
		}

		// getItem moves the shared cursor, so all values for this row are read right away, before
		// any other row is requested.
		TagCursor tag = getItem(position);
		TagViewHolder holder = getViewHolder(convertView);

		holder.editLayout.setTag(tag.getId());
		holder.nameView.setText(tag.getName());
		// Converted to a String first, because setText(int) would treat the count as a resource
		// id.
		holder.entryCountView.setText(tag.getEntryCount() + "");
		holder.deleteImage.setTag(tag.getId());

		return convertView;
	}

	public void setTagList(SortedTagList newTagList) {
		// Setting the same list again does nothing, so it is not closed while still in use. A
		// different list closes the old cursor, and null leaves the adapter empty.
		if (tagList != newTagList) {
			if (tagList != null) tagList.close();
			tagList = newTagList;
			notifyDataSetChanged();
		}
	}
}
