/*
 * Returns a color's darkness from 0.0 (white) to 1.0 (black), using the 0.299/0.587/0.114 luma
 * weights on RGB. Alpha is ignored.
 */
package net.dalbetro.android.util;

import android.graphics.Color;

public final class ColorUtils {

    public static double getColorDarkness(int color) {
        return (1.0 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255);
    }
}
