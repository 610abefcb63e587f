/*
 * Splits and joins text of the form first:second; LabeledPair is the public type and adds access
 * to the second part.
 */
package net.dalbetro.android.mydiary.database;

public class DelimitedPairs {
    private static String SEPARATOR = ":";

    public interface Marker {}

    private static class SplitPair {
        String first = "";
        String second = "";

        public SplitPair(String value) {
            // Limit 2 splits only at the first colon: "work:a:b" gives "work" and "a:b", and text
            // without a colon keeps second empty.
            String[] array = value.split(SEPARATOR, 2);
            if (array.length > 0) {
                first = array[0];
            }
            if (array.length > 1) {
                second = array[1];
            }

        }

        public SplitPair(String first, String second) {
            this.first = first;
            this.second = second;
        }

        public String getFirst() {
            return first;
        }

        @Override
        public String toString() {
            // The round trip holds only when a colon was present: "abc" parses to "abc" and "" and
            // prints back as "abc:".
            return first + SEPARATOR + second;
        }
    }

    public static class LabeledPair extends SplitPair {
        public LabeledPair(String label, String second) {
            super(label, second);
        }

        public LabeledPair(String value) {
            super(value);
        }

        public String getSecond() {
            return second;
        }
    }

}
