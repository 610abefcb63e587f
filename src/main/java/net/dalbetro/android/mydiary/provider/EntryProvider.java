/*
 * Accepts new diary entries through insert only; delete, update, query and getType return 0 or
 * null without touching data. insert maps the ContentValues keys id, dateCreated, dateUpdated,
 * folderId, title and content onto a new Entry, saves it through DiaryDatabase, gives its key a
 * fresh local version stamp, closes the database and broadcasts PROVIDER_DATA_CHANGED to this
 * app's own package.
 */
package net.dalbetro.android.mydiary.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;

import net.dalbetro.android.mydiary.database.DiaryDatabase;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.util.IdUtils;

public class EntryProvider extends ContentProvider {

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		DiaryRepository db = new DiaryDatabase(getContext());
		// A missing id skips the existence check, so such values always produce a new entry; an id
		// that is already stored makes the whole call a no-op, with no save and no broadcast.
		Long uid = values.getAsLong("id");

		// Only insert entries whose id is not stored yet.
		if (uid == null || !db.exists(uid)) {

			Long date = values.getAsLong("dateCreated");
			Long dateUpdated = values.getAsLong("dateUpdated");
			Long folderId = values.getAsLong("folderId");
			String title = values.getAsString("title");
			String content = values.getAsString("content");

			Entry e = new Entry();
			if (uid != null) {
				e.setId(uid);
			}

			// dateCreated fills both the entry date and its creation time; when it is absent, only
			// the creation time is set, to now.
			if (date != null) {
				e.setDate(date);
				e.setDateCreated(date);
			} else {
				e.setDateCreated(Calendar.getInstance().getTimeInMillis());
			}

			if (dateUpdated != null) {
				e.setDateUpdated(dateUpdated);
			} else {
				e.setDateUpdated(Calendar.getInstance().getTimeInMillis());
			}
			if (title != null) {
				e.setTitle(title);
			}
			if (content != null) {
				e.setContent(content);
			}
			if (folderId != null) {
				e.setFolder(db.getFolder(folderId));
			}

			db.saveEntry(e);
			// The key is read after saveEntry. The entry's quarter gets a new local version stamp,
			// so the next sync uploads it.
			db.setLocalEntryVersion(e.getKey(), IdUtils.generateUniqueId());
			db.close();
			getContext().sendBroadcast(new Intent("net.dalbetro.android.mydiary.PROVIDER_DATA_CHANGED").setPackage(getContext().getPackageName()));
		}
		// The returned URI is null even when an entry was saved.
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
