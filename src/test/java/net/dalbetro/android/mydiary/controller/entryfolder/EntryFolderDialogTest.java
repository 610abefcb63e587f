/*
 * Walks the folder picker opened from the entry editor. Its neutral button opens a new-folder
 * dialog, the new folder then appears in the picker's list, and choosing a row sets the entry's
 * folder, which the test reads back after Save. Choosing the last row takes the folder away again.
 */
package net.dalbetro.android.mydiary.controller.entryfolder;

import static net.dalbetro.android.mydiary.controller.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.entry.EditEntryActivity;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Folder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntryFolderDialogTest {

    @Test
    public void pickerCreatesAFolderAndSetsItOnTheEntryThenClearsIt() {
        DiaryRepository db = app().getDataStore();
        Folder home = folder("Home");
        Entry entry = entry("Roses", "Pruned them", home);
        Intent intent = new Intent(app(), EditEntryActivity.class).putExtra("EntryId", entry.getId());
        EditEntryActivity activity = Robolectric.buildActivity(EditEntryActivity.class, intent).setup().get();

        shadowOf(activity).clickMenuItem(R.id.miFolder);
        // Confirming the new folder returns to the picker, which is still shown and now lists
        // Garden.
        press(activity, "entryFolder", DialogInterface.BUTTON_NEUTRAL);
        ((EditText) dialog(activity, "newFolder").getDialog().findViewById(R.id.edFolderName)).setText("Garden");
        confirm(activity, "newFolder");

        ListView list = dialog(activity, "entryFolder").getDialog().findViewById(android.R.id.list);
        // The row is found by its displayed name, since the new folder's id isn't known to the
        // test.
        int garden = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.tvName);
            if (name.getText().toString().equals("Garden")) garden = i;
        }
        // The last row is "without category", with id 0.
        assertEquals(0, list.getAdapter().getItemId(list.getAdapter().getCount() - 1));
        list.performItemClick(null, garden, list.getAdapter().getItemId(garden));
        // Picking a row closes the picker; the folder is checked in the database after Save.
        assertNull(dialog(activity, "entryFolder"));
        shadowOf(activity).clickMenuItem(R.id.miSave);
        assertEquals("Garden", db.getEntry(entry.getId()).getFolder().getName());

        shadowOf(activity).clickMenuItem(R.id.miFolder);
        list = dialog(activity, "entryFolder").getDialog().findViewById(android.R.id.list);
        // Clicking that last row and saving leaves the entry with no folder.
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        idle();
        shadowOf(activity).clickMenuItem(R.id.miSave);
        assertNull(db.getEntry(entry.getId()).getFolder());
    }
}
