/*
 * Single-choice dialog for picking how the entry list is sorted. In the Folders view with no
 * search it lists five rows: four date and order pairs, then title. Otherwise it adds category and
 * category-and-title rows, for seven. The preselected row is worked out from the saved sort
 * settings. A tap maps the row index to a GroupBy, date field and order and passes them to the
 * host's SortListener. applySort keeps folder grouping under the same rule GroupSortPopup uses.
 */
package net.dalbetro.android.mydiary.controller.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import net.dalbetro.android.mydiary.DiaryConstants.DateSortField;
import net.dalbetro.android.mydiary.DiaryConstants.DrawerItem;
import net.dalbetro.android.mydiary.DiaryConstants.GroupBy;
import net.dalbetro.android.mydiary.DiaryConstants.SortOrder;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.util.CustomTypefaceSpan;
import net.dalbetro.android.util.Fonts;
import net.dalbetro.android.util.ThemeUtils;

public class SortDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

    /**
     * Taken from the host in onAttach. It stays null when the host does not implement
     * GroupSortPopup.SortListener.
     */
    private GroupSortPopup.SortListener sortListener;

    /**
     * Same rule as GroupSortPopup.applySortField, but with the order the user picked instead of
     * the saved one.
     */
    private void applySort(DateSortField field, SortOrder order) {
        if (AppSettings.getNavigationDrawerView(getActivity()) == DrawerItem.Folders && !AppSettings.hasSearchQuery(getActivity())) {
            switch (AppSettings.getEntrySortBy(getActivity())) {
                case Folder:
                case FolderAndTitle:
                    sortListener.onSortSelected(GroupBy.Folder, field, order);
                    break;
                default:
                    sortListener.onSortSelected(GroupBy.Date, field, order);
            }
        } else {
            sortListener.onSortSelected(GroupBy.Date, field, order);
        }
    }

    private CharSequence buildSortLabel(int labelId, int orderId) {
        // Builds "label\norder". Every span starts at the label's length, so the newline and the
        // order text are grey, in the secondary typeface and at 75% size. For example, a
        // 12-character label gets spans from index 12 to the end.
        SpannableString result = new SpannableString(String.format("%s\n%s", getString(labelId), getString(orderId)));
        result.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeColorOrZero(getActivity(), android.R.attr.textColorSecondary)), getString(labelId).length(), result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.setSpan(new CustomTypefaceSpan(Fonts.getSecondaryTypeface()), getString(labelId).length(), result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.setSpan(new RelativeSizeSpan(0.75f), getString(labelId).length(), result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    private int getCheckedItemIndex() {
        // For Date, created+newest gives 0, updated+newest 1, created+oldest 2 and updated+oldest
        // 3. Title gives 4, and the folder cases depend on which list getItems built.
        switch (AppSettings.getEntrySortBy(getActivity())) {
            case Date:
                return AppSettings.getEntrySortByDate(getActivity()) == DateSortField.Created ?
                        (AppSettings.getEntrySortByDateDirection(getActivity()) == SortOrder.NewestFirst ?
                                0 :
                                2) :
                        (AppSettings.getEntrySortByDateDirection(getActivity()) == SortOrder.NewestFirst ?
                                1 :
                                3);
            case Title:
                return 4;
            case Folder:
                // In the Folders view, folder sorting has no row of its own, so the matching date
                // row is checked instead. Elsewhere the Category row, index 5, is checked.
                if (AppSettings.getNavigationDrawerView(getActivity()) == DrawerItem.Folders && !AppSettings.hasSearchQuery(getActivity())) {
                    return AppSettings.getEntrySortByDate(getActivity()) == DateSortField.Created ?
                            (AppSettings.getEntrySortByDateDirection(getActivity()) == SortOrder.NewestFirst ?
                                    0 :
                                    2) :
                            (AppSettings.getEntrySortByDateDirection(getActivity()) == SortOrder.NewestFirst ?
                                    1 :
                                    3);
                } else {
                    return 5;
                }
            case FolderAndTitle:
                // In the Folders view, FolderAndTitle is shown as the Title row, index 4, which
                // matches how case 4 of onClick keeps it.
                if (AppSettings.getNavigationDrawerView(getActivity()) == DrawerItem.Folders && !AppSettings.hasSearchQuery(getActivity())) {
                    return 4;
                } else {
                    return 6;
                }
            case Tag:
                return 7;
            default:
                return 0;
        }
    }

    private CharSequence[] getItems() {
        // The same condition as applySort and getCheckedItemIndex decides between the five-row and
        // the seven-row list. Indices must stay in step with onClick.
        return AppSettings.getNavigationDrawerView(getActivity()) == DrawerItem.Folders && !AppSettings.hasSearchQuery(getActivity()) ?
                new CharSequence[] {
                        buildSortLabel(R.string.date_created, R.string.newest_first),
                        buildSortLabel(R.string.date_updated, R.string.newest_first),
                        buildSortLabel(R.string.date_created, R.string.oldest_first),
                        buildSortLabel(R.string.date_updated, R.string.oldest_first),
                        getString(R.string.title)
                } :
                new CharSequence[]{
                        buildSortLabel(R.string.date_created, R.string.newest_first),
                        buildSortLabel(R.string.date_updated, R.string.newest_first),
                        buildSortLabel(R.string.date_created, R.string.oldest_first),
                        buildSortLabel(R.string.date_updated, R.string.oldest_first),
                        getString(R.string.title),
                        getString(R.string.category),
                        getString(R.string.category_and_title)
                };
    }

    public static SortDialog newInstance() {
        SortDialog dialog = new SortDialog();
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof GroupSortPopup.SortListener) {
            sortListener = (GroupSortPopup.SortListener) activity;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // When the host is paused, the choice is ignored and the dialog stays open. Without a
        // listener, the dialog still closes.
        if (!isHostPaused()) {
            if (sortListener != null) {
                // Rows 0 to 3 set both the date field and the order. Rows 4 to 7 change only the
                // grouping and keep the saved date field and direction.
                switch (which) {
                    case 0:
                        applySort(DateSortField.Created, SortOrder.NewestFirst);
                        break;
                    case 1:
                        applySort(DateSortField.Updated, SortOrder.NewestFirst);
                        break;
                    case 2:
                        applySort(DateSortField.Created, SortOrder.OldestFirst);
                        break;
                    case 3:
                        applySort(DateSortField.Updated, SortOrder.OldestFirst);
                        break;
                    case 4:
                        // In the Folders view, tapping Title keeps FolderAndTitle if that is the
                        // current sort, and otherwise switches to Title.
                        if (AppSettings.getNavigationDrawerView(getActivity()) == DrawerItem.Folders && !AppSettings.hasSearchQuery(getActivity())) {
                            switch (AppSettings.getEntrySortBy(getActivity())) {
                                case FolderAndTitle:
                                    sortListener.onSortSelected(GroupBy.FolderAndTitle, AppSettings.getEntrySortByDate(getActivity()), AppSettings.getEntrySortByDateDirection(getActivity()));
                                    break;
                                default:
                                    sortListener.onSortSelected(GroupBy.Title, AppSettings.getEntrySortByDate(getActivity()), AppSettings.getEntrySortByDateDirection(getActivity()));
                            }
                        } else {
                            sortListener.onSortSelected(GroupBy.Title, AppSettings.getEntrySortByDate(getActivity()), AppSettings.getEntrySortByDateDirection(getActivity()));
                        }
                        break;
                    case 5:
                        sortListener.onSortSelected(GroupBy.Folder, AppSettings.getEntrySortByDate(getActivity()), AppSettings.getEntrySortByDateDirection(getActivity()));
                        break;
                    case 6:
                        sortListener.onSortSelected(GroupBy.FolderAndTitle, AppSettings.getEntrySortByDate(getActivity()), AppSettings.getEntrySortByDateDirection(getActivity()));
                        break;
                    case 7:
                        sortListener.onSortSelected(GroupBy.Tag, AppSettings.getEntrySortByDate(getActivity()), AppSettings.getEntrySortByDateDirection(getActivity()));
                        break;
                }
            }
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.sort_by));
        // Tapping a row calls onClick with its index. Cancel has no listener, so it only closes
        // the dialog.
        builder.setSingleChoiceItems(
                getItems(),
                getCheckedItemIndex(),
                this);
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
