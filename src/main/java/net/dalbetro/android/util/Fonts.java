/*
 * Keeps four static system typefaces that init creates; every getter returns one of them, so all
 * return null before init. Several getters are aliases: titles use bold, body and normal use
 * regular, and date, hint and secondary use light. getTypeface shares condensed with getCondensed.
 */
package net.dalbetro.android.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The typefaces of the app, made once by init from the system font families.
 */
public final class Fonts {

    private static Typeface regular;
    private static Typeface bold;
    private static Typeface light;
    private static Typeface condensed;

    public static void init(Context context) {
        // Typeface.create with a family name picks a system font; the context argument is not
        // read.
        regular = Typeface.create("sans-serif", Typeface.NORMAL);
        bold = Typeface.create("sans-serif", Typeface.BOLD);
        light = Typeface.create("sans-serif-light", Typeface.NORMAL);
        condensed = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    }

    public static Typeface regular() {
        return regular;
    }

    public static Typeface bold() {
        return bold;
    }

    public static Typeface light() {
        return light;
    }

    public static Typeface getNormal() {
        return regular;
    }

    public static Typeface getCondensed() {
        return condensed;
    }

    /**
     * The face of titles that do not fit.
     */
    public static Typeface getTypeface() {
        return condensed;
    }

    public static Typeface getTitleTypeface() {
        return bold;
    }

    public static Typeface getBodyTypeface() {
        return regular;
    }

    public static Typeface getDateTypeface() {
        return light;
    }

    public static Typeface getHintTypeface() {
        return light;
    }

    public static Typeface getSecondaryTypeface() {
        return light;
    }
}
