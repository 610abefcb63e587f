/*
 * Base for Drive files that carry a list of items. The body text lives in content, and a version
 * plus total and deleted counts live as JSON in the Drive file's description. Subclasses fill
 * content and the counts through updateCounts, and supply the name used by upload.
 */
package net.dalbetro.android.mydiary.sync.drive;

import android.content.Context;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.Collection;

import net.dalbetro.android.mydiary.model.Item;
import net.dalbetro.android.util.IdUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ItemListFile<T extends Item> extends SyncFile
{
	private long version;
	private int totalCount;
	private int deletedCount;
	protected String content;

	public ItemListFile(Context context, Drive service, File file)
	{
		super(context, service, file);

		if (file != null && file.getDescription() != null)
		{
			parseJson(file.getDescription());
		}
		else
		{
			resetToDefaults();
		}
	}

	private void parseJson(String content)
	{
		try
		{
			JSONObject rootNode = new JSONObject(content);
			version = rootNode.optLong("version", newVersion());
			totalCount = rootNode.optInt("all", 0);
			deletedCount = rootNode.optInt("deleted", 0);
		}
		catch (JSONException e)
		{
			resetToDefaults();
			e.printStackTrace();
		}
	}

	private long newVersion()
	{
		return IdUtils.generateUniqueId();
	}

	/**
	 * Counts of -1 mark a file whose description was missing or unreadable; a parsed description
	 * that lacks the counts reads them as 0 instead.
	 */
	private void resetToDefaults()
	{
		version = newVersion();
		totalCount = -1;
		deletedCount = -1;
	}

	private String toJson()
	{
		JSONObject node = new JSONObject();
		try
		{
			node.put("version", this.version);
			node.put("all", this.totalCount);
			// A deleted count of 0 is left out, and parseJson reads the missing key back as 0.
			if (deletedCount > 0)
			{
				node.put("deleted", this.deletedCount);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return node.toString();
	}

	public void download() throws IOException
	{
		this.content = DriveUtils.downloadFile(context, service, file, 3);
	}

	public int getTotalCount()
	{
		return totalCount;
	}

	public int getDeletedCount()
	{
		return deletedCount;
	}

	public long getVersion()
	{
		return version;
	}

	/**
	 * Hands the subclass file name, the metadata JSON and content to createJsonFile; the file
	 * field is not used here.
	 */
	public void upload() throws IOException
	{
		String json = toJson();
		DriveUtils.createJsonFile(context, service, getFileName(), json, content, 3);
	}

	/**
	 * Three items of which one is deleted give totalCount 3 and deletedCount 1.
	 */
	protected void updateCounts(Collection<? extends Item> items)
	{
		int totalCount = items.size();
		int deletedCount = 0;
		for (Item item : items)
		{
			if (item.isDeleted())
			{
				deletedCount++;
			}
		}

		this.totalCount = totalCount;
		this.deletedCount = deletedCount;
	}

	public void setVersion(long version)
	{
		this.version = version;
	}

	protected abstract String getFileName();
}
