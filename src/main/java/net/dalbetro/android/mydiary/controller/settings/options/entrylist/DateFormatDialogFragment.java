/*
 * Shows a single-choice dialog of the three date styles and reports the chosen style to a
 * listener. onAttach picks the listener. onCreateDialog builds one label per style, all previewing
 * the same sample date from findLongestMonthCalendar, and preselects the stored style via
 * selectedIndex. A row click goes to onClick, which turns the row index back into a style. The
 * index order 0 Long, 1 Medium, 2 Short must stay the same in buildLabels, selectedIndex and
 * onClick, or the wrong style is highlighted or saved.
 */
package net.dalbetro.android.mydiary.controller.settings.options.entrylist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import java.util.Calendar;

import net.dalbetro.android.mydiary.DiaryConstants.DateStyle;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.prefs.DateFormatter;
import net.dalbetro.android.util.ThemeUtils;

public class DateFormatDialogFragment extends BaseDialogFragment
        implements DialogInterface.OnClickListener {

    /**
     * Stays null when neither the target fragment nor the activity implements the listener; a row
     * click then only closes the dialog.
     */
    private DateFormatListener targetListener;

    /**
     * Builds four lines: a leading " " line, the text DateStyle.formatDate gives for the activity,
     * the styled date, and the date with time, plus a trailing " " line. The two sample-date lines
     * get the secondary text color at 70% size. The first two and last two characters (" \n" and
     * "\n ") shrink to 40%, so the blank lines act as thin padding above and below each row.
     */
    private CharSequence buildDateFormatLabel(DateStyle dateFormat, Calendar calendar) {

        String prefix = String.format(" \n%s", dateFormat.formatDate(getActivity()));

        String label =
                String.format("%s\n%s\n%s%s",
                        prefix,
                        DateFormatter.formatStyledDate(dateFormat, calendar),
                        DateFormatter.formatDateWithTime(dateFormat, calendar),
                        "\n ");

        Spannable sLabel = new SpannableString(label);

        int color = ThemeUtils.getThemeColorOrZero(getActivity(), android.R.attr.textColorSecondary);
        sLabel.setSpan(new ForegroundColorSpan(color), prefix.length(), sLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The span stops two characters before the end so the 40% span on the trailing "\n " is
        // not overlapped.
        sLabel.setSpan(new RelativeSizeSpan(0.7f), prefix.length(), sLabel.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sLabel.setSpan(new RelativeSizeSpan(0.4f), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sLabel.setSpan(new RelativeSizeSpan(0.4f), sLabel.length() - 2, sLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sLabel;
    }

    /**
     * Any stored style other than Long or Medium, Short included, selects the last row.
     */
    private int selectedIndex() {
        switch (AppSettings.getEntryListDateFormat()) {
            case Long:
                return 0;

            case Medium:
                return 1;

            default:
                return 2;
        }
    }

    /**
     * All three labels share one calendar, so the rows differ only by style.
     */
    private CharSequence[] buildLabels() {
        Calendar calendar = findLongestMonthCalendar();

        CharSequence[] result = new CharSequence[3];

        result[0] = buildDateFormatLabel(DateStyle.Long, calendar);
        result[1] = buildDateFormatLabel(DateStyle.Medium, calendar);
        result[2] = buildDateFormatLabel(DateStyle.Short, calendar);

        return result;
    }

    /**
     * Tries every month of the current year at day 20 and keeps the month whose Long-style text is
     * longest. This lets the previews show the widest label. Day 20 exists in every month, so
     * setting MONTH never rolls over into the next month, as day 31 would in February. With ties,
     * the earliest month wins because the test is strictly greater.
     */
    private Calendar findLongestMonthCalendar() {

        Calendar maxCalendar = Calendar.getInstance();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 20);

        int maxLen = 0;

        for (int i = 0; i < 12; i++) {
            calendar.set(Calendar.MONTH, i);
            String formatted = DateFormatter.formatStyledDate(DateStyle.Long, calendar);
            if (formatted.length() > maxLen) {
                // The clone is needed because the loop keeps changing the same calendar on later
                // passes.
                maxCalendar = (Calendar) calendar.clone();
                maxLen = formatted.length();
            }
        }

        return maxCalendar;
    }

    public static DateFormatDialogFragment newInstance() {
        return new DateFormatDialogFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The target fragment takes priority over the hosting activity;
        // EntryListPreferenceFragment sets itself as the target.
        if (getTargetFragment() instanceof DateFormatListener) {
            targetListener = (DateFormatListener) getTargetFragment();
        } else if (activity instanceof DateFormatListener) {
            targetListener = (DateFormatListener) activity;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (targetListener != null) {
            // Only row indexes 0 to 2 reach the listener; any other value just falls through to
            // dismiss.
            switch (which) {
                case 0:
                    targetListener.onDateFormatSelected(DateStyle.Long);
                    break;

                case 1:
                    targetListener.onDateFormatSelected(DateStyle.Medium);
                    break;

                case 2:
                    targetListener.onDateFormatSelected(DateStyle.Short);
                    break;
            }
        }

        // Clicking a single-choice row does not close an AlertDialog by itself, so it is closed
        // here.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.date_format));
        builder.setSingleChoiceItems(buildLabels(), selectedIndex(), this);
        // The cancel button has a null listener, so it closes the dialog with no callback and the
        // setting stays as it was.
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    public interface DateFormatListener {
        void onDateFormatSelected(DateStyle dateFormat);
    }
}
