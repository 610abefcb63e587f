/*
 * Wraps the platform FingerprintManager for one caller. The availability queries check the
 * USE_FINGERPRINT permission before they touch the manager, and they return false instead of
 * throwing when the manager is missing or a call fails. startIfAvailable starts a scan with this
 * object as the system callback, and the system's results become Callback.onSuccess or onError.
 * The cancellationSignal, cancelled and lockedOut fields are shared by the start, cancel and
 * callback paths. A lockout error cancels the scan and posts retryRunnable on handler, which
 * starts a new scan 15 seconds later.
 */
package net.dalbetro.android.mydiary.fingerprint;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import net.dalbetro.android.mydiary.R;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private Context context;
    private FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;
    private Callback callback;
    /**
     * True from a lockout error until the next cancel or failed match; while it is set, a repeated
     * lockout error is silent.
     */
    private boolean lockedOut;
    /**
     * Set by cancelAuthentication so that errors arriving after that cancel are ignored; cleared
     * when a new scan starts.
     */
    private boolean cancelled;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so that
     * thread must have one.
     */
    private Handler handler = new Handler();

    /**
     * Checks availability again and starts a new scan; it does nothing if fingerprints are no
     * longer usable.
     */
    private Runnable retryRunnable = new Runnable() {

        @Override
        public void run() {
            startIfAvailable();
        }
    };

    public FingerprintHandler(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;

        fingerprintManager = getFingerprintManager();
    }

    /**
     * Returns true only when the manager exists, permission is granted and authenticate did not
     * throw; startIfAvailable checks hardware and enrollment before calling this.
     */
    private boolean startAuthentication() {

        boolean failed = fingerprintManager == null;

        if (!failed) {
            try {
                int permissionStatus = ContextCompat.checkSelfPermission(
                        context, Manifest.permission.USE_FINGERPRINT);
                failed = permissionStatus != PackageManager.PERMISSION_GRANTED;
            } catch (Exception e) {
                failed = true;
            }
        }

        if (!failed) {
            try {
                // Each scan gets a new signal, because cancelAuthentication cancels the previous
                // one and drops it.
                cancellationSignal = new CancellationSignal();
                cancelled = false;
                fingerprintManager.authenticate(null, cancellationSignal, 0, this, null);
            } catch (Exception e) {
                failed = true;
            }
        }

        return !failed;
    }

    private FingerprintManager getFingerprintManager() {
        FingerprintManager result;
        try {
            // getSystemService returns null where there is no fingerprint service, and
            // NoClassDefFoundError covers platforms where the class cannot load.
            result = context.getSystemService(FingerprintManager.class);
        } catch (Exception | NoClassDefFoundError e) {
            result = null;
        }
        return result;
    }

    private void startLockout() {
        // cancelAuthentication clears lockedOut and removes any pending retry, so it must run
        // before the retry is posted and the flag is set.
        cancelAuthentication();
        handler.postDelayed(retryRunnable, 15000);
        lockedOut = true;
    }

    /**
     * FingerprintUtils calls this through a short-lived handler; it returns false unless
     * permission is granted and at least one fingerprint is enrolled.
     */
    boolean hasEnrolledFingerprints() {

        boolean result = false;

        boolean hasFeature = fingerprintManager != null;

        if (hasFeature) {
            try {
                hasFeature = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.USE_FINGERPRINT)
                        == PackageManager.PERMISSION_GRANTED;

                if (hasFeature) {
                    result = fingerprintManager.hasEnrolledFingerprints();
                }
            } catch (Exception e) {
                hasFeature = false;
            }
        }

        return result;
    }

    public boolean isAvailable() {
        boolean result = fingerprintManager != null;

        if (result) {
            try {
                // && short-circuits, so the manager is asked about hardware and enrollment only
                // after permission is granted.
                result = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.USE_FINGERPRINT)
                        == PackageManager.PERMISSION_GRANTED
                        && fingerprintManager.isHardwareDetected()
                        && fingerprintManager.hasEnrolledFingerprints();
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Ignores enrollment, so it can be true on a device with a sensor but no enrolled
     * fingerprints.
     */
    boolean isHardwareDetected() {
        boolean result = fingerprintManager != null;

        if (result) {
            try {
                result = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.USE_FINGERPRINT)
                        == PackageManager.PERMISSION_GRANTED;

                if (result) {
                    result = fingerprintManager.isHardwareDetected();
                }
            } catch (Exception e) {
                result = false;
            }
        }

        return result;
    }

    public boolean startIfAvailable() {

        boolean available = isAvailable();

        // Start authentication if available
        if (available) {
            available = startAuthentication();
        }

        return available;
    }

    public void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancelled = true;
            try {
                cancellationSignal.cancel();
            } catch (Exception ignored) {
            }
            cancellationSignal = null;
        }
        handler.removeCallbacks(retryRunnable);
        lockedOut = false;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {

        // Errors that follow our own cancel are dropped here.
        if (!cancelled) {
            boolean lockout;

            switch (errorCode) {
                case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT: {
                    lockout = true;
                    // Example: the first lockout shows the lockout text and schedules a retry. If
                    // that retry is locked out again, the text is emptied and nothing is reported,
                    // but the 15-second timer starts again.
                    if (!lockedOut) {
                        errString = context.getString(R.string.fingerprint_error_lockout);
                    } else {
                        errString = "";
                    }
                    startLockout();
                    break;
                }
                case FingerprintManager.FINGERPRINT_ERROR_CANCELED: {
                    lockout = false;
                    errString = "";
                    break;
                }
                default: {
                    lockout = false;
                    break;
                }
            }

            // An empty text is how the cases above suppress a report; other error codes pass the
            // system text on with lockout false.
            if (!TextUtils.isEmpty(errString) && callback != null) {
                callback.onError(errString, lockout);
            }
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // Clearing the flag means the next lockout is announced again.
        lockedOut = false;
        if (callback != null) {
            callback.onError(context.getString(R.string.fingerprint_not_recognized), false);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public interface Callback {

        /**
         * Notifies that recognition completed successfully.
         */
        void onSuccess();

        /**
         * Notifies that an error occurred at some point during recognition.
         */
        void onError(CharSequence message, boolean lockout);
    }

    /**
     * Static factory method to create a new fingerprint handler.
     *
     * @param context  context
     * @param callback callback
     * @return fingerprint handler
     */
    public static FingerprintHandler create(Context context, Callback callback) {
        return new FingerprintHandler(context, callback);
    }

    /**
     * Static factory method to create a new fingerprint handler.
     *
     * @param context  context
     * @return fingerprint handler
     */
    public static FingerprintHandler create(Context context) {
        // With a null callback every result is dropped, because each callback path checks for
        // null.
        return new FingerprintHandler(context, null);
    }
}
