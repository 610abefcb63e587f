/*
 * Turns the rows of an entry cursor into sort keys for the entry list, and records which months
 * occur and the earliest and latest entry time. prepare() clears the month flags and bounds and
 * reads the drawer filter, grouping, date field and sort direction from AppSettings. isFilteredOut
 * and indexEntry act on the cursor's current row and are left to subclasses to call; indexEntry
 * puts a Comparable sort item, with the row's position and id, into the given ValueMap. Every sort
 * item extends SortItemBase, whose date-then-id comparison is the last step of each ordering, and
 * the getters read back the results after indexing.
 */
package net.dalbetro.android.mydiary.controller.entrylist;

import android.app.Activity;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.controller.base.CursorResultHandler;
import net.dalbetro.android.mydiary.model.EntryCursor;
import net.dalbetro.android.mydiary.DiaryConstants.DateGrouping;
import net.dalbetro.android.mydiary.DiaryConstants.DateSortField;
import net.dalbetro.android.mydiary.DiaryConstants.DrawerItem;
import net.dalbetro.android.mydiary.DiaryConstants.GroupBy;
import net.dalbetro.android.mydiary.DiaryConstants.SortOrder;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.prefs.FolderNames;
import net.dalbetro.android.util.ArrayUtils;
import net.dalbetro.android.util.CompareUtils;

/**
 * Collects per-entry sort keys and date bounds for the current list view. Call prepare() before
 * indexing: it clears the month flags and bounds, loads the view settings and, during a search,
 * the matching ids that isFilteredOut reads.
 */
public abstract class EntryIndexer extends CursorResultHandler<EntryCursor> {
    /**
     * Earliest and latest timestamps seen by indexEntry; reset() sets them to the opposite
     * extremes so that the first indexed entry sets both.
     */
    private long minTime;
    private long maxTime;
    /**
     * Ids that match the search query; prepare() loads them only when a search is active, so the
     * field stays null outside a search.
     */
    private Set<Long> searchMatchIds;

    /**
     * One flag per Calendar.MONTH value, 0 for January to 11 for December, set when any indexed
     * entry falls in that month of any year.
     */
    protected boolean[] monthFlags = new boolean[12];
    protected boolean searchMode = false;
    protected DrawerItem filterType = AppSettings.defaultNavigationView;
    protected long folderId = 0;
    protected long tagId = 0;
    protected DateGrouping viewMode = AppSettings.defaultGroupBy;
    protected GroupBy groupMode = AppSettings.defaultSortBy;
    protected DateSortField dateType = AppSettings.defaultSortByDate;
    protected SortOrder sortDirection = AppSettings.defaultSortDirection;
    protected Activity activity;
    protected EntryCursor entryCursor;
    protected List<Long> entryIds;
    protected Collator collator;

    public EntryIndexer(Activity activity, EntryCursor entryCursor) {
        this.activity = activity;
        this.entryCursor = entryCursor;
        // The cursor's row count only sets the initial capacity of the list.
        this.entryIds = new ArrayList<>(entryCursor.getCount());
        // A Collator for the default locale, shared by every title sort item so that titles
        // compare by locale rules rather than by raw char order.
        this.collator = Collator.getInstance();
    }

    private void reset() {
        Arrays.fill(monthFlags, false);
        // Long.MAX_VALUE and Long.MIN_VALUE mark "nothing indexed", which getEarliestTime and
        // getLatestTime test for.
        minTime = Long.MAX_VALUE;
        maxTime = Long.MIN_VALUE;
    }

