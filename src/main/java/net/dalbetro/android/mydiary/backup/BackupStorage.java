/*
 * Resolves where backups live. The archive folder lives below the external storage root and is
 * created on demand, while the temp and backup-copy directories are app directories obtained
 * through FileUtils. It also shares an archive through the system chooser.
 */
package net.dalbetro.android.mydiary.backup;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.provider.FileProviderUtils;
import net.dalbetro.android.util.FileUtils;
import net.dalbetro.android.util.IntentUtils;
import net.dalbetro.android.util.ToastUtils;

public class BackupStorage {
    private static String tempDirName = "temp";
    private static String backupDirName = "backup";

    /**
     * Throws IOException when the storage root is null or the folder still does not exist after
     * mkdirs.
     */
    public static File getExternalBackupDirectory() throws IOException {
        File externalStoragePath = Environment.getExternalStorageDirectory();
        if (externalStoragePath == null)
            throw new IOException("External storage directory is null.");

        File result = new File(externalStoragePath, BackupConstants.backupPath);
        if (!result.exists()) {
            // The result of mkdirs is ignored and existence is checked again, so a folder that
            // appeared meanwhile still counts.
            result.mkdirs();
            if (!result.exists()) {
                throw new IOException("Cannot get backups directory.");
            }
        }
        return result;
    }

    public static String getExternalBackupDirectoryPath() throws IOException {
        return getExternalBackupDirectory().getAbsolutePath();
    }

    /**
     * The temp directory receives freshly written or unzipped backup files, and the backup
     * directory holds the BackupDatabase file.
     */
    public static File getTempDirectory(Context context) throws IOException {
        return FileUtils.getDirectory(context, tempDirName);
    }

    public static String getTempDirectoryPath(Context context) throws IOException {
        return FileUtils.getDirectoryPath(context, tempDirName);
    }

    public static String getBackupDirectoryPath(Context context) throws IOException {
        return FileUtils.getDirectoryPath(context, backupDirName);
    }

    public static File getBackupDirectory(Context context) throws IOException {
        return FileUtils.getDirectory(context, backupDirName);
    }

    public static void shareBackup(Context context, String fileName) {
        MyDiaryApp application = MyDiaryApp.getInstance();
        // The file is resolved through the app's shared BackupManager, so it points into the same
        // archive folder.
        File file = application.getBackupManager().getBackupFile(fileName);
        Intent shareIntent = FileProviderUtils.createSendFileIntent(context, file, "application/zip");
        // A toast is shown when no app can take the intent, and a failed chooser launch is
        // ignored.
        if (IntentUtils.isIntentAvailable(context, shareIntent)) {
            try {
                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.send)));
            } catch (ActivityNotFoundException ignored) {
            }
        } else {
            ToastUtils.showLongToast(context, R.string.no_app_for_action);
        }
    }
}
