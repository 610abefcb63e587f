/*
 * Gives each export format its folder under the external storage root, creating the folder when it
 * is missing. Every call checks again and may create the folder, so the folder can be deleted
 * between exports. Callers get an IOException when the storage root is null or the folder still
 * does not exist after trying to create it.
 */
package net.dalbetro.android.mydiary.export;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class ExportDirectories {
    /**
     * Success is judged by checking that the folder exists after mkdirs, not by mkdirs' return
     * value.
     */
    private static File getOrCreateDirectory(String relativePath) throws IOException {
        File root = Environment.getExternalStorageDirectory();
        if (root == null) {
            throw new IOException("External storage directory is null.");
        }
        File result = new File(root, relativePath);
        if (!result.exists()) {
            result.mkdirs();
            if (!result.exists()) {
                throw new IOException("Cannot get export directory.");
            }
        }
        return result;
    }

    public static File getHtmlDirectory() throws IOException {
        return getOrCreateDirectory(ExportConstants.htmlDirectory);
    }

    /**
     * The Path variants return the absolute path string that DiaryExporter joins with a file name.
     */
    public static String getHtmlDirectoryPath() throws IOException {
        return getHtmlDirectory().getAbsolutePath();
    }

    public static File getPdfDirectory() throws IOException {
        return getOrCreateDirectory(ExportConstants.pdfDirectory);
    }

    public static String getPdfDirectoryPath() throws IOException {
        return getPdfDirectory().getAbsolutePath();
    }

    public static File getTxtDirectory() throws IOException {
        return getOrCreateDirectory(ExportConstants.txtDirectory);
    }

    public static String getTxtDirectoryPath() throws IOException {
        return getTxtDirectory().getAbsolutePath();
    }
}
