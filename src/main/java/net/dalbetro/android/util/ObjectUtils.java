/*
 * Equality that accepts nulls, by Objects.equals; isEqual is another name for areEqual.
 */
package net.dalbetro.android.util;

import java.util.Objects;

public final class ObjectUtils {

    /**
     * Null-safe equals: two nulls are equal, a null and a non-null are not.
     */
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isEqual(Object a, Object b) {
        return areEqual(a, b);
    }
}
