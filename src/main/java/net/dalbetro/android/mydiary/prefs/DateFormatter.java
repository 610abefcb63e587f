/*
 * Turns a Calendar or epoch milliseconds into display text by mapping the DateStyle preference
 * onto java.text date styles, then joins the date or weekday to the time with a comma.
 * formatDateAndTime feeds formatDate, which combines formatStyledDate with DateUtils.formatTime,
 * and formatDateWithTime does the same with the weekday. Formats follow the default locale at the
 * time of each call, so a language change shows on the next call. matchesQuery is a separate
 * helper for the entry search.
 */
package net.dalbetro.android.mydiary.prefs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.dalbetro.android.mydiary.DiaryConstants.DateStyle;
import net.dalbetro.android.mydiary.model.EntryCursor;
import net.dalbetro.android.util.DateUtils;

/**
 * Dates in the user's chosen style (long, medium or short) and the current locale, and the word
 * test of the entry search.
 */
public final class DateFormatter
{
    private DateFormatter()
    {
    }

    private static int toStyle(DateStyle format)
    {
        switch (format) {
            case Long:
                return DateFormat.LONG;
            case Medium:
                return DateFormat.MEDIUM;
            // Short is the fallback: every style other than Long or Medium maps to SHORT.
            default:
                return DateFormat.SHORT;
        }
    }

    /**
     * The date alone, e.g. "May 1, 2016".
     */
    public static String formatStyledDate(DateStyle format, Calendar calendar)
    {
        return DateFormat.getDateInstance(toStyle(format)).format(calendar.getTime());
    }

    /**
     * The weekday name, in full for the long style and abbreviated otherwise.
     */
    public static String formatDayDate(DateStyle format, Calendar calendar)
    {
        return new SimpleDateFormat(format == DateStyle.Long ? "EEEE" : "EEE", Locale.getDefault()).format(calendar.getTime());
    }

    /**
     * The weekday and the time of day, e.g. "Sunday, 10:15 PM".
     */
    public static String formatDateWithTime(DateStyle format, Calendar calendar)
    {
        return formatDayDate(format, calendar) + ", " + DateUtils.formatTime(calendar);
    }

    /**
     * The date and the time of day, e.g. "May 1, 2016, 10:15 PM".
     */
    public static String formatDate(DateStyle format, Calendar calendar)
    {
        return formatStyledDate(format, calendar) + ", " + DateUtils.formatTime(calendar);
    }

    public static String formatDateAndTime(DateStyle format, long timeMillis)
    {
        Calendar calendar = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, so the same milliseconds can fall on a
        // different day in another zone.
        calendar.setTimeInMillis(timeMillis);
        return formatDate(format, calendar);
    }

    /**
     * True when the row's title or content contains the word, ignoring case.
     */
    public static boolean matchesQuery(EntryCursor cursor, String word)
    {
        // Both sides are lowercased with the default locale, and an empty word matches every row
        // because every string contains it.
        String lowerWord = word.toLowerCase();
        return cursor.getTitle().toLowerCase().contains(lowerWord) || cursor.getContent().toLowerCase().contains(lowerWord);
    }
}
