/*
 * Drives the entry editor and viewer activities against the repository. editor() starts
 * EditEntryActivity, for a new entry when the id is null; viewer() starts ViewEntryActivity with
 * the entry to show, the ids it pages through and a search flag; only() finds a stored entry by
 * its content, since ids of entries written in the editor aren't known beforehand. The tests cover
 * saving by menu, Back, Home and stopping, discarding, search highlighting, paging, and the
 * viewer's star, folder, info, share, trash, restore and delete actions. tearDown clears the
 * search query that one test sets.
 */
package net.dalbetro.android.mydiary.controller.entry;

import static net.dalbetro.android.mydiary.controller.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.prefs.DateFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {
    private DiaryRepository db;

    @Before
    public void setUp() {
        db = app().getDataStore();
    }

    @After
    public void tearDown() {
        AppSettings.setSearchQuery(null, null);
    }

    private EditEntryActivity editor(Long entryId) {
        Intent intent = new Intent(app(), EditEntryActivity.class);
        // For a new entry the extra is left out entirely.
        if (entryId != null) intent.putExtra("EntryId", entryId.longValue());
        EditEntryActivity activity = Robolectric.buildActivity(EditEntryActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private ViewEntryActivity viewer(long id, boolean search, long... ids) {
        Intent intent = new Intent(app(), ViewEntryActivity.class)
                .putExtra("EntryId", id).putExtra("EntryIds", ids).putExtra("IsSearchMode", search);
        ViewEntryActivity activity = Robolectric.buildActivity(ViewEntryActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private TextView shownContent(ViewEntryActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Takes the pager child at the current page index, so it expects the pager's children in
        // page order.
        return pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.tvContent);
    }

    /**
     * Linear scan over all ids; returns null when no entry has exactly that content.
     */
    private Entry only(String content) {
        for (long id : db.getEntryIds()) {
            Entry entry = db.getEntry(id);
            if (entry.getContent().equals(content)) return entry;
        }
        return null;
    }

    @Test
    public void writesTwoEntriesAndEditsOne() {
        EditEntryActivity first = editor(null);
        shadowOf(first).clickMenuItem(R.id.miAddTitle);
        type(first, R.id.edTitle, "Monday");
        type(first, R.id.edContent, "Rain all day");
        shadowOf(first).clickMenuItem(R.id.miSave);
        // Back after Save finishes the editor with RESULT_OK.
        first.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());

        EditEntryActivity second = editor(null);
        type(second, R.id.edContent, "Sun at last");
        // Home without Save still stores the entry; no title was added, so it is saved with an
        // empty title.
        shadowOf(second).clickMenuItem(android.R.id.home);
        idle();

        Entry monday = only("Rain all day");
        assertEquals("Monday", monday.getTitle());
        Entry sunny = only("Sun at last");
        assertEquals("", sunny.getTitle());

        // Editing loads the stored content, and saving updates that row, so there are still two
        // entries.
        EditEntryActivity edit = editor(monday.getId());
        assertEquals("Rain all day", ((EditText) edit.findViewById(R.id.edContent)).getText().toString());
        type(edit, R.id.edContent, "Rain, then wind");
        shadowOf(edit).clickMenuItem(R.id.miSave);
        assertEquals("Rain, then wind", db.getEntry(monday.getId()).getContent());
        assertEquals(2, db.getEntryIds().length);
    }

    @Test
    public void anUntouchedEntryIsNotSavedADiscardedOneNeitherAndLeavingSaves() {
        EditEntryActivity activity = editor(null);
        // Back on an untouched new editor finishes with RESULT_CANCELED.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        activity = editor(null);
        type(activity, R.id.edContent, "Never mind");
        // The cancel button sits in the action bar's custom view; with text typed it asks to
        // discard, and confirming leaves the database empty.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.ibCancel).performClick();
        confirm(activity, "discard");
        assertTrue(activity.isFinishing());
        assertEquals(0, db.getEntryIds().length);

        // Neither saved nor discarded: pausing and stopping the activity is enough to store the
        // entry, along with the star picked before.
        ActivityController<EditEntryActivity> controller =
                Robolectric.buildActivity(EditEntryActivity.class, new Intent(app(), EditEntryActivity.class)).setup();
        type(controller.get(), R.id.edContent, "Saved on the way out");
        shadowOf(controller.get()).clickMenuItem(R.id.miAddStar);
        controller.pause().stop();
        assertTrue(only("Saved on the way out").isStarred());
    }

    @Test
    public void pagesBetweenEntriesAndHighlightsTheWholeQuery() {
        Entry a = entry("First", "Trip to New York", null);
        Entry b = entry("Second", "Back home", null);
        // In search mode the query is highlighted in the content.
        AppSettings.setSearchQuery(null, "New York");
        ViewEntryActivity activity = viewer(a.getId(), true, a.getId(), b.getId());

        Spanned text = (Spanned) shownContent(activity).getText();
        boolean whole = false;
        for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
            // In "Trip to New York" the phrase spans characters 8 to 16, end exclusive, so one
            // span must cover that whole range rather than each word on its own.
            whole |= text.getSpanStart(span) == 8 && text.getSpanEnd(span) == 16;
        }
        assertTrue(whole);

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // After moving to page 1, the current id, the content shown and the toolbar date all
        // follow b.
        idle();
        assertEquals(b.getId(), activity.getCurrentEntryId());
        assertEquals("Back home", shownContent(activity).getText().toString());
        // The toolbar shows the page's date.
        assertEquals(DateFormatter.formatStyledDate(DiaryConstants.DateStyle.Long, b.getDateUpdated()),
                activity.getSupportActionBar().getTitle().toString());
        // Edit opens the editor for the page shown, b, not for the entry the viewer started with.
        shadowOf(activity).clickMenuItem(R.id.miEdit);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditEntryActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(b.getId(), edit.getLongExtra("EntryId", -1));
    }

    @Test
    public void starsMovesTrashesRestoresAndDeletesFromTheViewer() throws Exception {
        Folder trips = folder("Trips");
        Entry a = entry("First", "one", null);
        Entry b = entry("Second", "two", null);
        ViewEntryActivity activity = viewer(a.getId(), false, a.getId(), b.getId());

        shadowOf(activity).clickMenuItem(R.id.miAddStar);
        assertTrue(db.getEntry(a.getId()).isStarred());
        shadowOf(activity).clickMenuItem(R.id.miRemoveStar);
        assertFalse(db.getEntry(a.getId()).isStarred());

        // The folder dialog's item ids are folder ids, so the row for trips is found by id.
        shadowOf(activity).clickMenuItem(R.id.miFolder);
        ListView folders = dialog(activity, "entryFolder").getDialog().findViewById(android.R.id.list);
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if (folders.getAdapter().getItemId(i) == trips.getId()) folders.performItemClick(null, i, trips.getId());
        }
        idle();
        assertEquals(trips.getId(), db.getEntry(a.getId()).getFolder().getId());

        // Info lists three rows for this entry.
        shadowOf(activity).clickMenuItem(R.id.miInfo);
        ListView info = dialog(activity, "entryInfo").getDialog().findViewById(R.id.lvInfo);
        assertEquals(3, info.getAdapter().getCount());
        dialog(activity, "entryInfo").dismiss();
        sendHandler("text/plain");
        shadowOf(activity).clickMenuItem(R.id.miShare);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("one"));

        // Delete from the viewer only trashes the entry and moves on to the next page, b.
        shadowOf(activity).clickMenuItem(R.id.miDelete);
        confirm(activity, "delete");
        assertTrue(db.getEntry(a.getId()).isTrashed());
        assertEquals(b.getId(), activity.getCurrentEntryId());

        // A new viewer over the trashed a offers Restore.
        ViewEntryActivity trash = viewer(a.getId(), false, a.getId(), b.getId());
        shadowOf(trash).clickMenuItem(R.id.miRestore);
        confirm(trash, "restore");
        assertFalse(db.getEntry(a.getId()).isTrashed());

        // b is trashed first; a viewer over b alone then deletes it for good and finishes, having
        // no entry left to show.
        db.setTrashed(new long[] { b.getId() }, true);
        ViewEntryActivity last = viewer(b.getId(), false, b.getId());
        shadowOf(last).clickMenuItem(R.id.miPermanentlyDelete);
        confirm(last, "permanentlyDelete");
        assertNull(db.getEntry(b.getId()));
        assertTrue(last.isFinishing());
    }
}
