/*
 * Robolectric tests that drive the export dialogs against a stub listener activity, then check
 * what reaches the listener, the export directories and the main screen. Host records which export
 * callback fired and the date bounds it was asked for, and answers range queries with idsInRange,
 * so a test can pick the result before pressing OK. Each test shows a fragment through show and
 * presses buttons through clickOk, and both idle the main looper so the queued work has run before
 * anything is asserted. setUp grants storage write permission, mounts external storage and fixes
 * the last file type to Text, so default names end in .txt and files go to the text export
 * directory.
 */
package net.dalbetro.android.mydiary.controller.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.File;
import java.util.Calendar;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.MainActivity;
import net.dalbetro.android.mydiary.controller.ScreenTestSupport;
import net.dalbetro.android.mydiary.controller.base.ConfirmDialogFragment;
import net.dalbetro.android.mydiary.export.DiaryExporter;
import net.dalbetro.android.mydiary.export.ExportConstants.DateRange;
import net.dalbetro.android.mydiary.export.ExportConstants.ExportFormat;
import net.dalbetro.android.mydiary.export.ExportDirectories;
import net.dalbetro.android.mydiary.prefs.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportScreensTest {
    /**
     * Stub listener that only records. call is set to "all", "range" or "selection" by the
     * matching callback, so a test can tell which export path OK chose.
     */
    public static class Host extends Activity implements ExportOptionsDialogFragment.ExportOptionsListener {
        String call;
        String fileName;
        Calendar from;
        Calendar to;
        /**
         * Defaults to one id so a date-range export finds entries; a test swaps in an empty array
         * to reach the no-entries branch.
         */
        long[] idsInRange = { 7L };
        long[] exported;

        @Override
        public void onExportAll(ExportFormat fileType, String fileName) {
            call = "all";
            this.fileName = fileName;
        }

        @Override
        public void onExportEntries(ExportFormat fileType, String fileName, long[] entryIds) {
            call = "range";
            exported = entryIds;
        }

        @Override
        public long[] getEntryIdsInRange(Calendar dateFrom, Calendar dateTo) {
            // Cloning keeps the recorded bounds independent of the Calendar objects the caller
            // passed in.
            from = (Calendar) dateFrom.clone();
            to = (Calendar) dateTo.clone();
            return idsInRange;
        }

        @Override
        public void onExportCurrentView(ExportFormat fileType, String fileName) {
            call = "selection";
        }
    }

    private MyDiaryApp app;
    private Host host;

    @Before
    public void setUp() {
        app = (MyDiaryApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppSettings.setLastExportFileType(ExportFormat.Text);
        // setup() takes the activity to resumed, so its fragment manager can show dialogs.
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    private AlertDialog show(DialogFragment fragment) {
        fragment.show(host.getFragmentManager(), "dialog");
        // The fragment transaction is only queued by show, so the looper must run before getDialog
        // returns the built dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) fragment.getDialog();
    }

    private void clickOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Today shifted by offset days, with the time of day set exactly. For example, day(-6, 0, 0,
     * 0, 0) is midnight six days back and day(0, 23, 59, 59, 999) is the last millisecond of
     * today.
     */
    private Calendar day(int offset, int hour, int minute, int second, int millis) {
        Calendar result = Calendar.getInstance();
        result.add(Calendar.DAY_OF_MONTH, offset);
        result.set(Calendar.HOUR_OF_DAY, hour);
        result.set(Calendar.MINUTE, minute);
        result.set(Calendar.SECOND, second);
        result.set(Calendar.MILLISECOND, millis);
        return result;
    }

    /**
     * Writes a small file under the given name into the text export directory, so the exporter and
     * the rename check see an existing file.
     */
    private String exportFile(String name) throws Exception {
        File file = new File(ExportDirectories.getTxtDirectory(), name);
        org.apache.commons.io.FileUtils.writeStringToFile(file, "entry", "UTF-8");
        return name;
    }

    @Test
    public void dateRangesRunFromTheStartOfTheFirstDayToTheEndOfToday() {
        // Last7Days must cover today plus the six days before it, from midnight to 23:59:59.999.
        // Last30Days does the same with 29 earlier days.
        AppSettings.setLastExportDateRange(DateRange.Last7Days);
        // With true as the first argument, OK exports the list and asks the host for the ids in
        // the chosen range. With false, OK calls onExportCurrentView instead.
        clickOk(show(ExportOptionsDialogFragment.newInstance(true, null, null)));
        assertEquals("range", host.call);
        assertEquals(day(-6, 0, 0, 0, 0).getTimeInMillis(), host.from.getTimeInMillis());
        assertEquals(day(0, 23, 59, 59, 999).getTimeInMillis(), host.to.getTimeInMillis());
        // The ids passed to onExportEntries are the ones getEntryIdsInRange returned.
        assertEquals(7L, host.exported[0]);

        AppSettings.setLastExportDateRange(DateRange.Last30Days);
        clickOk(show(ExportOptionsDialogFragment.newInstance(true, null, null)));
        assertEquals(day(-29, 0, 0, 0, 0).getTimeInMillis(), host.from.getTimeInMillis());
        assertEquals(day(0, 23, 59, 59, 999).getTimeInMillis(), host.to.getTimeInMillis());
    }

    @Test
    public void okExportsTheWholeListTheSelectionOrKeepsAnEmptyRangeOpen() {
        AppSettings.setLastExportDateRange(DateRange.AllTime);
        AlertDialog dialog = show(ExportOptionsDialogFragment.newInstance(true, null, null));
        clickOk(dialog);
        assertEquals("all", host.call);
        // The default name follows the form MyDiary_20240310_1030.txt: eight digits, an
        // underscore, four digits, then the extension of the Text type.
        assertTrue(host.fileName.matches("MyDiary_\\d{8}_\\d{4}\\.txt"));
        assertFalse(dialog.isShowing());

        clickOk(show(ExportOptionsDialogFragment.newInstance(false, null, null)));
        assertEquals("selection", host.call);

        // call is cleared so that assertNull proves no callback ran for the empty range.
        host.call = null;
        host.idsInRange = new long[0];
        AppSettings.setLastExportDateRange(DateRange.Last7Days);
        dialog = show(ExportOptionsDialogFragment.newInstance(true, null, null));
        clickOk(dialog);
        assertNull(host.call);
        // When the range has no entries, OK leaves the dialog open and shows a toast instead of
        // exporting.
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.export_no_entries_in_date_range), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameRefusesAnEmptyOrExistingName() throws Exception {
        String name = exportFile("MyDiary_20240310_1030.txt");
        String other = exportFile("other.txt");
        AlertDialog dialog = show(RenameFileDialog.createInstance(ExportFormat.Text, name));
        EditText edFileName = dialog.findViewById(R.id.edFileName);
        // The field opens with only the base name selected, without the .txt extension.
        assertEquals("MyDiary_20240310_1030", edFileName.getText().toString()
                .substring(edFileName.getSelectionStart(), edFileName.getSelectionEnd()));

        // A name of only spaces counts as empty.
        edFileName.setText("   ");
        clickOk(dialog);
        assertEquals(app.getString(R.string.file_name_empty), edFileName.getError().toString());

        // Typing the name of another existing file sets the error and keeps the dialog open.
        edFileName.setText(other);
        clickOk(dialog);
        assertEquals(app.getString(R.string.file_name_exists), edFileName.getError().toString());
        assertTrue(dialog.isShowing());

        DiaryExporter exporter = app.getExporter();
        assertTrue(exporter.exportFileExists(ExportFormat.Text, name));
        // A free name closes the dialog and moves the file, so the new name exists and the old one
        // is gone.
        edFileName.setText("journal.txt");
        clickOk(dialog);
        assertFalse(dialog.isShowing());
        assertTrue(exporter.exportFileExists(ExportFormat.Text, "journal.txt"));
        assertFalse(exporter.exportFileExists(ExportFormat.Text, name));
    }

    @Test
    public void exportMenuOfTheMainScreenWritesTheWholeListAndShowsTheFile() throws Exception {
        ScreenTestSupport.app();
        // HTML type, so the single output file is looked for in the HTML directory. AllTime, so
        // both entries must appear in it.
        AppSettings.setLastExportFileType(ExportFormat.HTML);
        AppSettings.setLastExportDateRange(DateRange.AllTime);
        ScreenTestSupport.entry("Lisbon", "Tram 28", null);
        ScreenTestSupport.entry("Porto", "Bridges", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScreenTestSupport.idle();

        // The export menu item shows the options dialog tagged "exportEntries". Confirming it
        // writes the file and then shows the result dialog tagged "exportEntriesSuccess".
        assertTrue(shadowOf(main).clickMenuItem(R.id.miExport));
        assertTrue(ScreenTestSupport.dialog(main, "exportEntries") instanceof ExportOptionsDialogFragment);
        ScreenTestSupport.confirm(main, "exportEntries");

        assertTrue(ScreenTestSupport.dialog(main, "exportEntriesSuccess") instanceof ExportedFileFragment);
        File[] files = ExportDirectories.getHtmlDirectory().listFiles();
        assertEquals(1, files.length);
        String html = org.apache.commons.io.FileUtils.readFileToString(files[0], "UTF-8");
        assertTrue(html.contains("<div class=\"title\">Lisbon</div>"));
        assertTrue(html.contains("<div class=\"title\">Porto</div>"));
    }

    /**
     * The neutral button opens a popup menu. Its listener is called directly with the chosen item,
     * then the looper runs the resulting work.
     */
    private void chooseAction(ExportedFileFragment fragment, int itemId) {
        ((AlertDialog) fragment.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exportedFileShowsItsRowsAndPreviewsSendsAndDeletes() throws Exception {
        String name = exportFile("MyDiary_20240310_1030.txt");
        ExportedFileFragment fragment = ExportedFileFragment.createInstance(ExportFormat.Text, name);
        AlertDialog dialog = show(fragment);
        // The info list of an exported file shows three rows.
        assertEquals(3, ((ListView) dialog.findViewById(R.id.lvInfo)).getAdapter().getCount());

        chooseAction(fragment, R.id.miPreview);
        // Preview starts PreviewExportedFileActivity with a data Uri whose path is the exported
        // file.
        Intent preview = shadowOf(host).getNextStartedActivity();
        assertEquals(PreviewExportedFileActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(new File(ExportDirectories.getTxtDirectory(), name).getPath(), preview.getData().getPath());

        // Gives the shadow package manager an activity that accepts ACTION_SEND with text/plain,
        // so the send action has a receiver to find.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        chooseAction(fragment, R.id.miSend);
        // Send first shows a warning tagged "sendFileWarning". Confirming it starts a chooser that
        // wraps an ACTION_SEND intent.
        SendWarningDialog warning = (SendWarningDialog) host.getFragmentManager().findFragmentByTag("sendFileWarning");
        assertNotNull(warning);
        warning.onClick(warning.getDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Delete asks for confirmation under the tag "delete", and OK removes the file from the
        // text directory.
        chooseAction(fragment, R.id.miDelete);
        ConfirmDialogFragment confirm = (ConfirmDialogFragment) host.getFragmentManager().findFragmentByTag("delete");
        clickOk((AlertDialog) confirm.getDialog());
        assertFalse(app.getExporter().exportFileExists(ExportFormat.Text, name));
    }
}
