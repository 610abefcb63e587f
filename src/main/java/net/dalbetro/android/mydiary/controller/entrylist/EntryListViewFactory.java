/*
 * Builds and binds the rows of the diary entry list: entry rows from entry_list_item and group
 * header rows from entry_list_group, reusing passed-in views through holders stored in their tags.
 * An inner measurer renders sample dates into off-screen TextViews to pick one fixed date-column
 * width and to flag which months get the bold typeface. Text sizes and the content color are
 * computed once and cached. setBoldMonths clears those caches and the measurer's widths, so it is
 * the call that makes a changed font size, date format or month set take effect.
 */
package net.dalbetro.android.mydiary.controller.entrylist;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.BaseActivity;
import net.dalbetro.android.mydiary.model.EntryCursor;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.prefs.DateFormatter;
import net.dalbetro.android.mydiary.prefs.FolderNames;
import net.dalbetro.android.util.CustomTypefaceSpan;
import net.dalbetro.android.util.DateUtils;
import net.dalbetro.android.util.Fonts;
import net.dalbetro.android.util.IntentUtils;
import net.dalbetro.android.util.ThemeUtils;
import net.dalbetro.android.util.ViewUtils;

public class EntryListViewFactory {

    private BaseActivity activity;
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied, so changes the caller makes to the set show up the next time
     * updateSelector runs for a row.
     */
    private HashSet<Long> selectedIds;
    private TextSizeMeasurer measurer;
    /**
     * Indexed by Calendar.MONTH (0 to 11). An entry is set true only by measureMonthWidth, and all
     * entries are cleared by setBoldMonths.
     */
    private boolean[] boldMonths = new boolean[12];
    /**
     * -1 means not yet computed. Each of these four caches is filled on the first apply call and
     * kept until setBoldMonths resets it.
     */
    private int contentTextSize = -1;
    private int dateTextSize = -1;
    private int timeTextSize = -1;
    private int contentTextColor = -1;

    /**
     * Keeps its own off-screen TextViews styled like a row's date and day-time views, so widths
     * can be measured without touching any visible row.
     */
    private class TextSizeMeasurer {
        /**
         * Caption size chosen by fitTextSize. Unlike the two widths below, setVisibleMonths does
         * not reset it, so it is fitted once per factory.
         */
        private float cachedTextSize = -1;
        private int maxMonthWidth = -1;
        private int maxWeekdayWidth = -1;
        private BaseActivity activity;
        private TextView monthView;
        private TextView boldMonthView;
        private TextView weekdayView;
        /**
         * Null makes every month count in measureMonthWidth; otherwise index m follows
         * Calendar.MONTH.
         */
        private boolean[] visibleMonths;

