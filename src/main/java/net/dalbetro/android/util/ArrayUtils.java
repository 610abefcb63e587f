/*
 * Converts between long arrays, their string forms and Long collections, searches string arrays
 * and splits long arrays into chunks. Every method is static and keeps no state, and each array it
 * returns is allocated inside the call.
 */
package net.dalbetro.android.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class ArrayUtils {

    public static String[] toStringArray(long[] source) {

        String[] result = new String[source.length];

        int i = 0;
        for (long item : source) {
            result[i] = Long.toString(item);
            i++;
        }

        return result;
    }

    public static long[] toLongArray(Collection<Long> collection) {

        long[] result = new long[collection.size()];

        int i = 0;
        for (long l : collection) {
            result[i] = l;
            i++;
        }

        return result;
    }

    /**
     * The destination is emptied first, so afterwards it holds exactly the source values, in the
     * order the collection keeps them.
     */
    public static void fillCollection(long[] source, Collection<Long> destination) {

        destination.clear();
        for (long item : source) {
            destination.add(item);
        }
    }

    /**
     * Stops at the first match, so the result is true as soon as any element equals the value; an
     * empty array gives false.
     */
    public static boolean containsString(String[] arr, String valueToSearch) {
        boolean result = false;
        for (String item : arr) {
            if (item.equals(valueToSearch)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * The chunk count is rounded up, so the last chunk holds the remainder. For example, 10 values
     * with chunkSize 4 give ceil(2.5) = 3 chunks covering [0,4), [4,8) and [8,10). An empty input
     * gives an empty list.
     */
    public static List<long[]> partition(long[] values, int chunkSize) {
        int chunkCount = (int) Math.ceil(values.length / (double) chunkSize);
        List<long[]> chunks = new ArrayList<>(chunkCount);
        for (int i = 0; i < chunkCount; i++) {
            chunks.add(Arrays.copyOfRange(values, i * chunkSize, Math.min((i + 1) * chunkSize, values.length)));
        }
        return chunks;
    }
}
