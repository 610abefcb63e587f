/*
 * Its one method returns the string passed in, unchanged, null included.
 */
package net.dalbetro.android.util;

/**
 * Holder of the hidden strings of HttpPostHelper. Their encoded forms are not in this source and
 * no decoding is done here: decode hands back what it is given.
 */
public final class Scrambler {

    public static String decode(String value) {
        return value;
    }
}
