/*
 * Holds the export enums and the fixed strings DiaryExporter and ExportDirectories combine:
 * per-format folder paths, file-name prefix and separator, and extensions without their dot.
 */
package net.dalbetro.android.mydiary.export;

import java.io.File;

/**
 * These paths are relative. ExportDirectories resolves them under the external storage root, e.g.
 * DalbeTro/MyDiary/Export/TXT.
 */
public class ExportConstants {
    public enum DateRange {
        AllTime,
        Last7Days,
        Last30Days,
        Custom,
    }

    public enum ExportFormat {
        Text,
        HTML,
        PDF,
    }

    /**
     * The three format folders are built from exportRoot with File.separator, so changing
     * exportRoot moves all of them.
     */
    public static String exportRoot = "DalbeTro" + File.separator + "MyDiary" + File.separator + "Export";
    public static String txtDirectory = exportRoot + File.separator + "TXT";
    public static String htmlDirectory = exportRoot + File.separator + "HTML";
    public static String pdfDirectory = exportRoot + File.separator + "PDF";
    public static String fileNamePrefix = "MyDiary";
    public static String fileNameSeparator = "_";
    /**
     * Extensions have no leading dot; generateFileName adds the dot itself.
     */
    public static String txtExtension = "txt";
    public static String htmlExtension = "html";
    public static String pdfExtension = "pdf";
}
