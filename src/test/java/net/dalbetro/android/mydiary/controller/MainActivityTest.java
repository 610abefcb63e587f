/*
 * Robolectric tests of the main diary screen: the title, the navigation drawer's sections and
 * counts, switching sections, search, grouping and sorting, the change log and the tags group.
 * Each test stores entries through the application's repository and calls start() to build
 * MainActivity and drain the looper. It then reads the screen through rows(), which turns each
 * adapter row of a list into its visible texts joined by " | ". tapDrawerRow opens the drawer,
 * plays its slide with settleDrawer and clicks the row, as a user would. AppSettings is reset
 * before each test.
 */
package net.dalbetro.android.mydiary.controller;

import static net.dalbetro.android.mydiary.controller.ScreenTestSupport.app;
import static net.dalbetro.android.mydiary.controller.ScreenTestSupport.folder;
import static net.dalbetro.android.mydiary.controller.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import net.dalbetro.android.mydiary.DiaryConstants.DateSortField;
import net.dalbetro.android.mydiary.DiaryConstants.DrawerItem;
import net.dalbetro.android.mydiary.DiaryConstants.ExpandMode;
import net.dalbetro.android.mydiary.DiaryConstants.GroupBy;
import net.dalbetro.android.mydiary.DiaryConstants.SortOrder;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.entrylist.FlatEntryListFragment;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.model.Tag;
import net.dalbetro.android.mydiary.prefs.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void resetListSettings() {
        // Called first so that AsyncTask work runs inline before any setting or activity is
        // touched.
        app();
        // AppSettings keeps its values in static fields, which outlive one test's application.
        AppSettings.setEntryGrouping(null, ExpandMode.ExpandAll);
        AppSettings.setEntrySortBy(null, GroupBy.Date);
        AppSettings.setEntrySortByDate(null, DateSortField.Created);
        AppSettings.setEntrySortByDateDirection(null, SortOrder.NewestFirst);
        AppSettings.setNavigationDrawerView(null, DrawerItem.All);
        AppSettings.setNavigationDrawerStarredVisible(true);
        AppSettings.setNavigationDrawerFoldersExpanded(false);
        AppSettings.clearSearchQuery(null);
    }

    /**
     * setup() takes the activity to resumed and visible, then idle() lets the lists filled from
     * the repository be drawn.
     */
    private static MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * Stores an entry with a chosen creation time; the content is the title plus " text".
     */
    private static Entry entry(String title, long created, Folder folder) {
        Entry entry = new Entry();
        entry.setTitle(title);
        entry.setContent(title + " text");
        entry.setDateCreated(created);
        entry.setFolder(folder);
        app().getDataStore().saveEntry(entry);
        return entry;
    }

    private static long date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // The month is Calendar's zero-based constant, and the time is set to 12:00:00 local time;
        // the milliseconds keep the current instant's value.
        calendar.set(year, month, day, 12, 0, 0);
        return calendar.getTimeInMillis();
    }

    /** The texts of each row of the list under root, joined by " | ". */
    private static List<String> rows(View root) {
        // The first AbsListView under root supplies the rows; every adapter position is inflated,
        // visible or not.
        AbsListView list = findList(root);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String row = texts(list.getAdapter().getView(i, null, list));
            if (!row.isEmpty()) {
                // Cuts the final " | " of three characters; for example, "March 2020 | 1 | "
                // becomes "March 2020 | 1". Rows with no visible text are skipped.
                rows.add(row.substring(0, row.length() - 3));
            }
        }
        return rows;
    }

    /**
     * Depth-first search in child order; returns null when the tree holds no AbsListView.
     */
    private static AbsListView findList(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AbsListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private static String texts(View view) {
        // An invisible or gone view adds nothing, and neither does anything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Each non-empty text ends in " | ", and rows() trims that once at the row's end;
            // newlines become spaces.
            return text.length() == 0 ? "" : text.toString().replace('\n', ' ') + " | ";
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            result.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return result.toString();
    }

    private static List<String> drawer(MainActivity activity) {
        return rows(activity.findViewById(R.id.navigation_drawer));
    }

    private static List<String> list(MainActivity activity) {
        return rows(activity.findViewById(R.id.entry_list_container));
    }

    private static String title(MainActivity activity) {
        // The title shown is the tvTitle inside the action bar's custom view, which shows the
        // section name or the search query.
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.tvTitle)).getText().toString();
    }

    /** Plays the drawer's slide to its end: the host draws no frames, which is where it moves. */
    private static void settleDrawer(MainActivity activity) {
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        // Sixty steps of 16 ms, about one second of looper time, each followed by computeScroll so
        // the drawer's slide advances. The final idle runs whatever the drawer posts once it
        // settles.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawerLayout.computeScroll();
        }
        idle();
    }

    /** Taps the drawer row whose texts start with the given caption. */
    private static void tapDrawerRow(MainActivity activity, String caption) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // The drawer is opened and settled first, so its list has laid-out rows to click.
        settleDrawer(activity);
        AbsListView list = findList(activity.findViewById(R.id.navigation_drawer));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Requiring " | " after the caption stops it from matching a longer caption that
            // starts with the same words.
            if (texts(list.getAdapter().getView(i, null, list)).startsWith(caption + " | ")) {
                // Scrolls the row into view and idles, because only laid-out rows exist as
                // children; the child index is the adapter position minus the first visible
                // position.
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                // Clicks llView when the row has it visible, otherwise tvManage if the row has
                // one, otherwise the row itself.
                View clickable = row.findViewById(R.id.llView) != null && row.findViewById(R.id.llView).getVisibility() == View.VISIBLE
                        ? row.findViewById(R.id.llView) : row.findViewById(R.id.tvManage) != null ? row.findViewById(R.id.tvManage) : row;
                clickable.performClick();
                settleDrawer(activity);
                return;
            }
        }
        // The failure lists the current drawer rows to show what was there instead.
        throw new AssertionError("no drawer row " + caption + " in " + drawer(activity));
    }

    @Test
    public void startShowsTheListAndTheDrawer() {
        entry("Apple pie", date(2020, Calendar.MARCH, 3), null);

        MainActivity activity = start();

        assertEquals("Diary", title(activity));
        // One entry from March 2020 gives Diary a count of 1 and a month header "March 2020 | 1",
        // with the entry's row right after it.
        assertEquals("Diary | 1", drawer(activity).get(0));
        List<String> rows = list(activity);
        assertEquals(rows.toString(), "March 2020 | 1", rows.get(0));
        assertTrue(rows.toString(), rows.get(1).contains("Apple pie"));
    }

    @Test
    public void drawerCountsEachSectionAndPickingARowShowsIt() {
        Folder garden = folder("Garden");
        Entry starred = entry("Starred note", date(2020, Calendar.MAY, 1), garden);
        entry("Plain note", date(2020, Calendar.MAY, 2), null);
        Entry trashed = entry("Old note", date(2020, Calendar.MAY, 3), null);
        app().getDataStore().setStarred(new long[] { starred.getId() }, true);
        // The trashed entry counts only under Trash, so Diary counts two of the three entries and
        // Favorites counts the starred one.
        app().getDataStore().setTrashed(new long[] { trashed.getId() }, true);
        MainActivity activity = start();

        List<String> sections = drawer(activity);
        assertEquals(sections.toString(), Arrays.asList("Diary | 2", "Favorites | 1", "Categories"), sections.subList(0, 3));
        // Trash, Settings and Premium are always the last three rows.
        assertEquals(sections.toString(), Arrays.asList("Trash | 1", "Settings", "Premium"), sections.subList(sections.size() - 3, sections.size()));

        tapDrawerRow(activity, "Favorites");
        assertEquals("Favorites", title(activity));
        assertTrue(list(activity).toString().contains("Starred note"));
        assertFalse(list(activity).toString().contains("Plain note"));

        tapDrawerRow(activity, "Trash");
        assertEquals("Trash", title(activity));
        assertTrue(list(activity).toString().contains("Old note"));
        assertFalse(list(activity).toString().contains("Starred note"));

        // Tapping Categories expands its group in the drawer rather than replacing the list.
        tapDrawerRow(activity, "Categories");
        List<String> rows = drawer(activity);
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Garden | 1", "Without category | 1", "Manage categories")));
        // Folders come before "Without category", and "Manage categories" follows it directly.
        assertTrue(rows.toString(), rows.indexOf("Garden | 1") < rows.indexOf("Without category | 1")
                && rows.indexOf("Without category | 1") + 1 == rows.indexOf("Manage categories"));
        tapDrawerRow(activity, "Without category");
        assertEquals("Without category", title(activity));
        assertTrue(list(activity).toString().contains("Plain note"));
        assertFalse(list(activity).toString().contains("Starred note"));
        tapDrawerRow(activity, "Garden");
        assertEquals("Garden", title(activity));
        assertTrue(list(activity).toString().contains("Starred note"));
    }

    @Test
    public void hiddenSectionsShiftTheRowsButEachRowKeepsItsSection() {
        entry("Kept", date(2020, Calendar.MAY, 1), null);
        // With Favorites hidden, the rows below it move up one place, yet tapping Trash still
        // selects DrawerItem.Trash.
        AppSettings.setNavigationDrawerStarredVisible(false);
        MainActivity activity = start();

        List<String> sections = drawer(activity);
        assertEquals(sections.toString(), Arrays.asList("Diary | 1", "Categories"), sections.subList(0, 2));
        assertFalse(sections.contains("Favorites"));
        tapDrawerRow(activity, "Trash");
        assertEquals("Trash", title(activity));
        assertEquals(DrawerItem.Trash, AppSettings.getNavigationDrawerView(activity));
    }

    @Test
    public void searchShowsOnlyMatchingEntriesWhateverTheSectionAndBackEndsIt() {
        entry("Apple pie", date(2020, Calendar.MAY, 1), null);
        entry("Pear tart", date(2020, Calendar.MAY, 2), null);
        MainActivity activity = start();
        // Neither entry is starred, so seeing "Apple pie" after the search shows that the search
        // is not limited to Favorites.
        tapDrawerRow(activity, "Favorites");

        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.miSearch);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("apple", true);
        // The query is submitted with setQuery's second argument set to true.
        idle();

        // While searching, the query is the title.
        assertEquals("apple", title(activity));
        assertTrue(list(activity).toString().contains("Apple pie"));
        assertFalse(list(activity).toString().contains("Pear tart"));

        // Back ends the search and returns to Favorites, where the unstarred entry no longer
        // shows.
        activity.onBackPressed();
        idle();
        assertEquals("Favorites", title(activity));
        assertFalse(list(activity).toString().contains("Apple pie"));
    }

    @Test
    public void groupingAndSortingRegroupAndReorderAndAreKept() {
        entry("Banana", date(2020, Calendar.JANUARY, 5), null);
        entry("Apple", date(2020, Calendar.MARCH, 5), null);
        entry("Cherry", date(2020, Calendar.JANUARY, 9), null);
        MainActivity activity = start();
        // Grouped by month, newest first.
        List<String> rows = list(activity);
        // Row 0 is the March header and row 1 its entry, so the January header with two entries is
        // row 2.
        assertEquals(rows.toString(), "March 2020 | 1", rows.get(0));
        assertEquals(rows.toString(), "January 2020 | 2", rows.get(2));

        // Clicking the custom title view opens a popup of list options. Item 3 switches to a flat
        // list, which shows as a FlatEntryListFragment and is stored as grouping "None".
        activity.getSupportActionBar().getCustomView().performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(3);
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.entry_list_container) instanceof FlatEntryListFragment);
        // A flat list has no headers, so it holds exactly the three entries.
        assertEquals(3, list(activity).size());

        activity.getSupportActionBar().getCustomView().performClick();
        // Item 7 of the same popup opens the dialog tagged "sortBy".
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(7);
        idle();
        DialogFragment sortDialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("sortBy");
        ((AlertDialog) sortDialog.getDialog()).getListView().performItemClick(null, 4, 4);
        idle();
        rows = list(activity);
        assertTrue(rows.toString(), rows.get(0).contains("Apple") && rows.get(1).contains("Banana") && rows.get(2).contains("Cherry"));

        // The choice is stored, and a new start builds the same list.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app());
        assertEquals("None", preferences.getString("EntryGrouping", null));
        assertEquals("Title", preferences.getString("EntrySortBy", null));
        // A fresh start reads the stored grouping and shows a flat list again.
        assertTrue(start().getFragmentManager().findFragmentById(R.id.entry_list_container) instanceof FlatEntryListFragment);
    }

    @Test
    public void changeLogShowsOnceAfterAnUpdate() {
        // The installed version code is set to 7, so the stored change-log version is compared
        // against it.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 7;
        // A stored 0 shows no change log.
        AppSettings.setChangeLogVersion(0);
        assertNull(start().getFragmentManager().findFragmentByTag("changelog"));

        // With 6 stored and 7 installed, the change log shows on the next start; the start after
        // that finds none, so it shows once.
        AppSettings.setChangeLogVersion(6);
        assertNotNull(start().getFragmentManager().findFragmentByTag("changelog"));
        assertNull(start().getFragmentManager().findFragmentByTag("changelog"));
    }

    @Test
    public void tagsSectionListsTagsAndTogglesAfterAnExpandedCategoriesGroup() {
        Tag travel = new Tag();
        travel.setName("Trips");
        app().getDataStore().saveTag(travel);
        Entry tagged = entry("Tagged note", date(2020, Calendar.MAY, 1), null);
        // Tags are attached after the first save and stored through updateEntry.
        tagged.setTags(new HashSet<>(Arrays.asList(travel)));
        app().getDataStore().updateEntry(tagged);
        entry("Untagged note", date(2020, Calendar.MAY, 2), null);
        MainActivity activity = start();

        // Categories is expanded first, so Tags is toggled while it follows an open group.
        tapDrawerRow(activity, "Categories");
        tapDrawerRow(activity, "Tags");
        List<String> rows = drawer(activity);
        // In the open group the tag row comes directly after Tags, and "Manage tags" follows it.
        assertEquals(rows.toString(), "Trips | 1", rows.get(rows.indexOf("Tags") + 1));
        assertEquals(rows.toString(), "Manage tags", rows.get(rows.indexOf("Tags") + 2));

        // Closing the group keeps its row, also after a restart.
        tapDrawerRow(activity, "Tags");
        rows = drawer(activity);
        assertTrue(rows.toString(), rows.contains("Tags") && !rows.contains("Trips | 1"));
        // A new start shows Tags closed as it was left, so one tap opens it, and the tag row then
        // lists only the tagged entry.
        activity = start();
        tapDrawerRow(activity, "Tags");
        tapDrawerRow(activity, "Trips");
        assertEquals("Trips", title(activity));
        assertTrue(list(activity).toString().contains("Tagged note"));
        assertFalse(list(activity).toString().contains("Untagged note"));
    }
}
