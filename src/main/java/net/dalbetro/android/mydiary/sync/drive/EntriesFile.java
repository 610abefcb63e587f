/*
 * Represents the Drive file holding the diary entries of one folder id, which is part of the file
 * name. Entries are kept as JSON text in content and turned into a map keyed by id, with folders
 * and tags resolved through maps the caller passes in.
 */
package net.dalbetro.android.mydiary.sync.drive;

import android.content.Context;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import android.text.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.dalbetro.android.mydiary.json.JsonConverter;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.model.Tag;
import net.dalbetro.android.mydiary.prefs.EntryMapper;
import net.dalbetro.android.mydiary.prefs.YearQuarter;

public class EntriesFile extends ItemListFile<Entry>
{
	private YearQuarter folderId;

	public EntriesFile(Context context, Drive service, File file)
	{
		super(context, service, file);

		this.folderId = parseFolderId(file.getName());
	}

	public Map<Long, Entry> parseEntries(Map<Long, Folder> folderMap, Map<Long, Tag> tagMap)
	{
		if (!TextUtils.isEmpty(content))
		{
			return EntryMapper.indexById(JsonConverter.parseEntries(content, folderMap, tagMap));
		}
		else
		{
			return new HashMap<Long, Entry>();
		}
	}

	/**
	 * Counts are taken from the same collection before it is serialized, so the metadata written
	 * on upload matches the content.
	 */
	public void storeEntries(Collection<Entry> entries)
	{
		updateCounts(entries);

		content = JsonConverter.entriesToString(entries, false);
	}

	public YearQuarter getFolderId()
	{
		return folderId;
	}

	@Override
	protected String getFileName()
	{
		return fileNameFor(folderId);
	}

	public EntriesFile(Context context, Drive service, YearQuarter yearQuarter)
	{
		super(context, service, null);

		this.folderId = yearQuarter;
	}

	public static final String fileNameFor(YearQuarter folderId)
	{
		return String.format("entries#%s.json", folderId.toString());
	}

	public static boolean isEntriesFile(File file)
	{
		// Any name starting with "entries" qualifies, including names that parseFolderId turns
		// into a null id.
		return file.getName().startsWith("entries");
	}

	// File names have the form entries#<id>.json
	public static YearQuarter parseFolderId(String fileName)
	{
		// The pattern splits on both '#' and '.', so a well-formed name yields three parts; a name
		// with an extra dot or hash, or with no id, gives another count and a null id.
		String[] parts = fileName.split(String.format("[%s.]", "#"));
		return parts.length == 3 ? new YearQuarter(parts[1]) : null;
	}
}
