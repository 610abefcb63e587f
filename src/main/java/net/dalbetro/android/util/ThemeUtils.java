/*
 * Reads single attributes from the context's current theme with fallbacks, and colors the status
 * and navigation bars on Lollipop and later. Each lookup resolves one attribute through
 * obtainStyledAttributes and recycles the array. When an exception is thrown, the lookup returns
 * the caller's default, or null for drawables. The bar helpers do nothing below API 21 and ignore
 * any failure.
 */
package net.dalbetro.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;

import net.dalbetro.android.mydiary.R;

public final class ThemeUtils {

    public static float getThemeDimension(Context context, int attr, float defaultValue) {
        try {
            TypedArray array = context.getTheme().obtainStyledAttributes(new int[] {attr});
            // getIndexCount is 0 when the theme has no value for the attribute, so the default is
            // kept. The parameter itself is reused to hold the result.
            if (array.getIndexCount() > 0) {
                defaultValue = array.getDimension(0, defaultValue);
            }
            array.recycle();
        } catch (Exception ignored) {
        }
        return defaultValue;
    }

    public static Drawable getThemeDrawable(Context context, int attr) {
        Drawable drawable = null;
        try {
            TypedArray array = context.getTheme().obtainStyledAttributes(new int[] {attr});
            if (array.getIndexCount() > 0) {
                // -1 means the attribute holds no resource reference, such as an inline color, and
                // then null is returned.
                int backgroundResId = array.getResourceId(0, -1);
                if (backgroundResId != -1) {
                    drawable = context.getResources().getDrawable(backgroundResId);
                }
            }
            array.recycle();
        } catch (Exception ignored) {
        }
        return drawable;
    }

    public static int getThemeColor(Context context, int attr, int defaultValue) {
        try {
            TypedArray array = context.getTheme().obtainStyledAttributes(new int[] {attr});
            if (array.getIndexCount() > 0) {
                defaultValue = array.getColor(0, defaultValue);
            }
            array.recycle();
        } catch (Exception ignored) {
        }
        return defaultValue;
    }

    /**
     * A theme color that really is 0 (transparent black) cannot be told apart from a missing
     * attribute.
     */
    @SuppressWarnings("WeakerAccess")
    public static int getThemeColorOrZero(Context context, int attr) {
        return getThemeColor(context, attr, 0);
    }

    public static void applyDefaultStatusBarColor(Activity activity) {
        applyStatusBarColor(activity, false);
    }

    /**
     * When forceColorBlack is true, the app's black color resource is used. Otherwise the theme's
     * colorPrimaryDark is used, if it is set.
     */
    public static void applyStatusBarColor(Activity activity, boolean forceColorBlack) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (forceColorBlack) {
                    activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.black));
                } else {
                    // -1 marks an unset attribute. A colorPrimaryDark of opaque white (0xFFFFFFFF,
                    // which equals -1) therefore also leaves the status bar unchanged.
                    int primaryDarkColor = ThemeUtils.getThemeColor(activity, android.R.attr.colorPrimaryDark, -1);
                    if (primaryDarkColor != -1) {
                        activity.getWindow().setStatusBarColor(primaryDarkColor);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static void setNavigationBarBlack(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setNavigationBarColor(activity.getResources().getColor(R.color.black));
            }
        } catch (Exception ignored) {
        }
    }
}
