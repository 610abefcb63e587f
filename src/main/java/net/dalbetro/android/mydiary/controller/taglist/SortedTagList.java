/*
 * Presents a TagCursor in the order set by the tag sort setting, without copying rows. sort()
 * walks the cursor once and puts each row's sort key with its position into a ValueMap. It then
 * copies the positions into positions in the order that map's values() returns them. getItem maps
 * a list index to a cursor position and moves the one shared cursor there, so sort must run before
 * getItem.
 */
package net.dalbetro.android.mydiary.controller.taglist;

import java.util.ArrayList;
import java.util.List;

import net.dalbetro.android.mydiary.controller.base.CursorResultHandler;
import net.dalbetro.android.mydiary.model.TagCursor;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.util.CompareUtils;

public class SortedTagList extends CursorResultHandler<TagCursor> {
	private List<Integer> positions;
	private TagCursor cursor;

	public SortedTagList(TagCursor cursor) {
		// Sized to the row count, since sort adds one position per row.
		positions = new ArrayList<Integer>(cursor.getCount());
		this.cursor = cursor;
	}

	private static class TagSortKey {
		private long id;
		private String name;

		public TagSortKey(TagCursor cursor) {
			id = cursor.getId();
			name = cursor.getName();
		}

		/**
		 * Names are compared ignoring case; ties fall back to CompareUtils.compare on the ids.
		 * This gives tags with equal names distinct keys when their ids differ.
		 */
		public int compareSortKey(TagSortKey other) {
			int value = name.compareToIgnoreCase(other.name);

			if (value == 0) {
				value = CompareUtils.compare(id, other.id);
			}

			return value;
		}
	}

	private static class NameSortKey extends TagSortKey implements Comparable<NameSortKey> {
		public NameSortKey(TagCursor cursor) {
			super(cursor);
		}

		@Override
		public int compareTo(NameSortKey another) {
			return compareSortKey(another);
		}
	}

	private static class EntryCountSortKey extends TagSortKey implements Comparable<EntryCountSortKey> {
		private int entryCount;
		public EntryCountSortKey(TagCursor cursor) {
			super(cursor);
			entryCount = cursor.getEntryCount();
		}

		@Override
		public int compareTo(EntryCountSortKey another) {
			// Negated, so entry counts come in the reverse of CompareUtils.compare order. Equal
			// counts fall back to the name-then-id comparison.
			int value = -CompareUtils.compare(entryCount, another.entryCount);
			if (value == 0) value = compareSortKey(another);

			return value;
		}
	}

	private void addPositions(ValueMap sortedEntries) {
		for (PositionAndId entry : sortedEntries.values()) {
			positions.add(entry.getPosition());
		}
	}

	@Override
	protected void handleResult(Callback callback) {
		throw new AbstractMethodError();
	}

	private int getPosition(int index) {
		return positions.get(index);
	}

	private Object createSortKey() {
		switch (AppSettings.getTagSortBy()) {
			case Name:
				return new NameSortKey(cursor);
			case EntryCount:
				return new EntryCountSortKey(cursor);
			default:
				return null;
		}
	}

	private ValueMap buildSortedMap() {
		ValueMap sortedEntries = new ValueMap();

		if (cursor.moveToFirst()) {
			do {
				// createSortKey reads the row the cursor is on, so it must be called inside this
				// loop. The sort setting is read again for each row.
				sortedEntries.put(createSortKey(), new PositionAndId(cursor.getPosition(), cursor.getId()));
			} while (cursor.moveToNext());
		}

		return sortedEntries;
	}

	public void sort() {
		ValueMap sortedEntries = buildSortedMap();
		addPositions(sortedEntries);
	}

	public int getCount() {
		if (cursor != null) {
			return cursor.getCount();
		}
		else {
			return 0;
		}
	}

	public TagCursor getItem(int index) {
		// Returns the shared cursor moved to the row, so the caller must read its values before
		// the next getItem call.
		cursor.moveToPosition(getPosition(index));
		return cursor;
	}

	public void close() {
		// Closes the wrapped cursor; TagListAdapter calls this when it replaces or clears the
		// list.
		cursor.close();
	}
}
