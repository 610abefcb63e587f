/*
 * Stateless string helpers for building SQL, loading resource text and formatting values for
 * display.
 */
package net.dalbetro.android.util;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class StringUtils {

    /**
     * Builds a comma-separated list of bind markers. For example, len 3 gives "?,?,?" and len 0
     * gives an empty string.
     */
    public static String makePlaceholders(int len) {

        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            if (i == 0) {
                sb.append("?");
            } else {
                sb.append(",?");
            }
        }

        return sb.toString();
    }

    public static boolean containsLetter(String s) {
        int length = s.length();
        for (int i = 0; i < length; i++) {
            if (Character.isLetter(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * replaceAll takes a regex, but a single space matches literally. Tabs and other whitespace
     * are left unchanged.
     */
    public static String replaceSpacesWithNbsp(String text) {
        return text.replaceAll(" ", "\u00A0");
    }

    public static String reverse2(String sourceString) {
        return new StringBuilder(sourceString).reverse().toString();
    }

    /**
     * Sizes the buffer from available() and fills it with a single read call. The bytes are
     * decoded with the platform default charset, and an IOException gives an empty string.
     */
    public static String readRawText(Context context, int resourceId) {

        Resources res = context.getResources();
        InputStream in = res.openRawResource(resourceId);
        byte[] b;
        try {
            b = new byte[in.available()];
            //noinspection ResultOfMethodCallIgnored
            in.read(b);
        } catch (IOException ignored) {
            return "";
        }

        return new String(b);
    }

    /**
     * Uppercases only the first char, using the default locale. An empty string makes substring(0,
     * 1) throw.
     */
    public static String capitalize(String s) {
        return s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
    }

    /**
     * Resolves each resource id in order, so result[i] corresponds to ids[i].
     */
    public static String[] getStrings(Context context, int... ids) {

        String[] result = new String[ids.length];

        for (int i = 0; i < ids.length; i++) {
            result[i] = context.getString(ids[i]);
        }

        return result;
    }

    /**
     * For example, "a,,b" split on "," gives ["a","","b"], which becomes ["a","b"]. Trailing empty
     * parts are already dropped by split.
     */
    public static String[] splitNonEmpty(String input, String regex) {
        List<String> valuesList = new ArrayList<>(Arrays.asList(input.split(regex)));
        valuesList.removeAll(Collections.singleton(null));
        valuesList.removeAll(Collections.singleton(""));
        return valuesList.toArray(new String[0]);
    }

    /**
     * Below one unit, bytes are printed as whole numbers, so 999 with SI gives "999 B". exp is the
     * power of the unit: 1536 bytes in binary gives exp 1 and "1.5 KiB", and in SI gives "1.5 kB".
     * The decimal separator follows the default locale.
     */
    public static String formatFileSize(long bytes, boolean useSi) {
        int unit = useSi ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (useSi ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (useSi ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
