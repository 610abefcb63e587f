/*
 * Represents tags.json on Drive, storing tags as JSON in the inherited content and returning them
 * as a map keyed by id. Instances built without a Drive file upload under the same name.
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
import net.dalbetro.android.mydiary.model.Tag;
import net.dalbetro.android.mydiary.prefs.EntryMapper;

public class TagsFile extends ItemListFile<Tag>
{
	public TagsFile(Context context, Drive service, File file)
	{
		super(context, service, file);
	}

	public static boolean isTagsFile(File file)
	{
		return file.getName().equals("tags.json");
	}

	public void storeTags(Collection<Tag> tags)
	{
		updateCounts(tags);
		content = JsonConverter.serializeTags(tags, false);
	}

	/**
	 * Empty content, as before download or storeTags, yields an empty map.
	 */
	public Map<Long, Tag> getTagMap()
	{
		if (!TextUtils.isEmpty(content))
		{
			return EntryMapper.indexById(JsonConverter.parseTags(content));
		}
		else
		{
			return new HashMap<Long, Tag>();
		}
	}

	public TagsFile(Context context, Drive service)
	{
		super(context, service, null);
	}

	public static String getTagsFileName()
	{
		return "tags.json";
	}

	@Override
	protected String getFileName()
	{
		return "tags.json";
	}
}
