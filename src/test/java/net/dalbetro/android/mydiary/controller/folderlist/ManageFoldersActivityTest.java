/*
 * Robolectric tests of the folder management screen that check each change both in the repository
 * and in the list rows. open builds the activity and idles the looper, and submit types a name
 * into the dialog under a tag and confirms it. Rows are found by their view tag, which holds the
 * folder id.
 */
package net.dalbetro.android.mydiary.controller.folderlist;

import static net.dalbetro.android.mydiary.controller.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.prefs.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManageFoldersActivityTest {
    private DiaryRepository db;
    private ManageFoldersActivity activity;

    @Before
    public void setUp() {
        db = app().getDataStore();
    }

    private void open() {
        activity = Robolectric.buildActivity(ManageFoldersActivity.class).setup().get();
        idle();
    }

    /**
     * Linear search over all folders; returns the first match, or null when no folder has that
     * name.
     */
    private Folder named(String name) {
        for (Folder folder : db.getFolders()) {
            if (name.equals(folder.getName())) return folder;
        }
        return null;
    }

    /** Types the name into the folder dialog under the tag and presses OK; returns the field. */
    private EditText submit(String tag, String name) {
        EditText field = dialog(activity, tag).getDialog().findViewById(R.id.edFolderName);
        field.setText(name);
        confirm(activity, tag);
        return field;
    }

    /**
     * Asks the adapter for a fresh view with no convertView, so the row reflects the adapter's
     * current data.
     */
    private View row(int position) {
        ListView list = activity.findViewById(android.R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Scans every row for a view whose tag equals the id. The long autoboxes to a Long, so the tag
     * must be a Long of the same value. Returns null when no row matches, for example after a
     * delete.
     */
    private View rowOf(long folderId, int viewId) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = row(i).findViewById(viewId);
            if (view.getTag().equals(folderId)) return view;
        }
        return null;
    }

    @Test
    public void addsRenamesAndRefusesEmptyOrExistingNames() {
        folder("Home");
        open();

        shadowOf(activity).clickMenuItem(R.id.miAdd);
        // A name of only spaces counts as empty.
        EditText field = submit("newFolder", "  ");
        assertEquals(activity.getString(R.string.category_name_empty), field.getError().toString());
        // A built-in folder's shown name counts as taken too.
        field = submit("newFolder", "Family");
        assertEquals(activity.getString(R.string.category_name_exists), field.getError().toString());
        // A valid name adds the folder and dismisses the dialog.
        submit("newFolder", "Garage");
        assertNull(dialog(activity, "newFolder"));
        Folder garage = named("Garage");
        assertTrue(garage != null);
        assertEquals("Garage", ((TextView) rowOf(garage.getId(), R.id.llEdit).findViewById(R.id.tvName)).getText().toString());

        // Clicking a row's llEdit area opens the "editFolder" dialog for that folder.
        rowOf(garage.getId(), R.id.llEdit).performClick();
        // Renaming to another folder's name is refused just as adding is.
        field = submit("editFolder", "Home");
        assertEquals(activity.getString(R.string.category_name_exists), field.getError().toString());
        submit("editFolder", "Office");
        assertEquals("Office", db.getFolder(garage.getId()).getName());
    }

    @Test
    public void deletingAFolderKeepsItsEntriesWithoutCategory() {
        Folder trips = folder("Trips");
        Entry entry = entry("Lisbon", "Tram 28", trips);
        open();

        // The delete icon asks for confirmation under the tag "delete".
        rowOf(trips.getId(), R.id.ivDelete).performClick();
        confirm(activity, "delete");

        assertNull(db.getFolder(trips.getId()));
        Entry kept = db.getEntry(entry.getId());
        assertEquals("Lisbon", kept.getTitle());
        // The entry survives with no folder.
        assertNull(kept.getFolder());
        assertNull(rowOf(trips.getId(), R.id.ivDelete));
    }

    @Test
    public void sortsByEntryCountAndByName() {
        Folder busy = folder("Zoo");
        entry("one", "1", busy);
        entry("two", "2", busy);
        folder("Attic");
        open();

        shadowOf(activity).clickMenuItem(R.id.miSort);
        AlertDialog sort = (AlertDialog) dialog(activity, "sortBy").getDialog();
        // Item 1 sorts by entry count, so Zoo with two entries comes first. Item 0 sorts by name,
        // so Attic leads.
        sort.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(DiaryConstants.FolderSortField.EntryCount, AppSettings.getFolderSortBy());
        assertEquals("Zoo", ((TextView) row(0).findViewById(R.id.tvName)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.miSort);
        ((AlertDialog) dialog(activity, "sortBy").getDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(DiaryConstants.FolderSortField.Name, AppSettings.getFolderSortBy());
        assertEquals("Attic", ((TextView) row(0).findViewById(R.id.tvName)).getText().toString());
    }
}
