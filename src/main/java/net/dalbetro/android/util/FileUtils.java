/*
 * Creates named directories under the app's private files, and copies a bounded prefix of one file
 * into another.
 */
package net.dalbetro.android.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

    /**
     * A directory of the given name in the app's private files, created when missing.
     */
    public static File getDirectory(Context context, String name) throws IOException {
        File dir = new File(context.getFilesDir(), name);
        // An existing directory is returned as it is; a plain file of that name makes mkdirs fail
        // and throws.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
        return dir;
    }

    public static String getDirectoryPath(Context context, String name) throws IOException {
        return getDirectory(context, name).getAbsolutePath();
    }

    /**
     * Copies the first limit bytes of source (all of it when shorter) to target. Returns true when
     * anything was copied.
     */
    public static boolean copyLimited(File source, File target, long limit) throws IOException {
        long copied = 0;
        // The target is created or truncated before reading, so a limit of 0 or an empty source
        // still leaves an empty target and returns false.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            // Each read is capped at the bytes still allowed: with limit 10000 the first read
            // takes up to 8192 and the next up to 1808. The min also keeps the int cast in range.
            while (copied < limit && (read = in.read(buffer, 0, (int) Math.min(buffer.length, limit - copied))) != -1) {
                out.write(buffer, 0, read);
                copied += read;
            }
        }
        return copied > 0;
    }
}
