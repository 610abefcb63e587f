/*
 * Shows a platform time picker seeded with the hour and minute of a Calendar and reports the
 * chosen time to a listener. newInstance stores the hour of day and the minute, onAttach picks the
 * listener, and onCreateDialog builds the dialog in the device's 12- or 24-hour style. The inner
 * dialog flags the span of its onStop so onTimeSet can skip callbacks raised during it.
 */
package net.dalbetro.android.mydiary.controller.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends BaseDialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * The hour runs from 0 to 23 whatever the display style.
     */
    public interface OnTimeSelectedListener {
        void onTimeSelected(int hour, int minute);
    }

    private OnTimeSelectedListener listener;

    public static TimePickerFragment newInstance(Calendar calendar) {
        TimePickerFragment fragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putInt("hour", calendar.get(Calendar.HOUR_OF_DAY));
        args.putInt("minute", calendar.get(Calendar.MINUTE));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The target fragment is checked first; a null target fails instanceof and falls through
        // to the activity, and with neither the listener stays null.
        if (getTargetFragment() instanceof OnTimeSelectedListener) {
            listener = (OnTimeSelectedListener) getTargetFragment();
        } else if (activity instanceof OnTimeSelectedListener) {
            listener = (OnTimeSelectedListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int hour = getArguments().getInt("hour");
        int minute = getArguments().getInt("minute");

        StopAwareTimePickerDialog dialog = new StopAwareTimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
        // The cast selects the OnClickListener overload; Cancel only closes the dialog.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        return dialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // getDialog returns the StopAwareTimePickerDialog built in onCreateDialog, so this cast
        // holds.
        StopAwareTimePickerDialog dialog = (StopAwareTimePickerDialog) getDialog();
        // Time callbacks fired while the dialog is stopping are ignored.
        if (listener != null && !dialog.isStopping()) {
            listener.onTimeSelected(hourOfDay, minute);
        }
    }

    /**
     * Platform time picker dialog that exposes whether its onStop is in progress.
     */
    private class StopAwareTimePickerDialog extends TimePickerDialog {

        private boolean stopping = false;

        public StopAwareTimePickerDialog(Context context, OnTimeSetListener listener, int hour, int minute, boolean is24HourView) {
            super(context, listener, hour, minute, is24HourView);
        }

        public boolean isStopping() {
            return stopping;
        }

        @Override
        protected void onStop() {
            // True only while super.onStop runs; finally clears the flag even if super throws.
            stopping = true;
            try {
                super.onStop();
            } finally {
                stopping = false;
            }
        }
    }
}
