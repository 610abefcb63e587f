package net.dalbetro.android.mydiary.sync.drive;

import android.content.Context;

/**
 * File is null for a file not yet on Drive.
 */
public class SyncFile
{
	protected Context context;
	protected b.a.b.b.a.a_2 service;
	protected b.a.b.b.a.c.a_2 file;

	public SyncFile(Context context, b.a.b.b.a.a_2 service, b.a.b.b.a.c.a_2 file)
	{
		this.context = context;
		this.service = service;
		this.file = file;
	}

	public b.a.b.b.a.c.a_2 getFile()
	{
		return file;
	}
}
