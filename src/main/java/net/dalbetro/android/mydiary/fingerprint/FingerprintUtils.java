package net.dalbetro.android.mydiary.fingerprint;

import android.content.Context;
import android.os.Build;

/**
 * Static availability checks. Each one returns false below API level M, where FingerprintManager
 * does not exist.
 */
public class FingerprintUtils {

    /**
     * Checks whether an user has at least one registered fingerprint and whether
     * the current device supports fingerprint authentication API
     *
     * @param context context
     * @return true if device supports fingerprint authentication API
     * and user has at least one registered fingerprint, false otherwise
     */
    public static boolean hasEnrolledFingerprints(Context context) {

        boolean result = false;

        // This guard keeps FingerprintHandler, and with it FingerprintManager, from being touched
        // on older platforms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Always check permission before using fingerprints
            FingerprintHandler fingerprintHandler = FingerprintHandler.create(context);

            // The handler is created without a callback and only queried. No authentication is
            // started.
            result = fingerprintHandler.hasEnrolledFingerprints();
        }

        return result;
    }

    /**
     * Checks whether the device declares the Samsung fingerprint manager service feature
     * @param context context
     * @return true if the feature is declared, false otherwise
     */
    private static boolean hasSamsungFeature(Context context) {
        try {
            // Any failure from the package manager is treated as the feature being absent.
            return context.getPackageManager().hasSystemFeature("com.sec.feature.fingerprint_manager_service");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Checks whether an user has at least one registered fingerprint and whether
     * the current device supports fingerprint authentication API
     *
     * @param context context
     * @return true if device supports fingerprint authentication API
     * and user has at least one registered fingerprint, false otherwise
     */
    public static boolean isAvailable(Context context) {

        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Always check permission before using fingerprints
            FingerprintHandler fingerprintHandler = FingerprintHandler.create(context);

            result = fingerprintHandler.isAvailable();
        }

        return result;
    }

    /**
     * False below M, when the USE_FINGERPRINT permission is not granted, or when the query throws.
     */
    public static boolean isHardwareDetected(Context context) {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Always check permission before using fingerprints
            FingerprintHandler fingerprintHandler = FingerprintHandler.create(context);

            result = fingerprintHandler.isHardwareDetected();
        }

        return result;
    }

    /**
     * True when fingerprint unlock cannot be offered on this device: below M, or no hardware.
     */
    public static boolean isFingerprintUnavailable(Context context) {
        return !isHardwareDetected(context);
    }

    /**
     * Checks whether this Samsung device uses an old fingerprint API
     *
     * @param context context
     * @return true for Samsung devices with old fingerprint API only
     */
    public static boolean isSamsungLegacyFingerprint(Context context) {
        // True only when all three hold: the manufacturer matches case-insensitively, the feature
        // is declared, and the standard API reports no hardware. The standard API also reports no
        // hardware below M or without the permission.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && hasSamsungFeature(context) && !isHardwareDetected(context);
    }
}
