/*
 * Writes selected diary entries into a text or HTML file under the export folders, and manages
 * those files by name. export() is the entry point: it clears the cancel flag, marks the exporter
 * running, then passes the entry ids to the text or HTML writer. That writer loads each entry from
 * DiaryRepository, formats the parts that AppSettings enables, and reports progress after each id.
 * cancel() sets a flag that both writers check between entries. A failure becomes a message read
 * back through getErrorMessage(). The file-name helpers resolve names in the same per-format
 * directories.
 */
package net.dalbetro.android.mydiary.export;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Locale;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.prefs.DateFormatter;
import net.dalbetro.android.mydiary.prefs.FolderNames;
import net.dalbetro.android.mydiary.sync.SyncScheduler;
import net.dalbetro.android.util.StorageUtils;

public class DiaryExporter {
    /**
     * Receives the number of entries handled so far. export() sends 0 before writing, then a
     * writer sends 1, 2, … up to entryIds.length, one value after each id, including ids whose
     * entry is not found.
     */
    public interface ProgressListener {
        void onProgress(int progress);
    }

    /**
     * Each of these three helpers places a bare file name inside its format directory. Looking up
     * the directory may create it, and throws IOException when that fails.
     */
    private static File htmlFile(String fileName) throws IOException {
        return new File(ExportDirectories.getHtmlDirectoryPath(), fileName);
    }

    private static File pdfFile(String fileName) throws IOException {
        return new File(ExportDirectories.getPdfDirectoryPath(), fileName);
    }

    private static File txtFile(String fileName) throws IOException {
        return new File(ExportDirectories.getTxtDirectoryPath(), fileName);
    }

    /**
     * CRLF pairs are replaced before lone LFs so each pair becomes one <br>; in the reverse order
     * "a\r\nb" would turn into "a\r<br>b".
     */
    private static String toHtmlLineBreaks(String text) {
        return text.replaceAll("\r\n", "<br>").replaceAll("\n", "<br>");
    }

    /**
     * Turns every line ending into CRLF: "a\r\nb\nc" first becomes "a\nb\nc", then "a\r\nb\r\nc".
     * Without the first pass, an existing CRLF would end up as CR CR LF.
     */
    private static String toCrLfLineBreaks(String text) {
        return text.replaceAll("\r\n", "\n").replaceAll("\n", "\r\n");
    }

    /**
     * Optional; reportProgress does nothing while it is null.
     */
    private ProgressListener progressListener;
    /**
     * Filled only by showError and returned by getErrorMessage; a successful or cancelled run does
     * not change it.
     */
    private String errorMessage = "";
    /**
     * True only from the start of export() until its finally block runs.
     */
    private boolean running = false;
    /**
     * Set by cancel() and cleared at the start of each export(). Both write loops check it before
     * each entry, and after closing the file they delete it if the flag is set.
     */
    private boolean cancelled = false;
    private Context context;

    public DiaryExporter(Context context) {
        this.context = context;
    }

    private DiaryRepository getDiaryStore(Activity activity) {
        return MyDiaryApp.getInstance().getDataStoreFor(activity);
    }

