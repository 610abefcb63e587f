/*
 * Builds the grouped view of a diary entry cursor for an expandable list. prepare walks each
 * cursor row that is not filtered out and files it under a key chosen from the grouping mode, view
 * mode and drawer. It then turns the sorted key map into a list of titled groups of cursor
 * positions. Group order comes from each key's compareTo, which the TreeMap applies, and entry ids
 * are appended in that same order. Lookups move the one shared cursor to a stored position, and
 * reset closes it.
 */
package net.dalbetro.android.mydiary.controller.entrylist;

import android.app.Activity;
import android.content.Context;

import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.CursorResultHandler;
import net.dalbetro.android.mydiary.model.EntryCursor;
import net.dalbetro.android.mydiary.prefs.FolderNames;
import net.dalbetro.android.util.CompareUtils;
import net.dalbetro.android.util.DateUtils;
import net.dalbetro.android.util.StringUtils;

public class ExpandableEntryAdapter extends EntryIndexer {
    /**
     * Holds groups in key order as filled by fillGroups; each group stores cursor positions, not
     * copies of rows.
     */
    private ArrayList<Group> groups;
    /**
     * Formats the first and last day in week group titles.
     */
    private DateFormat dateFormat;

    public ExpandableEntryAdapter(Activity activity, EntryCursor entryCursor) {
        super(activity, entryCursor);
        groups = new ArrayList<>();
        // Use the medium date format only when it contains letters, otherwise the short one
        dateFormat = StringUtils.containsLetter(android.text.format.DateFormat.getMediumDateFormat(activity).format(Calendar.getInstance().getTime())) ?
                android.text.format.DateFormat.getMediumDateFormat(activity) : android.text.format.DateFormat.getDateFormat(activity);
    }

    /**
     * Maps a group and child index to the stored cursor position, e.g. child 2 of group 0 returns
     * the third position recorded in the first group.
     */
    private int getChildId(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getEntryPositions().get(childPosition);
    }

    @Override
    public void prepare() {
        super.prepare();

        GroupMap groupMap = new GroupMap();
        // The map must be complete before fillGroups reads it, because group order is only final
        // once every key is in the TreeMap.
        groupEntries(groupMap);
        fillGroups(groupMap);
    }

    public void reset() {
        // After this call the cursor is closed, so getEntry and handleResult must not be used on
        // this adapter.
        entryCursor.close();
    }

    public int getGroupCount() {
        return groups.size();
    }

    public String getGroupName(int groupPosition) {
        return groups.get(groupPosition).getTitle();
    }

    /**
     * Indexes only rows for which isFilteredOut() returns false. An empty cursor leaves the map and
     * the groups empty.
     */
    private void groupEntries(GroupMap groupMap) {
        if (entryCursor.moveToFirst()) {
            do {
                if (!isFilteredOut()) {
                    // Rows whose keys compare as equal share one ValueMap, since the TreeMap
                    // treats them as the same key.
                    Object key = createGroupKey();

                    CursorResultHandler.ValueMap value = groupMap.get(key);
                    if (value == null) {
                        value = new CursorResultHandler.ValueMap();
                        groupMap.put(key, value);
                    }
                    // Adds the current row to that group's value map, which fillGroups later reads
                    // as position and id pairs.
                    indexEntry(value);
                }
            } while (entryCursor.moveToNext());
        }
    }

    /**
     * Returns a Comparable key for the current row; one pass yields keys of only one class, since
     * each compareTo accepts only its own type. A null key from the default branches would make
     * the TreeMap put throw NullPointerException.
     */
    private Object createGroupKey() {
        Object key;

        // In the Folders drawer outside searchMode, FolderAndTitle groups by title and Folder
        // groups by date. Elsewhere both group by folder name.
        if ((filterType == DiaryConstants.DrawerItem.Folders) && !searchMode) {
            switch (groupMode) {
                case Title:
                case FolderAndTitle:
                    key = new TitleGroupKey(activity, entryCursor.getTitle(), collator);
                    break;
                case Date:
                case Folder:
                    if (dateType == DiaryConstants.DateSortField.Created) {
                        key = createDateGroup(entryCursor.getDateCreated());
                    } else {
                        key = createDateGroup(entryCursor.getDateUpdated());
                    }
                    break;
                case Tag:
                    key = new TagGroupKey(activity, entryCursor.getTagNames());
                    break;
                default:
                    key = null;
            }
        } else {
            switch (groupMode) {
                case Date:
                    if (dateType == DiaryConstants.DateSortField.Created) {
                        key = createDateGroup(entryCursor.getDateCreated());
                    } else {
                        key = createDateGroup(entryCursor.getDateUpdated());
                    }
                    break;
                case Folder:
                case FolderAndTitle:
                    key = new FolderGroupKey(activity, FolderNames.nameOfEntry(entryCursor));
                    break;
                case Title:
                    key = new TitleGroupKey(activity, entryCursor.getTitle(), collator);
                    break;
                case Tag:
                    key = new TagGroupKey(activity, entryCursor.getTagNames());
                    break;
                default:
                    key = null;
            }
        }

        return key;
    }

