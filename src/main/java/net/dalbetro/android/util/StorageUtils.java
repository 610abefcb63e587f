/*
 * Reports whether external storage is mounted, with an optional cached answer, and how many bytes
 * are free on the data partition.
 */
package net.dalbetro.android.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtils {
    /**
     * Null means the state has not been checked yet; otherwise it holds the last result.
     */
    private static Boolean writableCache = null;

    private static long getAvailableBytes(File file) {
        StatFs stat = new StatFs(file.getPath());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // From API 18, the long getters are used so large volumes are measured without int
            // overflow.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } else {
            //noinspection deprecation
            return stat.getAvailableBlocks() * (long) stat.getBlockSize();
        }
    }

    public static boolean isExternalStorageWritable() {
        return isExternalStorageWritable(true);
    }

    public static boolean isExternalStorageWritable(boolean refresh) {
        // With refresh false, the first answer is reused until a call passes true.
        if (refresh || writableCache == null) {
            writableCache = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }

        return writableCache;
    }

    public static long getDataAvailableBytes() {
        return getAvailableBytes(Environment.getDataDirectory());
    }
}
