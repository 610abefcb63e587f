/*
 * Holds a year and a quarter from 1 to 4, built from a timestamp or parsed back from its own
 * toString text. equals and hashCode compare both fields, so it can key maps.
 */
package net.dalbetro.android.mydiary.prefs;

import java.util.Calendar;

/**
 * The quarter of a year that an entry's creation date falls in. Its text, e.g. "2016-Q2", names
 * the entry's sync file and version keys, so it holds neither '#' nor '.', and the String
 * constructor reads it back.
 */
public final class YearQuarter
{
    private final int year;
    private final int quarter;

    public YearQuarter(long timeMillis)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0 and follow the device's default time zone: month index 4
        // gives 4 / 3 + 1 = 2.
        quarter = calendar.get(Calendar.MONTH) / 3 + 1;
    }

    public YearQuarter(String text)
    {
        // split takes a regex and "-Q" holds no special characters; text without it, or with
        // non-digits, throws.
        String[] parts = text.split("-Q");
        year = Integer.parseInt(parts[0]);
        quarter = Integer.parseInt(parts[1]);
    }

    @Override
    public String toString()
    {
        return year + "-Q" + quarter;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof YearQuarter && ((YearQuarter) obj).year == year && ((YearQuarter) obj).quarter == quarter;
    }

    @Override
    public int hashCode()
    {
        // Quarters run 1 to 4, so year * 4 + quarter differs for every distinct pair.
        return year * 4 + quarter;
    }
}