    /**
     * Picks the key granularity from viewMode; the sort direction is stored in each key so the
     * TreeMap yields newest or oldest groups first.
     */
    private Object createDateGroup(Calendar timestamp) {
        Object key;

        switch (viewMode) {
            case Year:
                key = new YearGroupKey(timestamp.get(Calendar.YEAR), sortDirection);
                break;
            case Month:
                key = new MonthGroupKey(activity, timestamp, sortDirection);
                break;
            case Week:
                // The week key starts on the first day of the entry's week, so entries of one
                // week share a key.
                Calendar weekStart = (Calendar) timestamp.clone();
                // Steps back to the week start: a Wednesday (4) with Monday (2) as first day gives
                // (4 - 2 + 7) % 7 = 2 days back, and a Sunday (1) gives 6 days back. The +7 keeps
                // the value non-negative.
                weekStart.add(Calendar.DATE, -((weekStart.get(Calendar.DAY_OF_WEEK) - weekStart.getFirstDayOfWeek() + 7) % 7));
                key = new WeekGroupKey(dateFormat, weekStart.get(Calendar.YEAR), weekStart.get(Calendar.MONTH),
                        weekStart.get(Calendar.DAY_OF_MONTH), sortDirection);
                break;
            default:
                key = null;
        }

        return key;
    }

    /**
     * Iterates keys in TreeMap order, so the groups list and entryIds both follow the keys'
     * compareTo. Within a group, rows follow the iteration order of the ValueMap's values, and the
     * title is the key's toString.
     */
    private void fillGroups(GroupMap groupMap) {
        for (Object key : groupMap.keySet()) {
            List<Integer> entries = new ArrayList<>(groupMap.get(key).size());
            for (CursorResultHandler.PositionAndId positionAndId : groupMap.get(key).values()) {
                entries.add(positionAndId.getPosition());
                entryIds.add(positionAndId.getId());
            }

            groups.add(new Group(key.toString(), entries));
        }
    }

    @Override
    protected void handleResult(CursorResultHandler.Callback<EntryCursor> callback) {
        for (Group group : groups) {
            for (int position : group.getEntryPositions()) {
                if (entryCursor.moveToPosition(position)) {
                    callback.accept(entryCursor);
                }
            }
        }
    }

    public int getChildCount(int groupPosition) {
        return groups.get(groupPosition).getEntryPositions().size();
    }

    public int getSize() {
        // Counts the ids in entryIds, to which fillGroups adds one per grouped row.
        return entryIds.size();
    }

    public EntryCursor getEntry(int groupPosition, int childPosition) {
        // Moves the shared cursor and returns it, so a cursor got from an earlier call now points
        // at this row too.
        entryCursor.moveToPosition(getChildId(groupPosition, childPosition));
        return entryCursor;
    }

    /**
     * Keys sort by their own compareTo, and keys that compare equal merge into one group.
     */
    private static class GroupMap extends TreeMap<Object, CursorResultHandler.ValueMap> {}

    private static class Group {
        private String title;
        private List<Integer> entryPositions;

        public Group(String title, List<Integer> entryPositions) {
            this.title = title;
            this.entryPositions = entryPositions;
        }

        public List<Integer> getEntryPositions() {
            return entryPositions;
        }

        public String getTitle() {
            return title;
        }
    }

    private static class YearGroupKey implements Comparable<YearGroupKey> {
        private int year;
        private DiaryConstants.SortOrder sortOrder;

        public YearGroupKey(int year, DiaryConstants.SortOrder sortOrder) {
            this.year = year;
            this.sortOrder = sortOrder;
        }

        /**
         * Years ascend unless NewestFirst negates the result, e.g. 2021 sorts before 2023, or
         * after it when newest first.
         */
        public int compareTo(YearGroupKey other) {
            int result = CompareUtils.compare(year, other.year);
            return (sortOrder == DiaryConstants.SortOrder.NewestFirst ? -result : result);
        }

        public String toString() {
            return "" + year;
        }
    }

    private static class MonthGroupKey implements Comparable<MonthGroupKey> {
        private Context context;
        private int year;
        private int month;
        private long timeMillis;
        private DiaryConstants.SortOrder sortOrder;