    /**
     * Builds the sort key for the cursor's current row from groupMode. Each item type is
     * Comparable only to its own type, so all items indexed under one setting must come from the
     * same branch.
     */
    private Object createSortItem() {
        // In the Folders drawer view outside a search, isFilteredOut keeps only entries of
        // folderId. Folder grouping therefore falls back to date order, and FolderAndTitle to
        // title order.
        if (filterType == DrawerItem.Folders && !searchMode) {
            switch (groupMode) {
                case Date:
                case Folder:
                    return new EntryIndexer.DateSortItem(entryCursor, dateType, sortDirection);
                case Title:
                case FolderAndTitle:
                    return new EntryIndexer.TitleSortItem(entryCursor, dateType, sortDirection, collator);
                case Tag:
                    return new EntryIndexer.TagSortItem(entryCursor, dateType, sortDirection);
                // Any other groupMode value yields a null key.
                default:
                    return null;
            }
        } else {
            switch (groupMode) {
                case Date:
                    return new EntryIndexer.DateSortItem(entryCursor, dateType, sortDirection);
                case Folder:
                    return new FolderSortItem(entryCursor, dateType, sortDirection);
                case Title:
                    return new TitleSortItem(entryCursor, dateType, sortDirection, collator);
                case FolderAndTitle:
                    return new FolderTitleSortItem(entryCursor, dateType, sortDirection, collator);
                case Tag:
                    return new TagSortItem(entryCursor, dateType, sortDirection);
                default:
                    return null;
            }
        }
    }

    protected void indexEntry(ValueMap callback) {
        Calendar entryDate;

        // This one date field picks the month, the bounds and, in SortItemBase, the sort date, so
        // all three agree.
        if (dateType == DateSortField.Created) {
            entryDate = entryCursor.getDateCreated();
        } else {
            entryDate = entryCursor.getDateUpdated();
        }

        // Calendar.MONTH is zero-based: a March entry sets monthFlags[2].
        int month = entryDate.get(Calendar.MONTH);
        monthFlags[month] = true;
        // The sort item reads the cursor's current row, so the cursor must still be positioned on
        // this entry; its position is stored so the row can be found again.
        callback.put(createSortItem(), new PositionAndId(entryCursor.getPosition(), entryCursor.getId()));

        long timestamp = entryDate.getTimeInMillis();

        // Example: entries at 500 and 200 ms leave minTime at 200 and maxTime at 500; a single
        // entry makes the two equal.
        if (minTime > timestamp) {
            minTime = timestamp;
        }

        if (maxTime < timestamp) {
            maxTime = timestamp;
        }
    }

    private void loadSearchMatchIds() {
        MyDiaryApp app = (MyDiaryApp) activity.getApplication();
        searchMatchIds = app.getDataStoreFor(activity).searchEntryIds(AppSettings.getSearchQuery(activity));
    }

    /**
     * All view settings are read in one step, so one indexing pass uses a consistent snapshot.
     * viewMode comes from getEntryGroupBy, and groupMode, which picks the sort item, comes from
     * getEntrySortBy.
     */
    private void loadSettings() {
        searchMode = AppSettings.hasSearchQuery(activity);
        filterType = AppSettings.getNavigationDrawerView(activity);
        // Folder and tag ids stay 0 unless their drawer view is selected, so isFilteredOut never
        // compares against a stale id.
        folderId = (filterType == DrawerItem.Folders) ? AppSettings.getNavigationDrawerFolderId(activity) : 0;
        tagId = (filterType == DrawerItem.Tags) ? AppSettings.getNavigationDrawerTagId(activity) : 0;
        viewMode = AppSettings.getEntryGroupBy(activity);
        groupMode = AppSettings.getEntrySortBy(activity);
        dateType = AppSettings.getEntrySortByDate(activity);
        sortDirection = AppSettings.getEntrySortByDateDirection(activity);
    }

    /**
     * Orders only by the chosen date and then by entry id.
     */
    private static class DateSortItem extends SortItemBase implements Comparable<DateSortItem> {
        public DateSortItem(EntryCursor entryCursor, DateSortField dateType, SortOrder sortDirection) {
            super(entryCursor, dateType, sortDirection);
        }

        @Override
        public int compareTo(DateSortItem other) {
            return compareWith(other);
        }
    }

