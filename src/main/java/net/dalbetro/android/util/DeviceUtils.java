/*
 * Reads device settings and looks up installed packages. The three app checks share
 * isPackageInstalled, which treats NameNotFoundException as absent.
 */
package net.dalbetro.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

public final class DeviceUtils {

    /**
     * True when the developer options are switched on in the device settings.
     */
    public static boolean isDeveloperDevice(Context context) {
        // A missing setting reads as 0, so the result is false.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

    /**
     * The default of the test-device flag: true on a device of a test lab.
     */
    public static boolean isLockEnabledByDefault(Context context) {
        // Only the exact string "true" in that system setting gives true; a missing setting
        // returns null, and equals then gives false.
        return "true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"));
    }

    public static boolean isFacebookInstalled(Context context) {
        return isPackageInstalled(context, "com.facebook.katana");
    }

    public static boolean isGooglePlusInstalled(Context context) {
        return isPackageInstalled(context, "com.google.android.apps.plus");
    }

    public static boolean isTwitterInstalled(Context context) {
        return isPackageInstalled(context, "com.twitter.android");
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks only whether the package is known; the returned info is not used.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
