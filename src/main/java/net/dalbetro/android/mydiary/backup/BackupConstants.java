/*
 * Shared naming constants for backup archives: the file extension, the name separator and prefix,
 * the folder below external storage, and the app id that backup headers must carry.
 */
package net.dalbetro.android.mydiary.backup;

import java.io.File;

public class BackupConstants {
    public static String backupExtension = "bkp";
    public static String separator = "_";
    public static String backupPrefix = "MyDiaryBackup";
    public static String backupPath = "DalbeTro" + File.separator + "MyDiary" + File.separator + "Backups";
    public static String appId = "dalbetro.mydiary";
}
