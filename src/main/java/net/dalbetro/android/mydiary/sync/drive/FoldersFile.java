/*
 * Represents folders.json on Drive, the list of diary folders, stored as JSON in the inherited
 * content and returned as a map keyed by id. An instance built without a Drive file still uploads
 * under folders.json.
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
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.prefs.EntryMapper;

public class FoldersFile extends ItemListFile<Folder>
{
	public FoldersFile(Context context, Drive service, File file)
	{
		super(context, service, file);
	}

	public static boolean isFoldersFile(File file)
	{
		return file.getName().equals("folders.json");
	}

	public void storeFolders(Collection<Folder> folders)
	{
		updateCounts(folders);
		content = JsonConverter.foldersToString(folders, false);
	}

	/**
	 * Before download or storeFolders, content is empty and an empty map is returned.
	 */
	public Map<Long, Folder> getFolderMap()
	{
		if (!TextUtils.isEmpty(content))
		{
			return EntryMapper.indexById(JsonConverter.parseFolders(content));
		}
		else
		{
			return new HashMap<Long, Folder>();
		}
	}

	public FoldersFile(Context context, Drive service)
	{
		super(context, service, null);
	}

	public static String getFoldersFileName()
	{
		return "folders.json";
	}

	@Override
	protected String getFileName()
	{
		return "folders.json";
	}
}
