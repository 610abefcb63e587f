/*
 * Checks that the diary exporter writes text and HTML files for a fixed pair of entries, that the
 * export option screens change what is written, and that file naming and missing storage are
 * handled. setUp grants storage write permission, marks external storage as mounted, forces title
 * and folder lines on, builds a host activity, and saves one entry in a folder and one without.
 * Every export test passes those two ids to the export helper and reads the written file back as
 * UTF-8. tearDown restores the AppSettings values because they are static and outlive each test.
 */
package net.dalbetro.android.mydiary.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.preference.PreferenceFragment;

import java.io.File;
import java.util.Calendar;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.task.TasksTest;
import net.dalbetro.android.mydiary.controller.settings.options.export.ExportOptionsActivity;
import net.dalbetro.android.mydiary.controller.settings.options.export.ExportToHtmlFileOptionsActivity;
import net.dalbetro.android.mydiary.controller.settings.options.export.ExportToHtmlFileOptionsFragment;
import net.dalbetro.android.mydiary.controller.settings.options.export.ExportToTextFileOptionsActivity;
import net.dalbetro.android.mydiary.controller.settings.options.export.ExportToTextFileOptionsFragment;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.export.ExportConstants.ExportFormat;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.prefs.DateFormatter;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiaryExporterTest {
    private MyDiaryApp app;
    private DiaryExporter exporter;
    /**
     * Activity passed to export as its context; the tests only build it and hand it over.
     */
    private TasksTest.Host activity;
    /**
     * Ids of the two entries saved in setUp: the folder entry first, then the one whose title
     * holds & and <b>.
     */
    private long[] ids;

    @Before
    public void setUp() {
        app = (MyDiaryApp) RuntimeEnvironment.getApplication();
        // Export writes to external storage, so the permission and the mounted state are both set
        // before any export. exportWithoutStorageFailsWithAMessage switches the state back to
        // unmounted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        exporter = app.getExporter();
        // Turns the folder line on so the first entry's folder appears in both formats; every
        // assertion on Trips depends on this.
        setPartsVisible(true, true);
        activity = Robolectric.buildActivity(TasksTest.Host.class).setup().get();

        DiaryRepository db = app.getDataStore();
        Folder folder = new Folder();
        folder.setName("Trips");
        db.saveFolder(folder);
        // The entries fall on days 10 and 12 of the same March, and the expected text lists them
        // as First, then Second.
        ids = new long[] {
                saveEntry(db, "First", "line1\nline2", folder, 10).getId(),
                saveEntry(db, "Second & <b>", "x", null, 12).getId() };
    }

    @After
    public void tearDown() {
        // Puts the title back on and the folder back off, so a later test does not inherit the
        // folder line from this class.
        setPartsVisible(true, false);
    }

    /**
     * AppSettings keeps these in static fields across tests; the folder line is off by default.
     */
    private static void setPartsVisible(boolean title, boolean folder) {
        AppSettings.setExportToTextFileTitleVisible(title);
        AppSettings.setExportToHtmlFileTitleVisible(title);
        AppSettings.setExportToTextFileFolderVisible(folder);
        AppSettings.setExportToHtmlFileFolderVisible(folder);
    }

    /**
     * Saves an entry stamped 10:30 on the given March day, with created and updated set to the
     * same moment. A null folder leaves the entry without one, and the expected text then has no
     * category line for it.
     */
    private static Entry saveEntry(DiaryRepository db, String title, String content, Folder folder, int day) {
        Calendar date = Calendar.getInstance();
        // Calendar.set leaves the seconds and milliseconds of the current time in place, so the
        // stamp differs between runs; dates() therefore reads the stored value back instead of
        // rebuilding it.
        date.set(2024, Calendar.MARCH, day, 10, 30);
        Entry entry = new Entry();
        entry.setDateCreated(date.getTimeInMillis());
        entry.setDateUpdated(date.getTimeInMillis());
        entry.setTitle(title);
        entry.setContent(content);
        entry.setFolder(folder);
        db.saveEntry(entry);
        return entry;
    }

    /**
     * Builds the expected header of an entry from its stored creation date: the long styled date
     * and the long date with time, each ended by CRLF, then an empty line.
     */
    private String dates(long id) {
        Calendar date = app.getDataStore().getEntry(id).getDateCreated();
        return DateFormatter.formatStyledDate(DiaryConstants.DateStyle.Long, date) + "\r\n"
                + DateFormatter.formatDateWithTime(DiaryConstants.DateStyle.Long, date) + "\r\n\r\n";
    }

    /**
     * Generates a fresh name, exports both entries under the view title "My & view", and reads the
     * file from the format's directory. HTML goes to the HTML directory; every other format goes
     * to the text one.
     */
    private String export(ExportFormat format) throws Exception {
        String name = exporter.generateFileName(format);
        assertTrue(exporter.export(activity, format, name, "My & view", ids));
        File dir = format == ExportFormat.HTML ? ExportDirectories.getHtmlDirectory() : ExportDirectories.getTxtDirectory();
        return FileUtils.readFileToString(new File(dir, name), "UTF-8");
    }

    @Test
    public void textExportWritesBothEntriesWithCrLfAndSeparator() throws Exception {
        String name = exporter.generateFileName(ExportFormat.Text);
        // The generated name is MyDiary_, eight digits, an underscore, four digits, then .txt.
        assertTrue(name.matches("MyDiary_\\d{8}_\\d{4}\\.txt"));

        String text = export(ExportFormat.Text);

        String category = app.getString(R.string.category) + ": ";
        // Expected text: a byte order mark, then for each entry its dates, title, a blank line and
        // content, with every newline written as CRLF. Only the first entry has a category line. A
        // dashed separator with blank lines around it sits between the entries but not after the
        // last one, and & and <b> stay unescaped in plain text.
        assertEquals("\uFEFF" + dates(ids[0]) + "First\r\n\r\nline1\r\nline2\r\n\r\n" + category + "Trips\r\n"
                + "\r\n- - - - - - - - - - - - - - - \r\n\r\n"
                + dates(ids[1]) + "Second & <b>\r\n\r\nx\r\n", text);
    }

    @Test
    public void htmlExportEncodesTextAndSeparatesEntries() throws Exception {
        String html = export(ExportFormat.HTML);

        // The view title passed to export becomes the HTML page title, with & escaped.
        assertTrue(html.contains("<title>My &amp; view</title>"));
        assertTrue(html.contains("<div class=\"title\">First</div>"));
        // Newlines inside the content become <br>.
        assertTrue(html.contains("<div class=\"content\">line1<br>line2</div>"));
        assertTrue(html.contains("<div class=\"folderName\">" + app.getString(R.string.category)
                + app.getString(R.string.colon_with_space) + "Trips</div>"));
        assertTrue(html.contains("<div class=\"title\">Second &amp; &lt;b&gt;</div>"));
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one
        // counts the <hr> tags: one rule for two entries.
        assertEquals(1, html.split("<hr>", -1).length - 1);
        // The file ends with the closing tags, each terminated by CRLF.
        assertTrue(html.endsWith("</body>\r\n</html>\r\n"));
    }

    @Test
    public void optionScreensChangeWhatIsWritten() throws Exception {
        // Opens the general export options screen and checks that its HTML item launches
        // ExportToHtmlFileOptionsActivity, which ties the screens below to the one users reach
        // first.
        PreferenceFragment exportOptions = (PreferenceFragment) Robolectric
                .buildActivity(ExportOptionsActivity.class).setup().get()
                .getFragmentManager().findFragmentByTag("exportOptions");
        assertEquals(ExportToHtmlFileOptionsActivity.class.getName(), exportOptions.findPreference(
                app.getString(R.string.preference_export_to_html_file_options)).getIntent().getComponent().getClassName());

        ExportToHtmlFileOptionsFragment htmlOptions = (ExportToHtmlFileOptionsFragment) Robolectric
                .buildActivity(ExportToHtmlFileOptionsActivity.class).setup().get()
                .getFragmentManager().findFragmentByTag("exportToHtmlFileOptions");
        // Calls the change listener directly with false, as if the user unticked the HTML title
        // box. The export below shows whether the listener stored the value.
        htmlOptions.onPreferenceChange(htmlOptions.findPreference(
                app.getString(R.string.preference_export_to_html_file_title_visible)), false);
        ExportToTextFileOptionsFragment textOptions = (ExportToTextFileOptionsFragment) Robolectric
                .buildActivity(ExportToTextFileOptionsActivity.class).setup().get()
                .getFragmentManager().findFragmentByTag("exportToTextFileOptions");
        // Does the same for the folder box on the text options screen.
        textOptions.onPreferenceChange(textOptions.findPreference(
                app.getString(R.string.preference_export_to_text_file_folder_visible)), false);

        String html = export(ExportFormat.HTML);
        // Each switch affects only its own format: HTML loses its titles but keeps the folder
        // line, and text keeps its titles but loses the folder line.
        assertFalse(html.contains("class=\"title\""));
        assertTrue(html.contains("class=\"folderName\""));

        String text = export(ExportFormat.Text);
        assertTrue(text.contains("First\r\n"));
        assertFalse(text.contains("Trips"));
    }

    @Test
    public void exportedFilesAreNamedApart() throws Exception {
        String first = exporter.generateFileName(ExportFormat.Text);
        assertTrue(exporter.export(activity, ExportFormat.Text, first, "", ids));
        // Once a file with the generated name exists, the next generated name is the same name
        // with _1 inserted before .txt.
        assertEquals(first.replace(".txt", "_1.txt"), exporter.generateFileName(ExportFormat.Text));
    }

    @Test
    public void exportWithoutStorageFailsWithAMessage() {
        // With storage unmounted, export returns false. The error message is export_failed and
        // no_storage joined by a blank line.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        assertFalse(exporter.export(activity, ExportFormat.Text, "x.txt", "", ids));
        assertEquals(app.getString(R.string.export_failed) + "\n\n" + app.getString(R.string.no_storage),
                exporter.getErrorMessage());
    }
}
