/*
 * Shows a platform date picker dialog seeded from a Calendar and reports the chosen date to a
 * listener, optionally turning a past date into today. newInstance stores the year, zero-based
 * month, day, the past flag and an int target id in the arguments. onAttach picks the listener,
 * onCreateDialog builds the dialog from those arguments, and onDateSet returns the result with the
 * same target id so one listener can serve several pickers. The inner dialog flags the span of its
 * onStop so onDateSet can drop callbacks raised during it.
 */
package net.dalbetro.android.mydiary.controller.base;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.IllegalFormatConversionException;

import net.dalbetro.android.util.DateUtils;
import net.dalbetro.android.util.Logger;

public class DatePickerFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Receives the target id given to newInstance, the year, the zero-based month as in
     * Calendar.MONTH, and the day of month.
     */
    public interface OnDateSelectedListener {
        void onDateSelected(int target, int year, int month, int day);
    }

    private OnDateSelectedListener listener;

    /**
     * This overload allows past dates.
     */
    public static DatePickerFragment newInstance(Calendar date, int target) {
        return newInstance(date, true, target);
    }

    public static DatePickerFragment newInstance(Calendar date, boolean pastAllowed, int target) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt("year", date.get(Calendar.YEAR));
        args.putInt("month", date.get(Calendar.MONTH));
        args.putInt("day", date.get(Calendar.DAY_OF_MONTH));
        args.putBoolean("pastAllowed", pastAllowed);
        args.putInt("listenerId", target);
        fragment.setArguments(args);
        return fragment;
    }

    private int getTargetId() {
        return getArguments().getInt("listenerId");
    }

    /**
     * True only when the manufacturer string matches the checked value, ignoring case, on API 21
     * or 22 (Lollipop and Lollipop MR1).
     */
    private boolean needsSamsungLollipopWorkaround() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER)
                && (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Defaults to true when the argument is missing.
     */
    private boolean isPastAllowed() {
        return getArguments().getBoolean("pastAllowed", true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The target fragment wins over the activity; instanceof is false for a null target, so a
        // fragment with no target falls through to the activity, and if neither implements the
        // interface the listener stays null and results are dropped.
        if (getTargetFragment() instanceof OnDateSelectedListener) {
            listener = (OnDateSelectedListener) getTargetFragment();
        } else if (activity instanceof OnDateSelectedListener) {
            listener = (OnDateSelectedListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int year = getArguments().getInt("year");
        int month = getArguments().getInt("month");
        int day = getArguments().getInt("day");

        Context context = getActivity();
        // Only on the matched devices does the dialog get a context whose Resources retry a string
        // format that failed.
        if (needsSamsungLollipopWorkaround()) {
            // Falls back to "%s" when a resource string has a conversion that does not fit its argument.
            context = new ContextWrapper(context) {
                @Override
                public Resources getResources() {
                    Resources original = super.getResources();
                    return new Resources(original.getAssets(), original.getDisplayMetrics(), original.getConfiguration()) {
                        @Override
                        public String getString(int id, Object... formatArgs) throws NotFoundException {
                            try {
                                return super.getString(id, formatArgs);
                            } catch (IllegalFormatConversionException e) {
                                Logger.log("IllegalFormatConversionException: " + e.getMessage());
                                // Example: if the template holds %d and the argument is a String,
                                // the conversion char is 'd', every %d becomes %s, and the format
                                // is redone with the configuration's locale.
                                char wrongArg = e.getConversion();
                                String template = super.getString(id);
                                template = template.replaceAll("%" + wrongArg, "%s");
                                return String.format(getConfiguration().locale, template, formatArgs);
                            }
                        }
                    };
                }
            };
        }

        // Passing this as the listener routes the dialog's set action to onDateSet.
        StopAwareDatePickerDialog dialog = new StopAwareDatePickerDialog(context, this, year, month, day);
        // The cast selects the OnClickListener overload of setButton; with a null listener the
        // Cancel button only closes the dialog.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // getDialog returns the StopAwareDatePickerDialog built in onCreateDialog, so this cast
        // holds.
        StopAwareDatePickerDialog dialog = (StopAwareDatePickerDialog) getDialog();
        // Date callbacks fired while the dialog is stopping are ignored.
        if (listener != null && !dialog.isStopping()) {
            // Example: with pastAllowed false and yesterday picked, DateUtils.isInPast reports a
            // past date and the listener gets today's year, month and day from DateUtils.getToday
            // instead.
            if (isPastAllowed() || !DateUtils.isInPast(year, month, day)) {
                listener.onDateSelected(getTargetId(), year, month, day);
            } else {
                Calendar now = DateUtils.getToday();
                listener.onDateSelected(getTargetId(), now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            }
        }

    }

    /**
     * Platform date picker dialog that exposes whether its onStop is in progress.
     */
    private class StopAwareDatePickerDialog extends DatePickerDialog {

        private boolean stopping = false;

        public StopAwareDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
            super(context, listener, year, monthOfYear, dayOfMonth);
        }

        public boolean isStopping() {
            return stopping;
        }

        @Override
        protected void onStop() {
            // The flag is true only while super.onStop runs, so any onDateSet raised from it is
            // seen as stopping; finally clears the flag even if super throws.
            stopping = true;
            try {
                super.onStop();
            } finally {
                stopping = false;
            }
        }
    }
}
