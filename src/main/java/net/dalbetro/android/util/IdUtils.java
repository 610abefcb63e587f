/*
 * Builds a numeric id by scaling the current UTC epoch milliseconds by 10^digitCount and adding a
 * random number below that power, so ids made in different milliseconds never overlap.
 */
package net.dalbetro.android.util;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class IdUtils {

    public static long generateUniqueId(int digitCount) {

        // An int, so a digitCount above 9 overflows it.
        int counterMaxValue = 1;
        for (int i = 0; i < digitCount; i++) {
            counterMaxValue *= 10;
        }

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // With 4 digits and millis 1234 the result is 12,340,000 plus a random value from 0 to
        // 9999. Two ids made in the same millisecond can collide.
        return (Long) c.getTimeInMillis() * counterMaxValue + (new Random()).nextInt(counterMaxValue);
    }

    public static long generateUniqueId() {
        return generateUniqueId(4);
    }
}