    /**
     * Builds a full HTML page with CRLF line ends: a head with inline styles, one div per entry,
     * and the closing tags. The page title and each entry's title, text and folder name are
     * HTML-encoded before they are inserted.
     */
    private void writeHtmlFile(Activity activity, String fileName, String title, long[] entryIds) throws IOException {
        File htmlFile = htmlFile(fileName);
        // Removes an earlier file of the same name, so the export always starts from an empty
        // file.
        if (htmlFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            htmlFile.delete();
        }
        DiaryRepository dataStore = MyDiaryApp.getInstance().getDataStoreFor(activity);
        FileWriter writer = new FileWriter(htmlFile);
        writer.write("<html>\r\n");
        writer.write("<head>\r\n");
        writer.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\r\n");
        writer.write("<title>" + TextUtils.htmlEncode(title) + "</title>\r\n");
        writer.write("<style>\r\n");
        writer.write("body { font-family: Roboto,\"Segoe UI\",Helvetica,Arial,sans-serif; font-size: 10pt; }\r\n");
        writer.write(".entry { margin-top: 12pt; margin-bottom: 12pt; }\r\n");
        writer.write(".date { font-style: italic; }\r\n");
        writer.write(".title { font-weight: bold; font-size: 12pt; }\r\n");
        writer.write(".folderName { font-style: italic; }\r\n");
        writer.write("</style>\r\n");
        writer.write("</head>\r\n");
        writer.write("<body>\r\n");

        int position = 0;
        // Cancellation is checked once per entry, so an entry that has started is always written
        // in full before the loop stops.
        while (position < entryIds.length && !isCancelled()) {
            String entryText = "";
            String entryTitle = "";
            String entryContent = "";
            String entryFolder = "";

            // The rule goes before every entry except the first, so rules only ever sit between
            // entries.
            if (position > 0) {
                entryText += "<hr>\r\n";
            }
            entryText += "<div class=\"entry\">\r\n";

            // An id with no stored entry still produces its rule and an empty div.
            Entry entry = dataStore.getEntry(entryIds[position]);
            if (entry != null) {
                Calendar date;
                // The date shown follows the sort setting: the creation date when sorting by
                // creation, otherwise the update date.
                if (AppSettings.getEntrySortByDate(activity) == DiaryConstants.DateSortField.Created) {
                    date = entry.getDateCreated();
                } else {
                    date = entry.getDateUpdated();
                }
                // A hidden part becomes an empty string, and the checks below treat empty and
                // hidden the same way, so an entry with an empty title gets no title block.
                entryTitle = AppSettings.isExportToHtmlFileTitleVisible() ? entry.getTitle() : "";
                entryContent = AppSettings.isExportToHtmlFileTextVisible() ? entry.getContent() : "";
                // The folder name is looked up only when the setting is on and the entry has a
                // folder.
                if (AppSettings.isExportToHtmlFileFolderVisible() && entry.getFolder() != null) {
                    entryFolder = FolderNames.nameOfFolder(entry.getFolder());
                }

                if (AppSettings.isExportToHtmlFileDateVisible()) {
                    entryText += "<div class=\"date\">" + DateFormatter.formatStyledDate(DiaryConstants.DateStyle.Long, date) + "</div>\r\n";
                    entryText += "<div class=\"date\">" + DateFormatter.formatDateWithTime(DiaryConstants.DateStyle.Long, date) + "</div>\r\n";
                    // A blank line is added after a block only when a later block will print, so
                    // no entry ends with a blank line. For example, with only the date and folder
                    // shown, the output is two date lines, one <br>, then the folder line.
                    if (!entryTitle.isEmpty() || !entryContent.isEmpty() || !entryFolder.isEmpty()) {
                        entryText += "<br>\r\n"; // Пустая строка
                    }
                }
                if (!entryTitle.isEmpty()) {
                    // Encoding happens before the line-break conversion; in the reverse order the
                    // inserted <br> tags would be escaped and show up as text.
                    entryText += "<div class=\"title\">" + toHtmlLineBreaks(TextUtils.htmlEncode(entryTitle)) + "</div>\r\n";
                    if (!entryContent.isEmpty() || !entryFolder.isEmpty()) {
                        entryText += "<br>\r\n"; // Пустая строка
                    }
                }
                if (!entryContent.isEmpty()) {
                    entryText += "<div class=\"content\">" + toHtmlLineBreaks(TextUtils.htmlEncode(entryContent)) + "</div>\r\n";
                    if (!entryFolder.isEmpty()) {
                        entryText += "<br>\r\n"; // Пустая строка
                    }
                }
                if (!entryFolder.isEmpty()) {
                    entryText += "<div class=\"folderName\">" + context.getString(R.string.category) + context.getString(R.string.colon_with_space) + toHtmlLineBreaks(TextUtils.htmlEncode(entryFolder)) + "</div>\r\n";
                }
            }
            entryText += "</div>\r\n";
            writer.write(entryText);
            position++;
            // Progress is reported after the entry is written, so its value equals the number of
            // ids handled.
            reportProgress(position);
        }
        writer.write("</body>\r\n");
        writer.write("</html>\r\n");
        writer.close();
        // The file is closed first and then removed if cancel() was called during the loop, so a
        // cancelled export leaves no partial file behind.
        if (isCancelled() && htmlFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            htmlFile.delete();
        }
    }

