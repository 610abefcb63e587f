/*
 * Holds the app-wide version and sync version, stored as JSON in the description of the Drive file
 * app.json, read when built from a Drive file and written back by save. A missing file, a missing
 * description or unreadable JSON falls back to a freshly generated version and sync version 0.
 */
package net.dalbetro.android.mydiary.sync.drive;

import android.content.Context;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;

import net.dalbetro.android.util.IdUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo extends SyncFile
{
	private long version;
	private int syncVersion;

	public AppInfo(Context context, Drive service)
	{
		super(context, service, null);
	}

	/**
	 * Missing keys are filled one by one, so a description holding only syncVersion keeps it and
	 * still gets a newly generated version.
	 */
	private void parseJson(String content)
	{
		try
		{
			JSONObject rootNode = new JSONObject(content);
			version = rootNode.optLong("version", newVersion());
			syncVersion = rootNode.optInt("syncVersion", defaultSyncVersion());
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

	private void resetToDefaults()
	{
		version = newVersion();
		syncVersion = defaultSyncVersion();
	}

	private String toJson()
	{
		JSONObject node = new JSONObject();
		try
		{
			node.put("version", this.version);
			node.put("syncVersion", this.syncVersion);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return node.toString();
	}

	public int getSyncVersion()
	{
		return syncVersion;
	}

	public long getVersion()
	{
		return version;
	}

	/**
	 * With a known file, the description is updated by its id and the returned file replaces the
	 * field; without one, a new file named app.json is created from the same JSON.
	 */
	public void save() throws IOException
	{
		String json = toJson();
		if (file != null)
		{
			file = DriveUtils.updateJsonFile(context, service, file.getId(), file.getName(), json, "", 1);
		}
		else
		{
			DriveUtils.createJsonFile(context, service, getFileName(), json, "", 3);
		}
	}

	public AppInfo(Context context, Drive service, File file)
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

	public void setVersion(long version)
	{
		this.version = version;
	}

	public void setSyncVersion(int syncVersion)
	{
		this.syncVersion = syncVersion;
	}

	public static boolean isAppInfoFile(File file)
	{
		return file.getName().equals(getFileName());
	}

	public static String getFileName()
	{
		return "app.json";
	}

	private int defaultSyncVersion()
	{
		return 0;
	}
}
