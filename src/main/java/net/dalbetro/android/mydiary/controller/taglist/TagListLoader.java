/*
 * Loads the tag summary cursor on a background thread, wraps it in a SortedTagList and sorts it
 * there, so ManageTagsActivity does no sorting on the main thread. The raw cursor is returned to
 * the loader framework, while getTagList hands out the sorted wrapper.
 */
package net.dalbetro.android.mydiary.controller.taglist;

import android.app.Activity;
import android.database.Cursor;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.model.TagCursor;
import net.dalbetro.android.util.CursorLoaderBase;

public class TagListLoader extends CursorLoaderBase {
	private Activity activity;
	private MyDiaryApp app;
	private SortedTagList tagList;

	public TagListLoader(Activity context) {
		super(context);
		activity = context;
		app = (MyDiaryApp) context.getApplication();
	}

	public SortedTagList getTagList() {
		return tagList;
	}

	@Override
	public Cursor loadInBackground() {
		TagCursor cursor = app.getDataStoreFor(activity).getTagSummary();
		SortedTagList sortedTags = new SortedTagList(cursor);
		sortedTags.sort();
		// Assigned only after sort(), so getTagList never returns a list whose positions are still
		// empty.
		tagList = sortedTags;

		return cursor;
	}
}
