/*
 * Builds a snapshot of the app's Drive files from one listing: the newest app info file, folder
 * and tag files, entries files grouped by the folder id in their names, leftovers, and the latest
 * modification time. load clears earlier results first, so each call replaces the whole snapshot.
 * The getters hand out the internal collections themselves.
 */
package net.dalbetro.android.mydiary.sync.drive;

import android.content.Context;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dalbetro.android.mydiary.prefs.YearQuarter;

public class DriveSyncState
{
	private Context context;
	private Drive service;
	private AppInfo appInfo;
	private List<FoldersFile> folders;
	private List<TagsFile> tags;
	private Map<YearQuarter, List<EntriesFile>> entriesByFolder;
	private List<File> otherFiles;
	/**
	 * Highest modified time in milliseconds among listed files other than app info files; 0 before
	 * any load.
	 */
	private long lastModified;

	public DriveSyncState(Context context, Drive service)
	{
		folders = new ArrayList<>();
		tags = new ArrayList<>();
		entriesByFolder = new HashMap<>();
		otherFiles = new ArrayList<>();

		this.context = context;
		this.service = service;
	}

	private List<EntriesFile> getEntriesList(File file)
	{
		// A name that parseFolderId cannot split into three parts gives a null key, which HashMap
		// accepts, so all such files share one group.
		YearQuarter folderId = EntriesFile.parseFolderId(file.getName());
		List<EntriesFile> entriesFileList = entriesByFolder.get(folderId);
		if (entriesFileList == null)
		{
			entriesFileList = new ArrayList<>();
			entriesByFolder.put(folderId, entriesFileList);
		}

		return entriesFileList;
	}

	private void reset()
	{
		appInfo = null;
		folders.clear();
		tags.clear();
		entriesByFolder.clear();
		otherFiles.clear();
		lastModified = 0;
	}

	public Set<YearQuarter> getFolderIds()
	{
		return entriesByFolder.keySet();
	}

	public List<FoldersFile> getFolders()
	{
		return folders;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public List<File> getOtherFiles()
	{
		return otherFiles;
	}

	public List<TagsFile> getTags()
	{
		return tags;
	}

	/**
	 * Files matching no category are dropped, except test.txt, which goes to the other files, yet
	 * all of them still raise lastModified; app info files leave through continue and do not.
	 */
	private void processFiles(Collection<File> files)
	{
		for (File file : files)
		{
			if (AppInfo.isAppInfoFile(file))
			{
				// Only the newest app info file is kept, older ones go to the other files
				if (appInfo == null || appInfo.getFile().getModifiedTime().getValue() < file.getModifiedTime().getValue())
				{
					if (appInfo != null)
					{
						otherFiles.add(appInfo.getFile());
					}
					appInfo = new AppInfo(context, service, file);
				}
				else
				{
					otherFiles.add(file);
				}
				continue;
			}
			else if (EntriesFile.isEntriesFile(file))
			{
				getEntriesList(file).add(new EntriesFile(context, service, file));
			}
			else if (FoldersFile.isFoldersFile(file))
			{
				folders.add(new FoldersFile(context, service, file));
			}
			else if (TagsFile.isTagsFile(file))
			{
				tags.add(new TagsFile(context, service, file));
			}
			else if (file.getName().equals("test.txt"))
			{
				otherFiles.add(file);
			}

			lastModified = Math.max(lastModified, file.getModifiedTime().getValue());
		}
	}

	/**
	 * If listing with the token fails as a bad request or server error, it is repeated once with
	 * an empty token. Any other IOException, or a failure of that second listing, propagates and
	 * leaves the state empty.
	 */
	public void load(String token) throws IOException
	{
		reset();

		Collection<File> files = null;
		try
		{
			files = DriveUtils.listFiles(context, service, token, 3);
		}
		catch (IOException e)
		{
			if (DriveUtils.isBadRequest(e) || DriveUtils.isServerError(e))
			{
				files = DriveUtils.listFiles(context, service, "", 2);
			}
			else
			{
				throw e;
			}
		}

		if (files != null)
		{
			processFiles(files);
		}
	}

	public AppInfo getAppInfo()
	{
		return appInfo;
	}

	/**
	 * A folder id with no files gets a new empty list that is not stored, so adding to it does not
	 * change this state.
	 */
	public List<EntriesFile> getEntries(YearQuarter folderId)
	{
		List<EntriesFile> files = entriesByFolder.get(folderId);
		return files == null ? new ArrayList<EntriesFile>() : files;
	}
}
