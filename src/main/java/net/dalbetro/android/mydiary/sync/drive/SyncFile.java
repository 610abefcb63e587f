/*
 * Base for Drive sync files, holding the context, Drive service and Drive file; the file is null
 * for instances built without one.
 */
package net.dalbetro.android.mydiary.sync.drive;

import android.content.Context;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

public class SyncFile
{
	protected Context context;
	protected Drive service;
	protected File file;

	public SyncFile(Context context, Drive service, File file)
	{
		this.context = context;
		this.service = service;
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}
}
