/*
 * Lets the user pick a single date and time and returns it with a title id when OK is pressed. One
 * Calendar holds the selection. newInstance stores it as millis along with the title id, and
 * onCreate restores it from saved state or the arguments. The date and time buttons open a
 * DatePickerFragment and a TimePickerFragment aimed back at this fragment; their callbacks change
 * only the date fields or the hour and minute before refreshing both captions. The title id also
 * serves as the target id passed to the OnDateTimeSetListener, so a caller with several such
 * dialogs can tell them apart.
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

public class DateTimePickerFragment extends BaseDialogFragment implements View.OnClickListener,
        DialogInterface.OnClickListener, DatePickerFragment.OnDateSelectedListener, TimePickerFragment.OnTimeSelectedListener {

    public interface OnDateTimeSetListener {
        void onDateTimeSet(int target, Calendar dateTime);
    }

    /**
     * Created in onCreate and only mutated afterwards.
     */
    private Calendar selectedTime;
    private OnDateTimeSetListener listener;

    /**
     * Must run only once the dialog view exists; onStart and the picker callbacks meet that
     * condition.
     */
    private void updateCaptions() {
        TextView tvDate = (TextView) getDialog().findViewById(R.id.btnDate).findViewById(R.id.tvCaption);
        TextView tvTime = (TextView) getDialog().findViewById(R.id.btnTime).findViewById(R.id.tvCaption);
        tvDate.setText(DateUtils.formatDate(selectedTime));
        tvTime.setText(DateUtils.formatTime(selectedTime));
    }

    @Override
    public void onDateSelected(int target, int year, int month, int day) {
        // The target is ignored because the date button always passes 0; hour, minute and seconds
        // are kept.
        selectedTime.set(Calendar.YEAR, year);
        selectedTime.set(Calendar.MONTH, month);
        selectedTime.set(Calendar.DAY_OF_MONTH, day);
        updateCaptions();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getTargetFragment() != null && getTargetFragment() instanceof OnDateTimeSetListener) {
            listener = (OnDateTimeSetListener) getTargetFragment();
        } else if (activity instanceof OnDateTimeSetListener) {
            listener = (OnDateTimeSetListener) activity;
        }
    }

    @Override
    public void onClick(View v) {
        if (!isHostPaused()) {
            switch (v.getId()) {
                case R.id.btnDate:
                    // Target 0 is sent because only one date is edited here.
                    DatePickerFragment dateDialog = DatePickerFragment.newInstance(selectedTime, 0);
                    dateDialog.setTargetFragment(this, 0);
                    dateDialog.show(getFragmentManager(), "datePicker");
                    break;
                case R.id.btnTime:
                    TimePickerFragment timeDialog = TimePickerFragment.newInstance(selectedTime);
                    timeDialog.setTargetFragment(this, 0);
                    timeDialog.show(getFragmentManager(), "timePicker");
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedTime = Calendar.getInstance();

        // Saved state takes precedence, so edits survive recreation; a missing key reads as 0.
        if (savedInstanceState != null) {
            selectedTime.setTimeInMillis(savedInstanceState.getLong("timeInMillis"));
        } else {
            selectedTime.setTimeInMillis(getArguments().getLong("timeInMillis"));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_date_time_picker, null);
        view.findViewById(R.id.btnDate).setOnClickListener(this);
        view.findViewById(R.id.btnTime).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // titleId must be a string resource id.
        builder.setTitle(getString(getArguments().getInt("titleId")));
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    public static DateTimePickerFragment newInstance(int titleId, Calendar dateTime) {
        DateTimePickerFragment fragment = new DateTimePickerFragment();
        Bundle args = new Bundle();
        args.putInt("titleId", titleId);
        args.putLong("timeInMillis", dateTime.getTimeInMillis());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("timeInMillis", selectedTime.getTimeInMillis());
    }

    @Override
    public void onStart() {
        super.onStart();
        updateCaptions();
    }

    @Override
    public void onTimeSelected(int hour, int minute) {
        // Seconds and milliseconds keep whatever the Calendar already held.
        selectedTime.set(Calendar.HOUR_OF_DAY, hour);
        selectedTime.set(Calendar.MINUTE, minute);
        updateCaptions();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The title id doubles as the target id, and the Calendar passed is the field itself.
            listener.onDateTimeSet(getArguments().getInt("titleId"), selectedTime);
        }
    }
}