    private static class TitleSortItem extends SortItemBase implements Comparable<TitleSortItem> {
        private String title;
        private Collator collator;

        public TitleSortItem(EntryCursor entryCursor, DateSortField dateType, SortOrder sortDirection, Collator collator) {
            super(entryCursor, dateType, sortDirection);
            title = entryCursor.getTitle();
            this.collator = collator;
        }

        @Override
        public int compareTo(TitleSortItem other) {
            // An empty title sorts after every non-empty one. Two empty titles go on to the
            // collator, which reports them equal, so the date and id tie-break decides.
            if (title.isEmpty() != other.title.isEmpty()) {
                return title.isEmpty() ? 1 : -1;
            } else {
                int result = collator.compare(title, other.title);
                if (result == 0) {
                    result = compareWith(other);
                }
                return result;
            }
        }
    }

    /**
     * Orders by folder name, then title, then date and id, with empty names and empty titles
     * placed last at their level.
     */
    private static class FolderTitleSortItem extends SortItemBase implements Comparable<FolderTitleSortItem> {
        private String folderName;
        private String title;
        private Collator collator;

        public FolderTitleSortItem(EntryCursor entryCursor, DateSortField dateType, SortOrder sortDirection, Collator collator) {
            super(entryCursor, dateType, sortDirection);
            folderName = FolderNames.nameOfEntry(entryCursor);
            title = entryCursor.getTitle();
            this.collator = collator;
        }

        @Override
        public int compareTo(FolderTitleSortItem other) {
            if (folderName.isEmpty() != other.folderName.isEmpty()) {
                return !folderName.isEmpty() ? -1 : 1;
            } else {
                // Folder names use String.compareTo, which is case-sensitive and orders by UTF-16
                // code units; only titles go through the collator.
                int result = folderName.compareTo(other.folderName);
                if (result == 0) {
                    if (title.isEmpty() != other.title.isEmpty()) {
                        return title.isEmpty() ? 1 : -1;
                    } else {
                        result = collator.compare(title, other.title);
                        if (result == 0) {
                            result = compareWith(other);
                        }
                    }
                }
                return result;
            }
        }
    }

    private static class FolderSortItem extends SortItemBase implements Comparable<FolderSortItem> {
        private String folderName;

        public FolderSortItem(EntryCursor entryCursor, DateSortField dateType, SortOrder sortDirection) {
            super(entryCursor, dateType, sortDirection);
            folderName = FolderNames.nameOfEntry(entryCursor);
        }

        @Override
        public int compareTo(FolderSortItem other) {
            if (folderName.isEmpty() != other.folderName.isEmpty()) {
                return folderName.isEmpty() ? 1 : -1;
            } else {
                int result = folderName.compareTo(other.folderName);
                return result != 0 ? result : compareWith(other);
            }
        }
    }

    private static class TagSortItem extends SortItemBase implements Comparable<TagSortItem> {
        private String tagName;

        public TagSortItem(EntryCursor entryCursor, DateSortField dateType, SortOrder sortDirection) {
            super(entryCursor, dateType, sortDirection);
            tagName = entryCursor.getTagNames();
        }

        @Override
        public int compareTo(TagSortItem other) {
            if (tagName.isEmpty() != other.tagName.isEmpty()) {
                return tagName.isEmpty() ? 1 : -1;
            } else {
                // Entries are ordered by the whole string that getTagNames returned, with empty
                // strings already sent last.
                int result = tagName.compareTo(other.tagName);
                return result != 0 ? result : compareWith(other);
            }
        }
    }

    /**
     * Holds the date and id that every sort item falls back on; the date is taken from the same
     * field that indexEntry uses for months and bounds.
     */
    private static class SortItemBase {
        private long entryId;
        private SortOrder direction;
        private long sortDate;