    /**
     * Writes the same parts as the HTML writer, but as plain UTF-8 text with CRLF line ends. The
     * writer is closed in a finally block, so the file is released even when a write throws.
     */
    private void writeTextFile(Activity activity, String fileName, String title, long[] entryIds) throws IOException {
        File textFile = txtFile(fileName);
        if (textFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            textFile.delete();
        }
        String separatorLine;
        // Thirty characters ("- " repeated 15 times), placed between entries with a line break
        // before it and a blank line after it.
        separatorLine = org.apache.commons.lang3.StringUtils.repeat("- ", 15);
        DiaryRepository dataStore = getDiaryStore(activity);
        FileOutputStream fos = new FileOutputStream(textFile);
        // These bytes go straight to the file stream before the buffered UTF-8 writer wraps it, so
        // they are the first bytes of the file.
        byte[] bom = { (byte)0xEF, (byte)0xBB, (byte)0xBF };
        fos.write(bom);
        Writer writer = new OutputStreamWriter(new BufferedOutputStream(fos), "UTF-8");
        try {
            int position = 0;
            while (position < entryIds.length && !isCancelled()) {
                String entryText = "";
                String entryTitle = "";
                String entryContent = "";
                String entryFolder = "";

                // The separator is built into the entry's own text, which is written only when the
                // entry exists. A missing entry therefore adds neither a separator nor any text.
                if (position > 0) {
                    entryText += "\r\n" + separatorLine + "\r\n\r\n";
                }
                Entry entry = dataStore.getEntry(entryIds[position]);
                if (entry != null) {
                    Calendar date;
                    if (AppSettings.getEntrySortByDate(activity) == DiaryConstants.DateSortField.Created) {
                        date = entry.getDateCreated();
                    } else {
                        date = entry.getDateUpdated();
                    }
                    entryTitle = AppSettings.isExportToTextFileTitleVisible() ? entry.getTitle() : "";
                    // Only the content is converted to CRLF line ends; the title is written
                    // exactly as stored.
                    entryContent = AppSettings.isExportToTextFileTextVisible() ? toCrLfLineBreaks(entry.getContent()) : "";
                    if (AppSettings.isExportToTextFileFolderVisible() && entry.getFolder() != null) {
                        entryFolder = FolderNames.nameOfFolder(entry.getFolder());
                    }

                    if (AppSettings.isExportToTextFileDateVisible()) {
                        entryText += DateFormatter.formatStyledDate(DiaryConstants.DateStyle.Long, date) + "\r\n";
                        entryText += DateFormatter.formatDateWithTime(DiaryConstants.DateStyle.Long, date) + "\r\n";
                        if (!entryTitle.isEmpty() || !entryContent.isEmpty() || !entryFolder.isEmpty()) {
                            entryText += "\r\n"; // Пустая строка
                        }
                    }
                    if (!entryTitle.isEmpty()) {
                        entryText += entryTitle + "\r\n";
                        if (!entryContent.isEmpty() || !entryFolder.isEmpty()) {
                            entryText += "\r\n"; // Пустая строка
                        }
                    }
                    if (!entryContent.isEmpty()) {
                        entryText += entryContent + "\r\n";
                        if (!entryFolder.isEmpty()) {
                            entryText += "\r\n"; // Пустая строка
                        }
                    }
                    if (!entryFolder.isEmpty()) {
                        entryText += context.getString(R.string.category) + context.getString(R.string.colon_with_space) + entryFolder + "\r\n";
                    }
                    writer.write(entryText);
                }
                // Missing entries are still counted, so progress reaches entryIds.length when the
                // loop completes.
                position++;
                reportProgress(position);
            }
        } finally {
            writer.close();
        }
        if (isCancelled() && textFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            textFile.delete();
        }
    }

    private void reportProgress(int progress) {
        if (progressListener != null) {
            progressListener.onProgress(progress);
        }
    }

    /**
     * Builds the message rather than displaying it: the generic export-failure string, then a
     * blank line and the given detail when the detail is not empty.
     */
    private void showError(String error) {
        errorMessage = context.getString(R.string.export_failed);
        if (!TextUtils.isEmpty(error)) {
            errorMessage = String.format("%s\n\n%s", errorMessage, error);
        }
    }

    /**
     * Only requests a stop; a writer that is running sees the flag before its next entry.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    private void resetCancelled() {
        cancelled = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * HTML and PDF get their own extensions; every other format, Text included, gets the txt
     * extension.
     */
    private String extensionFor(ExportConstants.ExportFormat exportFormat) {
        switch (exportFormat) {
            case HTML:
                return ExportConstants.htmlExtension;
            case PDF:
                return ExportConstants.pdfExtension;
            default:
                return ExportConstants.txtExtension;
        }
    }

