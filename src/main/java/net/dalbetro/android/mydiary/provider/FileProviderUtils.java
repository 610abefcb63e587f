/*
 * Builds an ACTION_SEND intent that shares one file with the given MIME type and uses the file
 * name as title and subject. On Android N and later it uses a FileProvider content URI and grants
 * read access to it; if that lookup throws, or on older versions, it falls back to a plain file
 * URI without the grant flag.
 */
package net.dalbetro.android.mydiary.provider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

import net.dalbetro.android.util.Logger;

public class FileProviderUtils {
	public static Intent createSendFileIntent(Context context, File file,
			String mimeType) {
		Uri uri;
		Intent intent = new Intent(Intent.ACTION_SEND);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				uri = FileProvider.getUriForFile(context,
						"net.dalbetro.android.mydiary.fileprovider", file);

				// add flag if we construct a content uri
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} catch (Exception ex) {
				Logger.error("FileProviderUtils.getIntentForSendFile > FileProvider.getUriForFile: " + ex.getMessage());
				uri = Uri.fromFile(file);
			}
		} else {
			uri = Uri.fromFile(file);
		}

		intent.setType(mimeType);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_TITLE, file.getName());
		intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());

		return intent;
	}
}
