/*
 * Pages through a fixed list of entry ids with a ViewPager and shows the current entry's date in
 * the toolbar. The ids and the selected id come from the intent extras "EntryIds" and "EntryId",
 * or from the saved bundle after recreation, and onSaveInstanceState writes them back under the
 * same keys. Every load passes through loadEntryAt: it fetches the entry from the repository,
 * styles the title, and calls the onEntryLoaded hook for subclasses. If the entry is gone, its id
 * is dropped and the pager moves to a neighbour, or finishes when no other entry is left. A local
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, reacts to changes in
 * appearance, background and date-visibility settings.
 */
package net.dalbetro.android.mydiary.controller.entry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.prefs.DateFormatter;
import net.dalbetro.android.mydiary.task.ShareEntriesTask;
import net.dalbetro.android.mydiary.task.ShowEntryInfoTask;
import net.dalbetro.android.util.ArrayUtils;
import net.dalbetro.android.util.CustomTypefaceSpan;
import net.dalbetro.android.util.Fonts;
import net.dalbetro.android.util.ScaledSizeSpan;
import net.dalbetro.android.util.ThemeUtils;

public class EntryPagerActivity extends BaseActivity implements ViewPager.OnPageChangeListener, EntryViewFragment.EntryCallbacks {
    private ViewPager pager;
    /**
     * Ordered ids that back the pager, one page per position. This same list object is passed to
     * the adapter in onCreate, and removeCurrentEntry edits it in place.
     */
    private ArrayList<Long> entryIds;
    /**
     * Position of the shown entry in entryIds. It is -1 when the requested id was not in the list.
     */
    private int currentIndex;
    /**
     * Theme action bar size, read once in onCreate. applyTitle scales the title to a third of it
     * and the subtitle to a quarter.
     */
    private float actionBarSize;

    /**
     * Reset by applyTitle for each new title, so the layout listener may restyle that title once.
     */
    private boolean titleSpanApplied = false;