    /**
     * Returns null when the directory cannot be resolved or created. Callers treat null as a
     * missing file or a failed operation.
     */
    private File fileFor(ExportConstants.ExportFormat exportFormat, String fileName) {
        try {
            switch (exportFormat) {
                case HTML:
                    return htmlFile(fileName);
                case PDF:
                    return pdfFile(fileName);
                default:
                    return txtFile(fileName);
            }
        } catch (IOException ignored) { }
        return null;
    }

    /**
     * Builds prefix, separator, four-digit year with two-digit month and day, separator, two-digit
     * hour and minute, then the extension. At 9:05 this gives a name of the form
     * MyDiary_YYYYMMDD_0905.txt.
     */
    public String generateFileName(ExportConstants.ExportFormat exportFormat) {
        String prefix = ExportConstants.fileNamePrefix;
        String separator = ExportConstants.fileNameSeparator;
        String extension = extensionFor(exportFormat);
        // Locale.US keeps the zero-padded numbers in ASCII digits, whatever the device's default
        // locale.
        Locale locale = Locale.US;

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, so 1 is added to get 01 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        String firstName = String.format("%s%s%s%s%s%s%s%s%s.%s",
                prefix,
                separator,
                String.format(locale, "%04d", year),
                String.format(locale, "%02d", month),
                String.format(locale, "%02d", day),
                separator,
                String.format(locale, "%02d", hour),
                String.format(locale, "%02d", minute),
                "",
                extension);
        String nextName = firstName;

        // Append a counter to the base name until no such file exists.
        for (int n = 1; n < Integer.MAX_VALUE; n++) {
            File file = fileFor(exportFormat, nextName);
            // A null File means the directory could not be reached; the search stops and returns
            // the current name.
            if (file == null || !file.exists()) {
                break;
            }
            // The name is rebuilt from firstName each time, so the counter replaces the previous
            // one instead of piling up: the first clash gives …_0905_1.txt, the next …_0905_2.txt.
            nextName = firstName.replace("." + extension, separator + n + "." + extension);
        }
        return nextName;
    }

    /**
     * Returns true only when the file was written completely and not cancelled. It returns false
     * on cancellation, when storage is not writable, on an IOException, or for a format other than
     * Text or HTML. errorMessage is set in every one of these cases except cancellation.
     */
    public boolean export(Activity activity, ExportConstants.ExportFormat exportFormat, String fileName, String title, long[] entryIds) {
        resetCancelled();
        running = true;
        try {
            reportProgress(0);
            // Called before the storage check, so it runs even when the export then fails.
            SyncScheduler.stopSync(context);
            if (StorageUtils.isExternalStorageWritable()) {
                try {
                    switch (exportFormat) {
                        case Text:
                            writeTextFile(activity, fileName, title, entryIds);
                            break;
                        case HTML:
                            writeHtmlFile(activity, fileName, title, entryIds);
                            break;
                        default:
                            showError(null);
                            return false;
                    }
                    // Reached after the writer returns normally; a cancelled run returns false
                    // here, and its file has already been deleted.
                    return !isCancelled();
                } catch (IOException ex) {
                    showError(ex.getMessage());
                }
            } else {
                showError(context.getString(R.string.no_storage));
            }
        } finally {
            // Runs on every way out, including the early return and the caught exceptions.
            running = false;
        }
        return false;
    }

    public boolean exportFileExists(ExportConstants.ExportFormat exportFormat, String fileName) {
        File file = fileFor(exportFormat, fileName);
        return file != null && file.exists();
    }

    /**
     * True only if the file existed and the delete succeeded.
     */
    public boolean deleteExportFile(ExportConstants.ExportFormat exportFormat, String fileName) {
        File file = fileFor(exportFormat, fileName);
        return file != null && file.exists() && file.delete();
    }

    /**
     * Never overwrites: the rename is attempted only when the old file exists and no file yet has
     * the new name.
     */
    public boolean renameExportFile(ExportConstants.ExportFormat exportFormat, String oldName, String newName) {
        File oldFile = fileFor(exportFormat, oldName);
        File newFile = fileFor(exportFormat, newName);
        return oldFile != null && oldFile.exists()
                && newFile != null && !newFile.exists()
                && oldFile.renameTo(newFile);
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