        public MonthGroupKey(Context context, Calendar timestamp, DiaryConstants.SortOrder sortOrder) {
            this.context = context;
            this.year = timestamp.get(Calendar.YEAR);
            this.month = timestamp.get(Calendar.MONTH);
            // The instant is used only for the title; comparison uses year and month, so any two
            // days of one month give equal keys.
            this.timeMillis = timestamp.getTimeInMillis();
            this.sortOrder = sortOrder;
        }

        public int compareTo(MonthGroupKey other) {
            int result;

            if (year < other.year) {
                result = -1;
            } else {
                if (year > other.year) {
                    result = 1;
                } else {
                    if (month < other.month) {
                        result = -1;
                    } else {
                        if (month > other.month) {
                            result = 1;
                        } else {
                            result = 0;
                        }
                    }
                }
            }

            return (sortOrder == DiaryConstants.SortOrder.NewestFirst ? -result : result);
        }

        public String toString() {
            return DateUtils.formatMonth(context, timeMillis);
        }
    }

    private static class WeekGroupKey implements Comparable<WeekGroupKey> {
        Calendar startDate;
        Calendar endDate;
        DateFormat dateFormat;
        private DiaryConstants.SortOrder sortOrder;

        public WeekGroupKey(DateFormat dateFormat, int year, int month, int day,
                            DiaryConstants.SortOrder sortOrder) {
            this.dateFormat = dateFormat;
            startDate = Calendar.getInstance();
            // Starting from time zero gives every key the same time-of-day fields, so compareTo on
            // startDate depends only on the date.
            startDate.setTimeInMillis(0);
            startDate.set(year, month, day);

            endDate = (Calendar) startDate.clone();
            // Six days after the start, so the title spans seven days inclusive.
            endDate.add(Calendar.DATE, 6);

            this.sortOrder = sortOrder;
        }

        public int compareTo(WeekGroupKey other) {
            int result = startDate.compareTo(other.startDate);
            return (sortOrder == DiaryConstants.SortOrder.NewestFirst ? -result : result);
        }

        @Override
        public String toString() {
            return String.format("%s - %s", dateFormat.format(startDate.getTime()), dateFormat.format(endDate.getTime()));
        }
    }

    private static class FolderGroupKey implements Comparable<FolderGroupKey> {
        private Context context;
        private String folderName;

        public FolderGroupKey(Context context, String folderName) {
            this.context = context;
            this.folderName = folderName;
        }

        public int compareTo(FolderGroupKey other) {
            int result;

            // Non-empty names sort before the empty name, which is shown as without_category; the
            // rest compare by String.compareTo, which is case-sensitive.
            if (folderName.isEmpty() != other.folderName.isEmpty()) {
                result = (folderName.isEmpty() ? 1 : -1);
            } else {
                result = folderName.compareTo(other.folderName);
            }

            return result;
        }

        public String toString() {
            if (folderName.isEmpty()) {
                return context.getString(R.string.without_category);
            } else {
                return folderName;
            }
        }
    }

    private static class TitleGroupKey implements Comparable<TitleGroupKey> {
        private Context context;
        private String title;
        private Collator collator;

        public TitleGroupKey(Context context, String title, Collator collator) {
            this.context = context;
            this.title = title;
            this.collator = collator;
        }

        /**
         * Keeps only the first character, uppercased, which is the letter the group is titled and
         * compared by.
         */
        private String firstLetterUpper(String str) {
            return !str.isEmpty() ? str.substring(0, 1).toUpperCase() : str;
        }

        @Override
        public String toString() {
            String letter = firstLetterUpper(title);

            if (letter.isEmpty()) {
                return context.getString(R.string.no_title);
            } else {
                return letter;
            }
        }

        public int compareTo(TitleGroupKey other) {
            int result;

            // Empty titles sort last and form the no_title group.
            if (title.isEmpty() != other.title.isEmpty()) {
                result = (title.isEmpty() ? 1 : -1);
            } else {
                // Only the first letters are compared, so "apple" and "Avocado" both become "A",
                // give 0, and share a group.
                result = collator.compare(firstLetterUpper(title), firstLetterUpper(other.title));
            }

            return result;
        }
    }

    private static class TagGroupKey implements Comparable<TagGroupKey> {
        private Context context;
        private String tagName;

        public TagGroupKey(Context context, String tagName) {
            this.context = context;
            this.tagName = tagName;
        }

        public int compareTo(TagGroupKey other) {
            int result;

            // The key is the whole tag-name string of the entry, so only entries with identical
            // tag strings share a group; the empty string sorts last and is shown as no_tags.
            if (tagName.isEmpty() != other.tagName.isEmpty()) {
                result = (tagName.isEmpty() ? 1 : -1);
            } else {
                result = tagName.compareTo(other.tagName);
            }

            return result;
        }

        public String toString() {
            if (tagName.isEmpty()) {
                return context.getString(R.string.no_tags);
            } else {
                return tagName;
            }
        }
    }
}