    /**
     * An appearance change only sets a flag that refreshIfAppearanceChanged applies later. A
     * black-background change requests a recreate, because the theme is chosen in onCreate. A
     * date-visibility change reloads the current entry to rebuild or blank the title.
     */
    private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("net.dalbetro.android.mydiary.ACTION_ENTRY_APPEARANCE_CHANGED")) {
                    markAppearanceChanged();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.ACTION_ENTRY_BLACK_BACKGROUND_CHANGED")) {
                    requestRecreate();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.ENTRY_DATE_VISIBILITY_CHANGED")) {
                    reloadCurrentEntry();
                }
            }
        }
    };

    /**
     * Uses the same dark-plus-night condition as onCreate: the fixed dark title color goes with
     * the black theme, otherwise the app theme's action bar title color is used.
     */
    private int getToolbarTitleColor() {
        if (AppSettings.getResolvedBackground() == DiaryConstants.ThemeMode.Dark
                && AppSettings.isNightMode()) {
            return getResources().getColor(R.color.action_bar_title_dark);
        } else {
            return AppSettings.getAppTheme().getActionBarTitleColor(this);
        }
    }

    /**
     * Set by the receiver and consumed by refreshIfAppearanceChanged, so several changes made in
     * the meantime lead to a single page refresh.
     */
    private boolean appearanceChanged = false;

    private void markAppearanceChanged() {
        appearanceChanged = true;
    }

    /**
     * Called after each successful load and after notifyEntryChanged. It is empty here, and
     * ViewEntryActivity overrides it to toggle menu items.
     */
    protected void onEntryLoaded(Entry entry) {
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.dalbetro.android.mydiary.ACTION_ENTRY_APPEARANCE_CHANGED");
        intentFilter.addAction("net.dalbetro.android.mydiary.ACTION_ENTRY_BLACK_BACKGROUND_CHANGED");
        intentFilter.addAction("net.dalbetro.android.mydiary.ENTRY_DATE_VISIBILITY_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(changeReceiver, intentFilter);
    }

    /**
     * Applies the title typeface to the toolbar title once, after a layout pass.
     */
    private void installTitleListener() {
        ViewGroup toolbar = getToolbar();
        if (toolbar != null) {
            ViewTreeObserver viewTreeObserver = toolbar.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    Toolbar toolbar = getToolbar();
                    // Only a truncated title is restyled, at most once per applyTitle call. The
                    // listener is never removed, so it keeps checking on every later layout pass.
                    if (!titleSpanApplied && toolbar != null && toolbar.isTitleTruncated()) {
                        titleSpanApplied = true;

                        CharSequence title = toolbar.getTitle();
                        if (title != null) {
                            SpannableString spannableTitle = new SpannableString(title);
                            spannableTitle.setSpan(new CustomTypefaceSpan(Fonts.getTitleTypeface()), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            toolbar.setTitle(spannableTitle);
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean handleDoubleTap(int id) {
        // No double-tap action by default. ViewEntryActivity overrides this.
        return false;
    }

    @Override
    public void handleSingleTap(int id) {
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeReceiver);
    }

    /**
     * A position of -1 or past the end is treated like a deleted entry. For example, with ids [5,
     * 8] at position 1 and entry 8 gone, id 8 is removed, the index drops to 0 and entry 5 is
     * shown.
     */
    private void loadEntryAt(int position) {
        Entry diaryEntry = position != -1 && position < entryIds.size() ? repository.getEntry(entryIds.get(position)) : null;
        if (diaryEntry != null) {
            applyTitle(diaryEntry);
            onEntryLoaded(diaryEntry);
        } else {
            removeCurrentEntry();
        }
    }

    private int indexOfEntry(long id) {
        for (int i = 0; i < entryIds.size(); i++) {
            // The Long is unboxed against the primitive id, so values are compared, not
            // references.
            if (entryIds.get(i) == id) {
                return i; }
        }
        return -1;
    }

    /**
     * Assumes currentIndex is a valid position in entryIds.
     */
    protected long getCurrentEntryId() {
        return entryIds.get(currentIndex);
    }

    protected void refreshIfAppearanceChanged() {
        if (appearanceChanged) {
            appearanceChanged = false;
            // Makes the adapter rebuild its pages so they take on the new appearance.
            pagerAdapter.notifyDataSetChanged();
        }
    }

    protected void removeCurrentEntry() {
        // For example, with ids [3, 7, 9] at index 2, id 9 is removed and the index becomes 1, so
        // entry 7 shows. Removing from the middle keeps the index, so the following entry slides
        // into place. With one entry left, or an invalid index, the activity finishes instead.
        if (entryIds.size() > 1 && currentIndex >= 0 && currentIndex < entryIds.size()) {
            entryIds.remove(currentIndex); // Remove current entry
            if (currentIndex == entryIds.size()) { // Select previous item if the last entry removed
                currentIndex--;
            }
            reloadCurrentEntry();
            pagerAdapter.notifyDataSetChanged();
        } else {
            finish();
        }
    }

    protected void reloadCurrentEntry() {
        loadEntryAt(currentIndex);
    }

    protected void notifyEntryChanged() {
        Entry diaryEntry = repository.getEntry(getCurrentEntryId());
        if (diaryEntry != null) {
            onEntryLoaded(diaryEntry);
        }
    }

    @Override
    public long getEntryId(int position) {
        // Positions past the end give -1 here and null in getEntry.
        return entryIds.size() > position ? entryIds.get(position) : -1 ;
    }

    @Override
    public Entry getEntry(int position) {
        return entryIds.size() > position ? repository.getEntry(entryIds.get(position)) : null;
    }

    /**
     * Created in onCreate over entryIds and used by refreshIfAppearanceChanged and
     * removeCurrentEntry to redraw pages.
     */
    protected EntryPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (AppSettings.getResolvedBackground() == DiaryConstants.ThemeMode.Dark && AppSettings.isNightMode()) {
            setTheme(R.style.NightTheme_EntryBlack);
            ThemeUtils.applyStatusBarColor(this, true);
        }
        setContentView(R.layout.activity_view_entry);
        setupToolbar();
        installTitleListener();

        if (AppSettings.getResolvedBackground() == DiaryConstants.ThemeMode.Dark && AppSettings.isNightMode()) {
            findViewById(R.id.mainLayout).setBackgroundColor(getResources().getColor(android.R.color.black));
        }

        setHomeAsUp(true);
        registerReceiver();

        long[] ids;
        long id;
        // A recreated activity uses its saved bundle instead of the intent, so pages removed
        // earlier stay removed.
        if (savedInstanceState != null) {
            ids = savedInstanceState.getLongArray("EntryIds");
            id = savedInstanceState.getLong("EntryId");
        } else {
            ids = getIntent().getExtras().getLongArray("EntryIds");
            id = getIntent().getExtras().getLong("EntryId");
        }

        entryIds = new ArrayList<>(ids.length);
        ArrayUtils.fillCollection(ids, entryIds);
        // Gives -1 if the requested id is not in the list.
        currentIndex = indexOfEntry(id);
        pagerAdapter = new EntryPagerAdapter(this, entryIds);
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(currentIndex);
        // The listener is attached after setCurrentItem, so onPageSelected is not called for the
        // first page. That page is loaded from onCreateOptionsMenu instead.
        pager.addOnPageChangeListener(this);

        // Read after the layout is set up. applyTitle needs it before the first title is built.
        actionBarSize = ThemeUtils.getThemeDimension(this, R.attr.actionBarSize, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored before the reload so onEntryLoaded in a subclass can find its items.
        optionsMenu = menu;
        reloadCurrentEntry();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ignores menu selections while paused and reports them as not handled.
        if (isPaused()) return false;

        long entryId = getCurrentEntryId();
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {          // Close
            finish();
            return true;
        } else if (itemId == R.id.miInfo) {          // Show entry properties
            reapplyFixedLanguage();
            new ShowEntryInfoTask(this, entryId).execute();
            return true;
        } else if (itemId == R.id.miShare) {           // Share entry
            new ShareEntriesTask(this, entryId, 2001).execute();
            return true;
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLongArray("EntryIds", ArrayUtils.toLongArray(entryIds));
        // The id is saved rather than the index, and onCreate looks its position up again after
        // restore.
        outState.putLong("EntryId", entryIds.get(currentIndex));
    }

    /**
     * Sets the entry date and time in the action bar.
     *
     * @param entry The entry to extract date and time from.
     */
    private void applyTitle(Entry entry) {
        // Cleared so the layout listener can restyle this new title once.
        titleSpanApplied = false;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (AppSettings.isEntryDateVisible()) {
                // The date shown follows the sort field: the created date when sorting by Created,
                // otherwise the updated date.
                Calendar date = AppSettings.getEntrySortByDate(this) == DiaryConstants.DateSortField.Created ? entry.getDateCreated() : entry.getDateUpdated();
                String title = DateFormatter.formatStyledDate(DiaryConstants.DateStyle.Long, date);
                String subtitle = DateFormatter.formatDateWithTime(DiaryConstants.DateStyle.Long, date);

                SpannableString spannableTitle = new SpannableString(title);
                spannableTitle.setSpan(new CustomTypefaceSpan(Fonts.getDateTypeface()), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // For example, an actionBarSize of 168 gives 56 for the title span here and 42 for
                // the subtitle span below.
                spannableTitle.setSpan(new ScaledSizeSpan(actionBarSize / 3), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableTitle.setSpan(new ForegroundColorSpan(getToolbarTitleColor()), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionBar.setTitle(spannableTitle);

                SpannableString spannableSubtitle = new SpannableString(subtitle);
                spannableSubtitle.setSpan(new ScaledSizeSpan(actionBarSize / 4), 0, spannableSubtitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableSubtitle.setSpan(new ForegroundColorSpan(getToolbarTitleColor()), 0, spannableSubtitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionBar.setSubtitle(spannableSubtitle);

            } else {
                // With the date hidden, both the title and subtitle are blanked rather than left
                // showing the previous entry's date.
                actionBar.setTitle("");
                actionBar.setSubtitle("");
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The index is updated before loading, so a missing entry is removed at the newly selected
        // position.
        currentIndex = position;
        loadEntryAt(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
