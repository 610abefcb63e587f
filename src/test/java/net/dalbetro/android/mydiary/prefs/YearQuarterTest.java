/*
 * Checks that YearQuarter maps a timestamp to its year and quarter, converts to text and back, and
 * works as a hash map key. time() builds a local noon timestamp with every other calendar field
 * cleared.
 */
package net.dalbetro.android.mydiary.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class YearQuarterTest {

    private static long time(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, 12, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void quarterOfADateReadsBackFromItsTextAndServesAsKey() {
        YearQuarter march = new YearQuarter(time(2016, Calendar.MARCH, 31));
        YearQuarter april = new YearQuarter(time(2016, Calendar.APRIL, 1));
        YearQuarter december = new YearQuarter(time(2016, Calendar.DECEMBER, 31));
        // 31 March and 1 January share a quarter, 1 April starts the next one, and December in
        // another year is a different quarter.
        assertEquals(new YearQuarter(time(2016, Calendar.JANUARY, 1)), march);
        assertNotEquals(march, april);
        assertNotEquals(december, new YearQuarter(time(2017, Calendar.DECEMBER, 1)));

        for (YearQuarter quarter : new YearQuarter[] {march, april, december}) {
            String text = quarter.toString();
            // The text form holds neither # nor ., and parsing it gives back an equal quarter.
            assertFalse(text.contains("#") || text.contains("."));
            assertEquals(quarter, new YearQuarter(text));
        }

        Map<YearQuarter, Long> versions = new HashMap<>();
        versions.put(april, 1L);
        // A quarter rebuilt from its text is equal and hashes equal, so this put replaces the
        // value. 30 June then finds the April key.
        versions.put(new YearQuarter(april.toString()), 2L);
        assertEquals(1, versions.size());
        assertEquals(Long.valueOf(2), versions.get(new YearQuarter(time(2016, Calendar.JUNE, 30))));
    }
}
