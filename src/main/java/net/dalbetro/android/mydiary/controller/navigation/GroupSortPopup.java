/*
 * Shows an eight-row dropdown for grouping and sorting the entry list. Rows 0 and 4 are disabled
 * headers, rows 1 to 3 choose expand or collapse, rows 5 and 6 choose a date field, and row 7
 * opens SortDialog. The choices go to a GroupingListener and a SortListener, which must be set
 * before the user picks a row because both are called without a check. On each show, the width is
 * measured over every row and widened by a per-language factor.
 */
package net.dalbetro.android.mydiary.controller.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.Locale;

import net.dalbetro.android.mydiary.DiaryConstants.DateSortField;
import net.dalbetro.android.mydiary.DiaryConstants.DrawerItem;
import net.dalbetro.android.mydiary.DiaryConstants.ExpandMode;
import net.dalbetro.android.mydiary.DiaryConstants.GroupBy;
import net.dalbetro.android.mydiary.DiaryConstants.SortOrder;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.util.StringUtils;

public class GroupSortPopup extends ListPopupWindow implements AdapterView.OnItemClickListener {

    private BaseActivity activity;
    private DropdownAdapter adapter;
    private GroupingListener groupingListener;
    private SortListener sortListener;
    private ViewGroup measureContainer;

    // Extra width factor for languages with longer labels
    private double getLanguageScale() {
        double result;
        String language = Locale.getDefault().getLanguage();

        if (language.equalsIgnoreCase("es") || language.equalsIgnoreCase("bg")) {
            result = 1.05;
        } else if (language.equalsIgnoreCase("hu")) {
            result = 1.1;
        } else if (language.equalsIgnoreCase("de") || language.equalsIgnoreCase("fr") ||
                language.equalsIgnoreCase("pt") || language.equalsIgnoreCase("sk") ||
                language.equalsIgnoreCase("tr")) {
            result = 1.15;
        } else if (language.equalsIgnoreCase("cs")) {
            result = 1.2;
        } else if (language.equalsIgnoreCase("pl") || language.equalsIgnoreCase("ru") ||
                language.equalsIgnoreCase("uk") || language.equalsIgnoreCase("sv")) {
            result = 1.25;
        } else if (language.equalsIgnoreCase("it")) {
            result = 1.3;
        } else {
            // Any language not listed above, English included, gets the widest factor, 1.5.
            result = 1.5;
        }

        return result;
    }

    public GroupSortPopup(BaseActivity activity, View anchorView) {
        super(activity);
        // Called before the labels are read, so the strings fetched in getMenuLabels follow
        // whatever language it applies.
        activity.reapplyFixedLanguage();

        this.activity = activity;
        adapter = new DropdownAdapter(activity, getMenuLabels(activity));
        setAdapter(adapter);
        setAnchorView(anchorView);
        setModal(true);
        setOnItemClickListener(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Only the constructor sets the click listener. Once dismissed, this popup no longer
        // handles item clicks.
        setOnItemClickListener(null);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // While the activity is paused, a click does nothing and the popup stays open.
        if (!activity.isPaused()) {
            dismiss();
            // Positions follow the label order in getMenuLabels. Headers 0 and 4 are disabled, so
            // they never arrive here and have no case.
            switch (position) {
                case 7:
                    SortDialog.newInstance().show(activity.getFragmentManager(), "sortBy");
                    break;
                case 6:
                    applySortField(DateSortField.Updated);
                    break;
                case 5:
                    applySortField(DateSortField.Created);
                    break;
                case 3:
                    groupingListener.onGroupingSelected(ExpandMode.None);
                    break;
                case 2:
                    groupingListener.onGroupingSelected(ExpandMode.CollapseAll);
                    break;
                case 1:
                    groupingListener.onGroupingSelected(ExpandMode.ExpandAll);
                    break;
            }
        }
    }

    @Override
    public void show() {
        // The width is re-measured on every show, so labels and the language factor are read at
        // that moment.
        setContentWidth(measureContentWidth(adapter));
        super.show();
    }

    private int measureContentWidth(DropdownAdapter adapter) {
        View view = null;
        int maxWidth = 0;
        final int count = adapter.getCount();
        // UNSPECIFIED specs let each row report its natural single-line width, with no limit from
        // the anchor.
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        for (int i = 0; i < count; i++) {
            // A FrameLayout is created once and reused as the parent, so inflated rows receive
            // layout params for measuring.
            if (measureContainer == null) {
                measureContainer = new FrameLayout(activity);
            }

            view = adapter.getView(i, view, measureContainer);
            view.measure(widthMeasureSpec, heightMeasureSpec);
            maxWidth = Math.max(maxWidth, view.getMeasuredWidth());
        }
        // Widest row times the language factor, truncated. For example, a 200 px row with Italian
        // gives 260, and with an unlisted language gives 300.
        return (int) (maxWidth * getLanguageScale());
    }

    private String[] getMenuLabels(Context context) {
        // The array order fixes the positions used in onItemClick and isHeaderPosition.
        return StringUtils.getStrings(context,
                R.string.grouping, R.string.expand_all, R.string.collapse_all, R.string.grouping_none,
                R.string.sort_by_capitalized, R.string.date_created, R.string.date_updated, R.string.sort_by_other);
    }

    private void applySortField(DateSortField field) {
        // Folder grouping is kept only in the Folders view with no search query, and only when the
        // current sort is Folder or FolderAndTitle. Every other case sorts by date. The saved date
        // direction is reused either way.
        if (AppSettings.getNavigationDrawerView(activity) == DrawerItem.Folders && !AppSettings.hasSearchQuery(activity)) {
            switch (AppSettings.getEntrySortBy(activity)) {
                case Folder:
                case FolderAndTitle:
                    sortListener.onSortSelected(GroupBy.Folder, field, AppSettings.getEntrySortByDateDirection(activity));
                    break;
                default:
                    sortListener.onSortSelected(GroupBy.Date, field, AppSettings.getEntrySortByDateDirection(activity));
            }
        } else {
            sortListener.onSortSelected(GroupBy.Date, field, AppSettings.getEntrySortByDateDirection(activity));
        }
    }

    public void setGroupingListener(GroupingListener groupingListener) {
        this.groupingListener = groupingListener;
    }

    public void setSortListener(SortListener sortListener) {
        this.sortListener = sortListener;
    }

    public interface GroupingListener {
        void onGroupingSelected(ExpandMode mode);
    }

    public interface SortListener {
        void onSortSelected(GroupBy groupBy, DateSortField field, SortOrder order);
    }

    /**
     * Header rows use the platform preference-category layout, and choices use the app's dropdown
     * item layout. A new view is inflated on every call.
     */
    private class DropdownAdapter extends ArrayAdapter<String> {

        private LayoutInflater inflater;

        public DropdownAdapter(Context context, String[] labels) {
            super(context, 0, labels);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result;
            TextView textView;
            if (isHeaderPosition(position)) {
                textView = (TextView)inflater.inflate(android.R.layout.preference_category, parent, false);
            } else {
                textView = (TextView)inflater.inflate(R.layout.navigation_dropdown_item, parent, false);
            }
            textView.setText(getItem(position));
            result = textView;

            return result;
        }

        @Override
        public boolean isEnabled(int position) {
            return !isHeaderPosition(position);
        }

        private boolean isHeaderPosition(int position) {
            // Matches the "grouping" and "sort by" labels at positions 0 and 4 of getMenuLabels.
            return position == 0 || position == 4;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled per row, which is what keeps the
            // headers unclickable.
            return false;
        }
    }
}
