/*
 * Robolectric tests that drive the diary's main screen and editor through their own views and
 * menus. They build a multi-selection in the entry list with a long-press and taps, invoke
 * action-mode items, and confirm dialogs, then check the repository, the list rows and the
 * navigation drawer's counts. View-walking helpers find the first AbsListView under a container,
 * find an entry's row by the id tagged on its selector view, and flatten the visible TextViews
 * into strings. Every test shares the repository field db and the AppSettings statics that setUp
 * resets around it.
 */
package net.dalbetro.android.mydiary.controller.entrylist;

import static net.dalbetro.android.mydiary.controller.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.dalbetro.android.mydiary.DiaryConstants.DrawerItem;
import net.dalbetro.android.mydiary.DiaryConstants.ExpandMode;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.MainActivity;
import net.dalbetro.android.mydiary.controller.base.BackgroundTaskDialog;
import net.dalbetro.android.mydiary.controller.base.ConfirmDialogFragment;
import net.dalbetro.android.mydiary.controller.entry.EditEntryActivity;
import net.dalbetro.android.mydiary.controller.entry.EditEntryFragment;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.prefs.AppSettings;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListActionsTest {
    private DiaryRepository db;

    /**
     * Running both before and after each test gives every test the defaults: ExpandAll grouping,
     * the All drawer view, starred and trash sections shown, and no search query. db is fetched
     * again each time, so it always points at the current application's store.
     */
    @Before
    @After
    public void setUp() {
        // AppSettings keeps its values in static fields, which outlive one test's application.
        db = app().getDataStore();
        AppSettings.setEntryGrouping(null, ExpandMode.ExpandAll);
        AppSettings.setNavigationDrawerView(null, DrawerItem.All);
        AppSettings.setNavigationDrawerStarredVisible(true);
        AppSettings.setNavigationDrawerTrashVisible(true);
        AppSettings.clearSearchQuery(null);
    }

    /** Dated today, as entries written in the editor are, so that all rows share one group. */
    private Entry dated(Entry entry) {
        // updateEntry writes the new date back, so the list reads it from the store; the same
        // object is returned so calls can be nested inline.
        entry.setDateCreated(System.currentTimeMillis());
        db.updateEntry(entry);
        return entry;
    }

    /**
     * Depth-first search in child order: the view itself if it is a list, else the first list
     * found under its children, else null. For a view that is not a ViewGroup the loop never runs.
     */
    private static AbsListView list(View view) {
        if (view instanceof AbsListView) return (AbsListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AbsListView list = list(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /** The visible texts of the drawer's rows, each ended by "|". */
    private static String drawer(MainActivity activity) {
        // Each row is built fresh with a null convertView, so the string follows the adapter's
        // current data rather than whatever views are on screen.
        AbsListView list = list(activity.findViewById(R.id.navigation_drawer));
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.append(texts(list.getAdapter().getView(i, null, list))).append('|');
        return rows.toString();
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    /** The list position of the entry's row. */
    private static int position(MainActivity activity, long id) {
        AbsListView list = list(activity.findViewById(R.id.entry_list_container));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Header rows without a selector are skipped. The tag is an Object, so the id is boxed
            // to a Long to compare by value.
            View selector = list.getAdapter().getView(i, null, list).findViewById(R.id.flSelector);
            if (selector != null && Long.valueOf(id).equals(selector.getTag())) return i;
        }
        // Failing the test here gives a clear message instead of a bad position.
        throw new AssertionError("no row for " + id);
    }

    private static View row(MainActivity activity, long id) {
        AbsListView list = list(activity.findViewById(R.id.entry_list_container));
        // This builds a new view for the row rather than returning the on-screen child; clicks on
        // it reach the listeners the adapter sets.
        return list.getAdapter().getView(position(activity, id), null, list);
    }

    /** Long-presses the first row, then taps the others: all of them end up selected. */
    private static void select(MainActivity activity, Entry... entries) {
        AbsListView list = list(activity.findViewById(R.id.entry_list_container));
        // entries must not be empty. The long-press on the first row starts action mode, and taps
        // on the later rows add them to it.
        int first = position(activity, entries[0].getId());
        list.getOnItemLongClickListener().onItemLongClick(list, row(activity, entries[0].getId()), first, 0);
        for (int i = 1; i < entries.length; i++) row(activity, entries[i].getId()).performClick();
        idle();
    }

    private static void act(MainActivity activity, int itemId) {
        // Checking visibility first makes the test fail when an item that the current selection
        // hides would be used. The handler is then called directly.
        assertTrue(activity.actionMode.getMenu().findItem(itemId).isVisible());
        activity.onActionItemClicked(activity.actionMode, activity.actionMode.getMenu().findItem(itemId));
        idle();
    }

    @Test
    public void multiSelectStarsMovesDuplicatesSharesTrashesRestoresAndDeletes() throws Exception {
        Folder trips = folder("Trips");
        Entry a = dated(entry("Alpha", "one", null));
        Entry b = dated(entry("Beta", "two", null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        select(activity, a, b);
        // The action mode's title is the count of selected rows: two here.
        assertEquals("2", activity.actionMode.getTitle().toString());
        act(activity, R.id.miAddStar);
        // Finishing any of these actions ends action mode, which the rest of the test relies on
        // before selecting again.
        assertNull(activity.actionMode);
        assertTrue(db.getEntry(a.getId()).isStarred() && db.getEntry(b.getId()).isStarred());
        // The star icon's tag carries the row's starred state as a Boolean.
        assertEquals(Boolean.TRUE, row(activity, a.getId()).findViewById(R.id.ivStar).getTag());
        // The leading "|" makes this match a whole drawer row rather than the end of another one.
        assertTrue(drawer(activity), drawer(activity).contains("|Favorites 2 |"));

        select(activity, b);
        // With b already starred, Add star is hidden and only Remove star is offered.
        assertFalse(activity.actionMode.getMenu().findItem(R.id.miAddStar).isVisible());
        act(activity, R.id.miRemoveStar);
        assertFalse(db.getEntry(b.getId()).isStarred());

        select(activity, a, b);
        act(activity, R.id.miFolder);
        // Clicks only the folder row whose item id is the Trips folder's id.
        ListView folders = dialog(activity, "entryFolder").getDialog().findViewById(android.R.id.list);
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if (folders.getAdapter().getItemId(i) == trips.getId()) folders.performItemClick(null, i, trips.getId());
        }
        // The move runs on its own thread; the list follows once its broadcast arrives.
        for (int i = 0; i < 50 && !Long.valueOf(trips.getId()).equals(row(activity, b.getId()).findViewById(R.id.llFolder).getTag()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(trips.getId(), db.getEntry(a.getId()).getFolder().getId());
        assertEquals(trips.getId(), db.getEntry(b.getId()).getFolder().getId());
        assertEquals(trips.getId(), row(activity, b.getId()).findViewById(R.id.llFolder).getTag());
        assertNull(activity.actionMode);

        select(activity, a);
        sendHandler("text/plain");
        act(activity, R.id.miShare);
        // The share goes out as a chooser that wraps the real intent in EXTRA_INTENT. Its text is
        // the entry's content, "one", not its title.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("one", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Returning a result from the chooser is what ends the action mode here.
        shadowOf(activity).receiveResult(share, Activity.RESULT_OK, null);
        assertNull(activity.actionMode);

        select(activity, a, b);
        act(activity, R.id.miDuplicate);
        confirm(activity, "duplicate");
        // Four entries: the two originals and their two copies, and the list shows all of them.
        assertEquals(4, db.getEntryIds().length);
        assertEquals(4, activity.getEntryListFragment().getEntryCount());
        assertNull(activity.actionMode);

        select(activity, a, b);
        act(activity, R.id.miDelete);
        confirm(activity, "delete");
        assertTrue(db.getEntry(a.getId()).isTrashed() && db.getEntry(b.getId()).isTrashed());
        // Only the two copies remain in the All view; the drawer's first row counts them, and
        // Trash counts a and b.
        assertEquals(2, activity.getEntryListFragment().getEntryCount());
        assertTrue(drawer(activity), drawer(activity).startsWith("Diary 2 |") && drawer(activity).contains("|Trash 2 |"));
        assertNull(activity.actionMode);

        // The new activity opens on the Trash view. setUp puts the All view back afterwards.
        AppSettings.setNavigationDrawerView(null, DrawerItem.Trash);
        MainActivity trash = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        select(trash, a);
        // In Trash, Delete is hidden and Restore takes its place; afterwards only b is left there.
        assertFalse(trash.actionMode.getMenu().findItem(R.id.miDelete).isVisible());
        act(trash, R.id.miRestore);
        confirm(trash, "restore");
        assertFalse(db.getEntry(a.getId()).isTrashed());
        assertEquals(1, trash.getEntryListFragment().getEntryCount());
        assertNull(trash.actionMode);

        Entry c = dated(entry("Gamma", "three", null));
        Entry d = dated(entry("Delta", "four", null));
        // c and d are trashed straight in the repository; idle lets the open list pick up the
        // change, so Trash now holds b, c and d.
        db.setTrashed(new long[] { c.getId(), d.getId() }, true);
        idle();
        select(trash, b);
        act(trash, R.id.miPermanentlyDelete);
        confirm(trash, "permanentlyDelete");
        // A permanent delete removes the entry, so the repository returns null for it.
        assertNull(db.getEntry(b.getId()));
        assertNull(trash.actionMode);

        // Emptying the trash is an options-menu item, not an action-mode item.
        shadowOf(trash).clickMenuItem(R.id.miEmptyTrash);
        confirm(trash, "emptyTrash");
        assertNull(db.getEntry(c.getId()));
        assertNull(db.getEntry(d.getId()));
        assertEquals(0, trash.getEntryListFragment().getEntryCount());
        // Diary counts a and the two copies. The empty Trash count leaves two spaces, as texts
        // builds it.
        assertTrue(drawer(trash), drawer(trash).startsWith("Diary 3 |") && drawer(trash).contains("|Trash  |"));
    }

    private static boolean taskDialogShown(Activity activity) {
        // Any BackgroundTaskDialog among the activity's fragments counts as shown.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof BackgroundTaskDialog) return true;
        }
        return false;
    }

    @Test
    public void duplicateDialogClosesWhenTheScreenTurnsWhileItRuns() {
        Entry a = dated(entry("Alpha", "one", null));
        Entry b = dated(entry("Beta", "two", null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        select(controller.get(), a, b);
        act(controller.get(), R.id.miDuplicate);
        // What the confirm button calls, without draining the looper that the task reports through.
        controller.get().onConfirmed((ConfirmDialogFragment) dialog(controller.get(), "duplicate"));
        // Because the looper is not drained, the dialog is added only once the pending
        // transactions are forced through here.
        controller.get().getFragmentManager().executePendingTransactions();
        assertTrue(taskDialogShown(controller.get()));
        // recreate rebuilds the activity, then idle lets the task finish. Its two copies must be
        // stored, and no task dialog may be left in the new activity.
        controller.recreate();
        idle();
        assertEquals(4, db.getEntryIds().length);
        assertFalse(taskDialogShown(controller.get()));
    }

    @Test
    public void aRefreshThatDeliversTheSameLoadAgainShowsItsRows() {
        dated(entry("Alpha", "one", null));
        dated(entry("Beta", "two", null));
        // ExpandAll, the default from setUp, is not in this loop, which covers the other two
        // modes.
        for (ExpandMode mode : new ExpandMode[] { ExpandMode.CollapseAll, ExpandMode.None }) {
            AppSettings.setEntryGrouping(null, mode);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle();
            EntryListFragment fragment = activity.getEntryListFragment();
            AbsListView list = list(activity.findViewById(R.id.entry_list_container));
            int rows = list.getCount();
            assertTrue(mode + ": " + rows, rows > 0);
            // The loader hands its finished load to a refreshing list once more.
            fragment.refreshing = true;
            EntryListLoader loader = fragment.getEntryListLoader();
            // The load is delivered again with null as its data argument, and the row count must
            // not change.
            fragment.onLoadFinished(loader, null);
            assertEquals(mode.toString(), rows, list.getCount());
        }
    }

    @Test
    public void editorAutoSavesAndStoresPickedDates() throws Exception {
        // The editor starts from a bare intent without extras, so it writes a new entry.
        EditEntryActivity editor = Robolectric.buildActivity(EditEntryActivity.class, new Intent(app(), EditEntryActivity.class)).setup().get();
        idle();
        EditText content = editor.findViewById(R.id.edContent);
        content.setText("Draft");
        // What the auto-save timer posts each two minutes.
        Field autoSave = EditEntryFragment.class.getDeclaredField("autoSaveRunnable");
        autoSave.setAccessible(true);
        Runnable tick = (Runnable) autoSave.get(editor.getFragmentManager().findFragmentById(R.id.container));
        // The first tick inserts one entry; the second updates that same entry, so the count stays
        // at one. Auto-save does not close the editor.
        tick.run();
        assertEquals(1, db.getEntryIds().length);
        Entry draft = db.getEntry(db.getEntryIds()[0]);
        assertEquals("Draft", draft.getContent());
        content.setText("Draft, longer");
        tick.run();
        assertEquals(1, db.getEntryIds().length);
        assertEquals("Draft, longer", db.getEntry(draft.getId()).getContent());
        assertFalse(editor.isFinishing());

        shadowOf(editor).clickMenuItem(R.id.miDateCreated);
        DialogFragment picker = dialog(editor, "dateTime");
        // The date-and-time dialog opens its own date and time pickers. Each value is applied only
        // when that picker's positive button is pressed, and is stored once dateTime is confirmed
        // and Save is chosen.
        picker.getDialog().findViewById(R.id.btnDate).performClick();
        ((DatePickerDialog) dialog(editor, "datePicker").getDialog()).updateDate(2020, Calendar.MARCH, 4);
        press(editor, "datePicker", DialogInterface.BUTTON_POSITIVE);
        picker.getDialog().findViewById(R.id.btnTime).performClick();
        ((TimePickerDialog) dialog(editor, "timePicker").getDialog()).updateTime(21, 15);
        press(editor, "timePicker", DialogInterface.BUTTON_POSITIVE);
        confirm(editor, "dateTime");
        shadowOf(editor).clickMenuItem(R.id.miSave);
        Calendar created = db.getEntry(draft.getId()).getDateCreated();
        assertEquals(2020, created.get(Calendar.YEAR));
        // The month is checked against Calendar.MARCH, since Calendar months count from zero.
        assertEquals(Calendar.MARCH, created.get(Calendar.MONTH));
        assertEquals(4, created.get(Calendar.DAY_OF_MONTH));
        assertEquals(21, created.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, created.get(Calendar.MINUTE));
    }
}
