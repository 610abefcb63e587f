/*
 * Lets the user pick a start date and an end date in one dialog and returns both when OK is
 * pressed. Each of the two caption buttons opens a DatePickerFragment aimed back at this fragment,
 * with the button's view id as the target id. onDateSelected uses that id to update the matching
 * Calendar and pushes the other one so that the end is not before the start. The two Calendars are
 * the shared state: built in onCreate from saved state or arguments, saved as millis in
 * onSaveInstanceState, shown through updateDateCaptions, and handed to the OnDateRangeSetListener
 * on OK.
 */
package net.dalbetro.android.mydiary.controller.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.util.DateUtils;

public class DateRangePickerFragment extends BaseDialogFragment implements View.OnClickListener,
        DialogInterface.OnClickListener, DatePickerFragment.OnDateSelectedListener {

    public interface OnDateRangeSetListener {
        void onDateRangeSet(Calendar startDate, Calendar endDate);
    }

    /**
     * Both are created in onCreate and afterwards only mutated, never replaced.
     */
    private Calendar startDate;
    private Calendar endDate;
    private OnDateRangeSetListener listener;

    public static DateRangePickerFragment newInstance(Calendar startDate, Calendar endDate) {
        DateRangePickerFragment fragment = new DateRangePickerFragment();
        Bundle args = new Bundle();
        args.putLong("startDate", startDate.getTimeInMillis());
        args.putLong("endDate", endDate.getTimeInMillis());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the whole instant, time of day included, so after a clash both fields hold the same
     * moment.
     */
    private void ensureEndNotBeforeStart() {
        if (endDate.getTimeInMillis() < startDate.getTimeInMillis()) {
            endDate.setTimeInMillis(startDate.getTimeInMillis());
        }
    }

    private void ensureStartNotAfterEnd() {
        if (startDate.getTimeInMillis() > endDate.getTimeInMillis()) {
            startDate.setTimeInMillis(endDate.getTimeInMillis());
        }
    }

    /**
     * Needs the dialog's view to exist, which is why it runs from onStart and from date callbacks
     * rather than from onCreate.
     */
    private void updateDateCaptions() {
        TextView tvStartDate = (TextView) getDialog().findViewById(R.id.btnStartDate).findViewById(R.id.tvCaption);
        TextView tvEndDate = (TextView) getDialog().findViewById(R.id.btnEndDate).findViewById(R.id.tvCaption);
        tvStartDate.setText(DateUtils.formatDate(startDate));
        tvEndDate.setText(DateUtils.formatDate(endDate));
    }

    @Override
    public void onDateSelected(int target, int year, int month, int day) {
        // Example: with the end on the 5th and the start picked as the 10th, the start becomes the
        // 10th and ensureEndNotBeforeStart moves the end to the 10th too; an id matching neither
        // button changes nothing, but the captions still refresh.
        switch (target) {
            case R.id.btnStartDate:
                startDate.set(Calendar.YEAR, year);
                startDate.set(Calendar.MONTH, month);
                startDate.set(Calendar.DAY_OF_MONTH, day);
                ensureEndNotBeforeStart();
                break;
            case R.id.btnEndDate:
                endDate.set(Calendar.YEAR, year);
                endDate.set(Calendar.MONTH, month);
                endDate.set(Calendar.DAY_OF_MONTH, day);
                ensureStartNotAfterEnd();
                break;
        }
        updateDateCaptions();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The target fragment is preferred over the activity; if neither implements the interface
        // the listener stays null.
        if (getTargetFragment() != null && getTargetFragment() instanceof OnDateRangeSetListener) {
            listener = (OnDateRangeSetListener) getTargetFragment();
        } else if (activity instanceof OnDateRangeSetListener) {
            listener = (OnDateRangeSetListener) activity;
        }
    }

    @Override
    public void onClick(View v) {
        // Nested pickers are shown only when isHostPaused returns false.
        if (!isHostPaused()) {
            DatePickerFragment dialog;
            switch (v.getId()) {
                case R.id.btnStartDate:
                    // The Calendar's fields are copied into the picker's arguments, and the button
                    // id comes back as the target in onDateSelected.
                    dialog = DatePickerFragment.newInstance(startDate, R.id.btnStartDate);
                    dialog.setTargetFragment(this, 0);
                    dialog.show(getFragmentManager(), "datePicker");
                    break;
                case R.id.btnEndDate:
                    dialog = DatePickerFragment.newInstance(endDate, R.id.btnEndDate);
                    dialog.setTargetFragment(this, 0);
                    dialog.show(getFragmentManager(), "datePicker");
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both start at the current time, which is kept when a stored value is missing.
        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();
        long startDateMillis;
        long endDateMillis;

        // Saved state wins over the arguments, so dates picked before a recreation survive it.
        if (savedInstanceState != null) {
            // A missing key reads as Integer.MAX_VALUE, and a stored value equal to it is also
            // treated as missing.
            startDateMillis = savedInstanceState.getLong("startDate", Integer.MAX_VALUE);
            endDateMillis = savedInstanceState.getLong("endDate", Integer.MAX_VALUE);
        } else {
            startDateMillis = getArguments().getLong("startDate", Integer.MAX_VALUE);
            endDateMillis = getArguments().getLong("endDate", Integer.MAX_VALUE);
        }

        if (startDateMillis != Integer.MAX_VALUE) {
            startDate.setTimeInMillis(startDateMillis);
        }

        if (endDateMillis != Integer.MAX_VALUE) {
            endDate.setTimeInMillis(endDateMillis);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_date_range_picker, null);
        view.findViewById(R.id.btnStartDate).setOnClickListener(this);
        view.findViewById(R.id.btnEndDate).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.date_range));
        builder.setView(view);
        // OK routes to onClick(DialogInterface, int); Cancel has no listener and just closes the
        // dialog.
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("startDate", startDate.getTimeInMillis());
        outState.putLong("endDate", endDate.getTimeInMillis());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fills the captions once the dialog view exists, including after recreation.
        updateDateCaptions();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The listener gets the fragment's own Calendar instances held in the fields.
            listener.onDateRangeSet(startDate, endDate);
        }
    }
}
