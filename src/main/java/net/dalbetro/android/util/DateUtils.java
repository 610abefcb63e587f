/*
 * Keeps four shared java.text.DateFormat objects for medium, short, time and month-day texts. They
 * start from the JVM's default locale, and refreshFormats replaces them with the device's
 * settings. Because DateFormat instances are not thread-safe, every method that uses or swaps them
 * is synchronized on the class. The other helpers build fresh objects per call, and the day
 * helpers change and return the Calendar they are given.
 */
package net.dalbetro.android.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.google.api.client.util.DateTime;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time texts in the formats of the device's locale (reloaded by refreshFormats), and the
 * day arithmetic of the date pickers and export ranges.
 */
public final class DateUtils {

    /**
     * These defaults serve until refreshFormats runs.
     */
    private static java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
    private static java.text.DateFormat compactDateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
    private static java.text.DateFormat timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
    private static java.text.DateFormat shortDateFormat = new java.text.SimpleDateFormat("MMM d", Locale.getDefault());

    public static synchronized void refreshFormats(Context context) {
        dateFormat = DateFormat.getMediumDateFormat(context);
        compactDateFormat = DateFormat.getDateFormat(context);
        timeFormat = DateFormat.getTimeFormat(context);
        // getBestDateTimePattern orders month and day for the locale, so the skeleton MMMd may
        // come out with the day before the month.
        shortDateFormat = new java.text.SimpleDateFormat(
                DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMd"), Locale.getDefault());
    }

    public static synchronized String formatDate(Calendar calendar) {
        return dateFormat.format(calendar.getTime());
    }

    /**
     * An RFC 3339 UTC timestamp, as Drive queries take it, e.g. 2016-05-01T10:00:00.000Z.
     */
    public static String formatDate(long timeMillis) {
        // A new DateTime per call shares no state, so this method needs no lock.
        return new DateTime(new Date(timeMillis), TimeZone.getTimeZone("UTC")).toStringRfc3339();
    }

    public static synchronized String formatDateCompact(Calendar calendar) {
        return compactDateFormat.format(calendar.getTime());
    }

    public static synchronized String formatShortDate(Calendar calendar) {
        return shortDateFormat.format(calendar.getTime());
    }

    public static synchronized String formatTime(Calendar calendar) {
        return timeFormat.format(calendar.getTime());
    }

    /**
     * Month and year, e.g. "May 2016".
     */
    public static String formatMonth(Context context, long timeMillis) {
        // FORMAT_NO_MONTH_DAY drops the day number, leaving only month and year.
        return android.text.format.DateUtils.formatDateTime(context, timeMillis,
                android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_NO_MONTH_DAY
                        | android.text.format.DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * The start of today.
     */
    public static Calendar getToday() {
        // Applied to a fresh Calendar with offset 0, so the current instant is cut back to local
        // midnight.
        return getStartOfDay(Calendar.getInstance(), 0);
    }

    /**
     * True when the given day (month from 0) is before today.
     */
    public static boolean isInPast(int year, int month, int day) {
        Calendar date = Calendar.getInstance();
        // clear zeroes the time fields, so the date is midnight of that day. Today therefore
        // compares equal to getToday and gives false, and month 4 means May.
        date.clear();
        date.set(year, month, day);
        return date.before(getToday());
    }

    /**
     * Moves the calendar by dayOffset days to 00:00:00.000 of that day, and returns it.
     */
    public static Calendar getStartOfDay(Calendar calendar, int dayOffset) {
        // add rolls over into other months and years: 10:30 on the 1st with offset -1 becomes
        // 00:00 on the previous month's last day. The argument itself changes, so pass a copy to
        // keep the original.
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Moves the calendar by dayOffset days to 23:59:59.999 of that day, and returns it.
     */
    public static Calendar getEndOfDay(Calendar calendar, int dayOffset) {
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        // Together with getStartOfDay this bounds a day inclusively, to the millisecond.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar;
    }
}