        public TextSizeMeasurer(BaseActivity activity) {
            this.activity = activity;

            // The views start at the unscaled dimensions. The font-size percentage reaches them
            // only once setVisibleMonths calls applyTextSizes.
            monthView = createMeasureView();
            monthView.setTypeface(Fonts.regular());
            monthView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    activity.getResources().getDimensionPixelSize(R.dimen.entry_list_item_date_size));
            monthView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            boldMonthView = createMeasureView();
            boldMonthView.setTypeface(Fonts.bold());
            boldMonthView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    activity.getResources().getDimensionPixelSize(R.dimen.entry_list_item_date_size));
            boldMonthView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            weekdayView = createMeasureView();
            weekdayView.setTypeface(Fonts.light());
            weekdayView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    activity.getResources().getDimensionPixelSize(R.dimen.entry_list_item_time_size));
            weekdayView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Goes through the outer class's cached sizes, so it relies on setBoldMonths having reset
         * them first. Otherwise the measuring views would keep the sizes from the previous
         * percentage.
         */
        private void applyTextSizes(int fontSizePerc) {
            applyDateTextSize(activity, monthView, fontSizePerc);
            applyDateTextSize(activity, boldMonthView, fontSizePerc);
            applyTimeTextSize(activity, weekdayView, fontSizePerc);
        }

        /**
         * Widest "weekday, short date" text over all seven weekdays, cached until setVisibleMonths
         * clears it.
         */
        private int measureWeekdayWidth() {
            if (maxWeekdayWidth == -1) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 22);
                // Values 1 to 7 are Calendar.SUNDAY through Calendar.SATURDAY, so each weekday is
                // measured once.
                for (int weekday = 1; weekday <= 7; weekday++) {
                    calendar.set(Calendar.DAY_OF_WEEK, weekday);
                    String dayDate = DateUtils.formatShortDate(calendar);
                    String dayName = DateFormatter.formatDayDate(AppSettings.getEntryListDateFormat(), calendar);
                    weekdayView.setText(dayName + ", " + dayDate);
                    int width = ViewUtils.measureWidth(weekdayView);
                    if (width > maxWeekdayWidth) {
                        maxWeekdayWidth = width;
                    }
                }
            }
            return maxWeekdayWidth;
        }

        private TextView createMeasureView() {
            // If building the view on the activity throws, the application context is used instead
            // so that measuring can still go ahead.
            try {
                return new TextView(activity);
            } catch (Exception ex) {
                return new TextView(MyDiaryApp.getInstance().getApplicationContext());
            }
        }

        // Shrinks the caption text until it fits next to the other parts of the group row.
        public void fitTextSize(GroupHolder holder, String sampleText) {
            // -1 marks that no size has been fitted yet. The first holder passed in does the
            // measuring, and later holders just receive the cached size.
            if (cachedTextSize == -1) {
                // An empty caption plus a five-character count placeholder makes the group layout
                // measure everything except the caption. The display width minus that is the room
                // left for the caption.
                holder.captionView.setText("");
                holder.countView.setText("(999)");

                int captionMaxWidth = IntentUtils.getDisplayWidth(activity) -
                        ViewUtils.measureWidth(holder.groupLayout);
                // Two wide characters are added to the sample as a margin before measuring.
                holder.captionView.setText(sampleText + "ww");
                float textSize = holder.captionView.getTextSize();
                int width = ViewUtils.measureWidth(holder.captionView);
                // Steps down 0.5px at a time. For example, a caption that measures 300px at a 20px
                // size against a 260px limit is retried at 19.5px, 19px and so on, until it
                // measures at most 260px.
                while (width > captionMaxWidth) {
                    textSize -= 0.5;
                    holder.captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    width = ViewUtils.measureWidth(holder.captionView);
                }
                // The holder's caption and count still hold the sample text here; getGroupView
                // replaces both after this returns.
                cachedTextSize = textSize;
            } else {
                holder.captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cachedTextSize);
            }
        }

        private void measureMonthWidth(EntryItemHolder holder) {
            if (maxMonthWidth == -1) {
                // Limits a date to about 1/2.3 of the display width minus the row paddings. For a
                // 1080px display and paddings of 16, 8 and 12px, that is 1080 / 2.3 = 469.56,
                // minus 36, truncated to 433px.
                int maxDateWidth = (int) (IntentUtils.getDisplayWidth(activity) / 2.3 -
                        activity.getResources().getDimensionPixelSize(R.dimen.entry_list_item_padding) -
                        activity.getResources().getDimensionPixelSize(R.dimen.entry_list_item_inner_padding_left) -
                        activity.getResources().getDimensionPixelSize(R.dimen.entry_list_item_date_content_space));
                Calendar calendar = Calendar.getInstance();
                // Day 22 exists in every month, so setting MONTH below never rolls the date over
                // into the following month.
                calendar.set(Calendar.DAY_OF_MONTH, 22);
                calendar.set(Calendar.HOUR_OF_DAY, 22);
                for (int m = 0; m < 12; m++) {
                    // Months flagged false in visibleMonths are skipped, and their boldMonths
                    // entry stays false.
                    if (visibleMonths == null || visibleMonths[m]) {
                        calendar.set(Calendar.MONTH, m);
                        monthView.setText(DateFormatter.formatStyledDate(AppSettings.getEntryListDateFormat(), calendar));
                        int width = ViewUtils.measureWidth(monthView);

                        // Months whose date is too wide get the boldMonthView typeface instead
                        if (width > maxDateWidth) {
                            boldMonthView.setText(DateFormatter.formatStyledDate(AppSettings.getEntryListDateFormat(), calendar));
                            width = ViewUtils.measureWidth(boldMonthView);
                            boldMonths[m] = true;
                        }
                        // For a flagged month the bold measurement is the one compared, because
                        // that is the typeface bindEntryView uses for that month.
                        if (width > maxMonthWidth) {
                            maxMonthWidth = width;
                        }
                    }
                }
                // The column takes the wider of the longest month date and the longest weekday
                // text in the time style. The second call just reads the cached value.
                if (measureWeekdayWidth() > maxMonthWidth) {
                    maxMonthWidth = measureWeekdayWidth();
                }
            }
            // Every row gets this same fixed width, so date columns line up across rows whatever
            // each row's month is.
            holder.dateView.setWidth(maxMonthWidth);
        }

        public void measureItem(EntryItemHolder holder) {
            measureMonthWidth(holder);
        }

        /**
         * Clears both cached widths so the next measureItem measures again with the new months and
         * sizes.
         */
        public void setVisibleMonths(boolean[] visibleMonths, int fontSizePerc) {
            this.visibleMonths = visibleMonths;
            maxMonthWidth = -1;
            maxWeekdayWidth = -1;
            applyTextSizes(fontSizePerc);
        }
    }

    public EntryListViewFactory(BaseActivity activity, HashSet<Long> selectedIds) {
        this.activity = activity;
        this.selectedIds = selectedIds;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        measurer = new TextSizeMeasurer(activity);
    }

    /**
     * The size is fontSizePerc percent of the dimension in whole pixels, truncated: 120% of a 14px
     * dimension gives 1680 / 100 = 16px. Once cached, later fontSizePerc arguments are ignored
     * until setBoldMonths clears the cache.
     */
    private void applyTimeTextSize(Context context, TextView dayTimeView, int fontSizePerc) {
        if (timeTextSize == -1)
            timeTextSize = (fontSizePerc * context.getResources().getDimensionPixelSize(R.dimen.entry_list_item_time_size) / 100);

        // setTextSize is skipped when the view already has this size, so rebinding a recycled row
        // does not apply an unchanged size again.
        if (timeTextSize != dayTimeView.getTextSize())
            dayTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeTextSize);
    }

    /**
     * Same caching and truncation as applyTimeTextSize, applied to the date dimension.
     */
    private void applyDateTextSize(Context context, TextView dateView, int fontSizePerc) {
        if (dateTextSize == -1)
            dateTextSize = (fontSizePerc * context.getResources().getDimensionPixelSize(R.dimen.entry_list_item_date_size) / 100);

        if (dateTextSize != dateView.getTextSize())
            dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateTextSize);
    }

    /**
     * Same caching and truncation as applyTimeTextSize, applied to the content dimension.
     */
    private void applyContentTextSize(Context context, TextView titleView, int fontSizePerc) {
        if (contentTextSize == -1)
            contentTextSize = (fontSizePerc * context.getResources().getDimensionPixelSize(R.dimen.entry_list_item_content_size) / 100);

        if (contentTextSize != titleView.getTextSize())
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentTextSize);
    }

    /**
     * The holder is stored as the view's tag, so findViewById runs only the first time a view is
     * bound. A view whose tag holds an EntryItemHolder would fail on this cast.
     */
    private GroupHolder getGroupHolder(View convertView) {
        GroupHolder holder = (GroupHolder) convertView.getTag();
        if (holder == null) {
            holder = new GroupHolder();
            holder.groupLayout = convertView.findViewById(R.id.llGroup);
            holder.indicatorView = convertView.findViewById(R.id.ivGroupIndicator);
            holder.captionView = convertView.findViewById(R.id.tvCaption);
            holder.countView = convertView.findViewById(R.id.tvCount);
            convertView.setTag(holder);
        }
        return holder;
    }

    /**
     * The color depends on whether the date column is shown. It is looked up from the theme only
     * while the cache holds -1.
     */
    private void applyContentTextColor(TextView titleView) {
        if (contentTextColor == -1) {
            if (!AppSettings.isEntryListDateVisible()) {
                contentTextColor = ThemeUtils.getThemeColorOrZero(activity, R.attr.entryListItemContentNoDateColor);
            } else {
                contentTextColor = ThemeUtils.getThemeColorOrZero(activity, R.attr.entryListItemContentColor);
            }
        }
        if (contentTextColor != titleView.getCurrentTextColor())
            titleView.setTextColor(contentTextColor);
    }

    /**
     * Same tag-held holder as getGroupHolder, so a convertView must come from the entry row
     * layout.
     */
    private EntryItemHolder getItemHolder(View convertView) {
        EntryItemHolder holder = (EntryItemHolder) convertView.getTag();

        if (holder == null) {
            holder = new EntryItemHolder();
            holder.titleView = convertView.findViewById(R.id.tvContent);
            holder.dayTimeView = convertView.findViewById(R.id.tvDayTime);
            holder.dateView = convertView.findViewById(R.id.tvDate);
            holder.folderView = convertView.findViewById(R.id.tvFolder);
            holder.starView = convertView.findViewById(R.id.ivStar);
            holder.selectorLayout = convertView.findViewById(R.id.flSelector);
            holder.itemLayout = convertView.findViewById(R.id.flItem);
            holder.dateLayout = convertView.findViewById(R.id.llDate);
            holder.footerLayout = convertView.findViewById(R.id.llFooter);
            holder.folderLayout = convertView.findViewById(R.id.llFolder);

            convertView.setTag(holder);
        }

        return holder;
    }

    /**
     * While any selection exists, selected rows get the pressed drawable and the others no
     * foreground. With no selection, every row gets the normal selector. For example, with {5}
     * selected, row 5 is highlighted and row 7 is blank.
     */
    private void updateSelector(EntryItemHolder holder, long id) {
        if (selectedIds.size() > 0) {
            if (selectedIds.contains(id)) {
                holder.selectorLayout.setForeground(ThemeUtils.getThemeDrawable(activity, R.attr.entryListItemPressed));
            } else {
                holder.selectorLayout.setForeground(null);
            }
        } else {
            holder.selectorLayout.setForeground(ThemeUtils.getThemeDrawable(activity, R.attr.entryListSelector));
        }
    }

    public void setBoldMonths(boolean[] visibleMonths) {
        setBoldMonths(visibleMonths, AppSettings.getEntryListFontSizePerc());
    }

    /**
     * Clears the bold flags and every cached size and the color before the measurer reapplies
     * sizes, because applyTextSizes reads these caches. With the order swapped, the measurer would
     * reuse the old sizes.
     */
    public void setBoldMonths(boolean[] visibleMonths, int fontSizePerc) {
        Arrays.fill(boldMonths, false);
        contentTextSize = -1;
        dateTextSize = -1;
        timeTextSize = -1;
        contentTextColor = -1;
        measurer.setVisibleMonths(visibleMonths, fontSizePerc);
    }

    public void bindEntryView(View view, Calendar createDate, String title, String content, int fontSizePerc) {
        // Binds a single row outside any cursor. Both dates are the creation date, there is no
        // folder or star, both ids are -1, and there is no last-item padding.
        bindEntryView(view, createDate, createDate, title, content, "", false, -1, -1, fontSizePerc, false);
    }

    public void bindEntryView(View view, Calendar createDate, Calendar changeDate,
                              String title, String content, String folder, boolean starred, long id, long fid, int fontSizePerc, boolean lastItem) {
        // The shown date follows the sort field, so a list sorted by change date shows change
        // dates.
        Calendar date = AppSettings.getEntrySortByDate(activity) == DiaryConstants.DateSortField.Created ? createDate : changeDate;

        String dateStr = DateFormatter.formatStyledDate(AppSettings.getEntryListDateFormat(), date);
        String dayTimeStr = DateFormatter.formatDateWithTime(AppSettings.getEntryListDateFormat(), date);

        // Example: title "Trip" becomes "Trip" plus a newline (5 chars), and content "Rain"
        // follows it. The regular span covers 0 to 5, including the newline, and the light span
        // covers 5 to 9. A hidden or empty title adds no newline.
        CharSequence sTitle = (AppSettings.isEntryListTitleVisible() && !title.isEmpty()) ? title + "\n" : "";
        CharSequence sContent = AppSettings.isEntryListTextVisible() ? content : "";
        int titleLength = sTitle.length();
        int contentLength = sContent.length();
        SpannableString text = new SpannableString(TextUtils.concat(sTitle, sContent));

        if (titleLength > 0)
            text.setSpan(new CustomTypefaceSpan(Fonts.regular()), 0, titleLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (contentLength > 0)
            text.setSpan(new CustomTypefaceSpan(Fonts.light()), titleLength, titleLength + contentLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        EntryItemHolder holder = getItemHolder(view);

        applyContentTextColor(holder.titleView);

        // Measuring happens only when a date is shown, so boldMonths is filled only once such a
        // row has been bound.
        if (!AppSettings.isEntryListDateVisible()) {
            holder.dateLayout.setVisibility(View.GONE);
        } else {
            holder.dateLayout.setVisibility(View.VISIBLE);
            measurer.measureItem(holder);
            holder.dateView.setText(dateStr);
            holder.dayTimeView.setText(dayTimeStr);
        }

        holder.titleView.setText(text);
        // Three lines when the content snippet is shown, two when only the title can appear.
        if (AppSettings.isEntryListTextVisible()) {
            holder.titleView.setLines(3);
        } else {
            holder.titleView.setLines(2);
        }

        applyDateTextSize(activity, holder.dateView, fontSizePerc);
        applyTimeTextSize(activity, holder.dayTimeView, fontSizePerc);
        applyContentTextSize(activity, holder.titleView, fontSizePerc);

        // The footer shows when there is a visible folder name or a star. Inside it, the folder
        // part and the star toggle independently.
        if ((!folder.isEmpty() && AppSettings.isEntryListFolderVisible()) || starred) {
            holder.footerLayout.setVisibility(View.VISIBLE);
            if (!folder.isEmpty() && AppSettings.isEntryListFolderVisible()) {
                holder.folderLayout.setVisibility(View.VISIBLE);
                holder.folderView.setText(folder);
            } else {
                holder.folderLayout.setVisibility(View.GONE);
            }
            holder.starView.setVisibility(starred ? View.VISIBLE : View.GONE);
        } else {
            holder.footerLayout.setVisibility(View.GONE);
        }

        // Typefaces are set on every bind because a recycled row may last have shown a month with
        // the other bold flag.
        holder.dateView.setTypeface(boldMonths[date.get(Calendar.MONTH)] ? Fonts.bold() : Fonts.regular());
        holder.dayTimeView.setTypeface(Fonts.light());
        holder.folderView.setTypeface(Fonts.light());

        // Only the last row gets bottom padding, set equal to its top padding; every other row has
        // a bottom padding of zero.
        if (lastItem) {
            holder.itemLayout.setPadding(holder.itemLayout.getPaddingLeft(), holder.itemLayout.getPaddingTop(),
                    holder.itemLayout.getPaddingRight(), holder.itemLayout.getPaddingTop());
        } else {
            holder.itemLayout.setPadding(holder.itemLayout.getPaddingLeft(), holder.itemLayout.getPaddingTop(),
                    holder.itemLayout.getPaddingRight(), 0);
        }

        // Entry id, folder id and star state are stored as tags, so code holding only one of these
        // views can tell which entry, folder or state it belongs to.
        holder.selectorLayout.setTag(id);
        holder.folderLayout.setTag(fid);
        holder.starView.setTag(Boolean.valueOf(starred));

        updateSelector(holder, id);
    }

    /**
     * Binds whatever row the cursor is currently on, so the caller must position it first, as
     * FilteredEntryAdapter.getEntry does. A convertView must come from entry_list_item, because
     * its tag is cast to EntryItemHolder.
     */
    public View getEntryView(View convertView, ViewGroup viewGroup, EntryCursor entry, boolean lastItem) {
        View view;
        if (convertView == null) {
            // attachToRoot is false, so the parent supplies the layout params but the list adds
            // the view itself.
            view = inflater.inflate(R.layout.entry_list_item, viewGroup, false);
        } else {
            view = convertView;
        }

        bindEntryView(view, entry.getDateCreated(), entry.getDateUpdated(),
                entry.getTitle(), entry.getContentSnippet(), FolderNames.nameOfEntry(entry), entry.isStarred(),
                entry.getId(), entry.getFolderId(), AppSettings.getEntryListFontSizePerc(), lastItem);
        return view;
    }

    public View getGroupView(int groupPosition, View convertView, ViewGroup viewGroup,
                             boolean expanded, String groupName, int entryCount) {
        return getGroupView(groupPosition, convertView, viewGroup, expanded, groupName, entryCount, "");
    }

    public View getGroupView(int groupPosition, View convertView, ViewGroup viewGroup,
                             boolean expanded, String groupName, int entryCount, String sampleText) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.entry_list_group, viewGroup, false);
        } else {
            view = convertView;
        }

        GroupHolder holder = getGroupHolder(view);
        holder.captionView.setTypeface(Fonts.light());
        holder.countView.setTypeface(Fonts.light());
        // Without sample text, the caption keeps its layout size. Fitting runs before the real
        // caption and count are set, because it overwrites both.
        if (!TextUtils.isEmpty(sampleText)) {
            measurer.fitTextSize(holder, sampleText);
        }

        holder.indicatorView.setImageResource(expanded ? R.drawable.ic_expand_less_grey600_18dp : R.drawable.ic_expand_more_grey600_18dp);
        holder.captionView.setText(groupName);
        holder.countView.setText(entryCount + "");
        // The group position is stored in the count view's tag for code that holds only that view.
        holder.countView.setTag(groupPosition);

        return view;
    }

    private class GroupHolder {
        ViewGroup groupLayout;
        ImageView indicatorView;
        TextView captionView;
        TextView countView;
    }

    private class EntryItemHolder {
        TextView titleView;
        TextView dayTimeView;
        TextView dateView;
        TextView folderView;
        ImageView starView;
        FrameLayout selectorLayout;
        FrameLayout itemLayout;
        LinearLayout dateLayout;
        LinearLayout footerLayout;
        LinearLayout folderLayout;
    }
}