        public SortItemBase(EntryCursor entryCursor, DateSortField dateType, SortOrder sortDirection) {
            entryId = entryCursor.getId();
            direction = sortDirection;

            if (dateType == DateSortField.Created) {
                sortDate = entryCursor.getDateCreatedTime();
            } else {
                sortDate = entryCursor.getDateUpdatedTime();
            }
        }

        /**
         * The negated date comparison puts the newest first by default, and OldestFirst flips it.
         * Example: for items dated 100 and 200, the one at 100 compares as 1 and sorts after; with
         * OldestFirst it compares as -1. Equal dates fall back to ascending id, which the
         * direction never flips.
         */
        protected int compareWith(SortItemBase other) {
            int result = - CompareUtils.compare(sortDate, other.sortDate);
            if (result != 0) {
                if (direction == SortOrder.OldestFirst) {
                    result = -result;
                }
            } else {
                result = CompareUtils.compare(entryId, other.entryId);
            }
            return result;
        }
    }

    // Returns true when the current entry is to be left out of the list.
    protected boolean isFilteredOut() {
        // During a search the drawer filter is ignored, and searchMatchIds must already be loaded
        // by prepare().
        if (searchMode) {
            return !searchMatchIds.contains(entryCursor.getId());
        }

        // Trashed entries appear only in the Trash view. Every other listed view drops them, and
        // Starred, Folders and Tags each add their own test.
        switch (filterType) {
            case All:
                return entryCursor.isTrashed();
            case Starred:
                return entryCursor.isTrashed() || !entryCursor.isStarred();
            case Folders:
                return entryCursor.isTrashed() || entryCursor.getFolderId() != folderId;
            case Tags:
                return entryCursor.isTrashed() || !entryCursor.hasTag(tagId);
            case Trash:
                return !entryCursor.isTrashed();
            // Any other drawer value keeps every entry, trashed or not.
            default:
                return false;
        }
    }

    /**
     * Must run before each indexing pass, because indexEntry only adds to the flags and bounds and
     * never clears them.
     */
    public void prepare() {
        reset();
        loadSettings();

        if (searchMode) {
            loadSearchMatchIds();
        }
    }

    /**
     * Collects ids whose chosen date lies between from and to, inclusive at both ends. It uses the
     * dateType from the last prepare() and visits whatever entries handleResult passes to the
     * callback.
     */
    public long[] getIdsInRange(long from, long to) {
        final List<Long> ids = new ArrayList<>(entryIds.size());
        handleResult(new Callback<EntryCursor>() {
            @Override
            public void accept(EntryCursor entry) {
                Calendar date;
                if (EntryIndexer.this.dateType == DateSortField.Created) {
                    date = entry.getDateCreated();
                } else {
                    date = entry.getDateUpdated();
                }

                // Example: with from 1000 and to 2000, entries at 1000 and 2000 are kept and an
                // entry at 2001 is dropped.
                if (date.getTimeInMillis() >= from && date.getTimeInMillis() <= to) {
                    ids.add(entry.getId());
                }
            }
        });
        return ArrayUtils.toLongArray(ids);
    }

    public int getSize() {
        return entryIds != null ? entryIds.size() : 0;
    }

    public long[] getEntryIds() {
        return entryIds != null ? ArrayUtils.toLongArray(entryIds) : new long[]{ };
    }

    /**
     * Returns the live array, so a later prepare() also clears the flags a caller is holding.
     */
    public boolean[] getMonthFlags() {
        return monthFlags;
    }

    public long getLatestTime() {
        // Falls back to the current time when nothing has been indexed since prepare(). Before any
        // prepare() the field still holds its default of 0, and 0 is returned.
        return maxTime != Long.MIN_VALUE ? maxTime : Calendar.getInstance().getTimeInMillis();
    }

    public long getEarliestTime() {
        return minTime != Long.MAX_VALUE ? minTime : Calendar.getInstance().getTimeInMillis();
    }
}
