/*
 * Checks the entries content provider as another app would use it, through the application's
 * content resolver on the entries URI. Inserted values are read back through DiaryRepository. The
 * last test shows that MainActivity's open list picks up an insert.
 */
package net.dalbetro.android.mydiary.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.MainActivity;
import net.dalbetro.android.mydiary.controller.ScreenTestSupport;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.EntryCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntryProviderTest {
    private static final Uri ENTRIES = Uri.parse("content://net.dalbetro.android.mydiary.provider/entries");

    private MyDiaryApp app() {
        return (MyDiaryApp) RuntimeEnvironment.getApplication();
    }

    /**
     * try-with-resources closes the cursor once it has been counted.
     */
    private int countEntries(DiaryRepository db) {
        try (EntryCursor cursor = db.getEntryCursor()) {
            return cursor.getCount();
        }
    }

    @Test
    public void insertFromAnotherAppStoresTheEntryOnce() {
        DiaryRepository db = app().getDataStore();
        int before = countEntries(db);
        ContentValues values = new ContentValues();
        values.put("id", 42L);
        values.put("dateCreated", 1462096800000L);
        values.put("folderId", 2L);
        values.put("title", "From the notes app");
        values.put("content", "Bought a new notebook");

        // The same id is inserted twice. Only one entry is stored and it keeps the first values,
        // so the changed title changes neither the count nor the title.
        app().getContentResolver().insert(ENTRIES, values);
        values.put("title", "Changed");
        app().getContentResolver().insert(ENTRIES, values);

        assertEquals(before + 1, countEntries(db));
        Entry entry = db.getEntry(42L);
        assertEquals("From the notes app", entry.getTitle());
        assertEquals("Bought a new notebook", entry.getContent());
        assertEquals(1462096800000L, entry.getDate().getTimeInMillis());
        assertEquals(2L, entry.getFolder().getId());
        // The first broadcast the application sent carries the provider's data-changed action.
        assertEquals("net.dalbetro.android.mydiary.PROVIDER_DATA_CHANGED",
                shadowOf(app()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void insertWithNoValuesStoresAnEmptyEntryOfNow() {
        DiaryRepository db = app().getDataStore();
        // Ids are compared as sets before and after the insert, so the new entry is found without
        // knowing which id the provider assigned.
        Set<Long> before = ids(db);
        long start = System.currentTimeMillis();

        app().getContentResolver().insert(ENTRIES, new ContentValues());

        Set<Long> added = ids(db);
        added.removeAll(before);
        assertEquals(1, added.size());
        Entry entry = db.getEntry(added.iterator().next());
        // Missing values become an empty title and content, and the creation time is no earlier
        // than the start of the test.
        assertEquals("", entry.getTitle());
        assertEquals("", entry.getContent());
        assertTrue(entry.getDateCreated().getTimeInMillis() >= start);
    }

    private static Set<Long> ids(DiaryRepository db) {
        Set<Long> result = new HashSet<>();
        for (long id : db.getEntryIds()) {
            result.add(id);
        }
        return result;
    }

    @Test
    public void insertShowsInTheOpenList() {
        ScreenTestSupport.app();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScreenTestSupport.idle();
        ContentValues values = new ContentValues();
        values.put("title", "From the notes app");
        app().getContentResolver().insert(ENTRIES, values);
        // Idles again so work posted by the insert has run before the list is read.
        ScreenTestSupport.idle();

        AbsListView list = main.findViewById(R.id.entry_list_container).findViewById(android.R.id.list);
        StringBuilder shown = new StringBuilder();
        // Renders every row and joins the tvContent texts with |, so the failure message shows
        // what the list held.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.tvContent);
            shown.append(row != null ? row.getText() : "").append('|');
        }
        assertTrue(shown.toString(), shown.toString().contains("From the notes app"));
    }
}
