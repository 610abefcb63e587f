/*
 * Checks that DateRangePickerFragment keeps a range ordered when one end is moved past the other.
 * pick() opens the start or end date picker from the range dialog, sets a date and confirms it;
 * confirm() then accepts the range, so the host's listener receives both calendars. A start after
 * the end pulls the end along, and an end before the start pulls the start back.
 */
package net.dalbetro.android.mydiary.controller.base;

import static net.dalbetro.android.mydiary.controller.ScreenTestSupport.confirm;
import static net.dalbetro.android.mydiary.controller.ScreenTestSupport.dialog;
import static net.dalbetro.android.mydiary.controller.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;

import net.dalbetro.android.mydiary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateRangePickerFragmentTest {

    public static class Host extends Activity implements DateRangePickerFragment.OnDateRangeSetListener {
        Calendar start;
        Calendar end;

        @Override
        public void onDateRangeSet(Calendar startDate, Calendar endDate) {
            start = startDate;
            end = endDate;
        }
    }

    /**
     * Fixes the time at 10:00:00.000 so calendars built in separate calls compare equal in
     * milliseconds; a plain getInstance() would carry the current time.
     */
    private static Calendar day(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, 10, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static void pick(Host host, int button, int year, int month, int day) {
        // The range dialog's button opens a separate date picker tagged datePicker, whose positive
        // button hands the date back.
        dialog(host, "range").getDialog().findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) dialog(host, "datePicker").getDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aStartAfterTheEndMovesTheEndAndAnEndBeforeTheStartMovesTheStart() {
        Host host = Robolectric.setupActivity(Host.class);
        // Starting range: 1 to 5 March 2020.
        DateRangePickerFragment.newInstance(day(2020, Calendar.MARCH, 1), day(2020, Calendar.MARCH, 5)).show(host.getFragmentManager(), "range");

        // 9 March lies after the end of 5 March, so both calendars must come back as 9 March at
        // 10:00.
        pick(host, R.id.btnStartDate, 2020, Calendar.MARCH, 9);
        confirm(host, "range");
        assertEquals(day(2020, Calendar.MARCH, 9).getTimeInMillis(), host.start.getTimeInMillis());
        assertEquals(host.start.getTimeInMillis(), host.end.getTimeInMillis());

        // A new instance under the same tag, so the second case starts from the same 1 to 5 March
        // range.
        DateRangePickerFragment.newInstance(day(2020, Calendar.MARCH, 1), day(2020, Calendar.MARCH, 5)).show(host.getFragmentManager(), "range");
        // 20 February precedes the start of 1 March, so the start moves to 20 February as well.
        pick(host, R.id.btnEndDate, 2020, Calendar.FEBRUARY, 20);
        confirm(host, "range");
        assertEquals(day(2020, Calendar.FEBRUARY, 20).getTimeInMillis(), host.end.getTimeInMillis());
        assertEquals(host.end.getTimeInMillis(), host.start.getTimeInMillis());
    }
}
