/*
 * Shows toasts through one shared static slot, so a new toast cancels the one still showing, and
 * cancelToast empties the slot. Every overload ends in the five-argument showToast. That method
 * builds the toast, optionally moves it to the top and centers the message text, then shows it.
 */
package net.dalbetro.android.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

@SuppressWarnings("WeakerAccess")
public class ToastUtils {

    /**
     * The last toast shown; it is replaced on each show and set to null by cancelToast.
     */
    private static Toast currentToast;

    public static void showToast(Context context, String text, int duration, boolean btt, boolean centerText) {
        // Cancelling first keeps toasts from queueing, so only the newest message stays visible.
        if (currentToast != null) {
            currentToast.cancel();
        }

        currentToast = Toast.makeText(context, text, duration);

        // Keeps the default vertical offset but measures it from the top edge, so the toast sits
        // that far below the top instead of above the bottom.
        if (btt) {
            currentToast.setGravity(Gravity.TOP, 0, currentToast.getYOffset());
        }

        if (centerText) {
            // If the toast has no view or the lookup fails, the exception is swallowed and the
            // text keeps its default alignment.
            try {
                //noinspection ConstantConditions
                TextView messageText = currentToast.getView().findViewById(android.R.id.message);
                if (messageText != null) {
                    messageText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }
            } catch (Exception ignored) {
            }
        }

        currentToast.show();
    }

    public static void showShortToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT, false, false);
    }

    public static void showShortToast(Context context, String text, boolean btt, boolean centerText) {
        showToast(context, text, Toast.LENGTH_SHORT, btt, centerText);
    }

    /**
     * Resource-id overloads resolve the text with getString before showing it.
     */
    public static void showShortToast(Context context, int resId) {
        showToast(context, context.getString(resId), Toast.LENGTH_SHORT, false, false);
    }

    public static void showLongToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_LONG, false, false);
    }

    public static void showLongToast(Context context, String text, boolean btt, boolean centerText) {
        showToast(context, text, Toast.LENGTH_LONG, btt, centerText);
    }

    public static void showLongToast(Context context, int resId) {
        showToast(context, context.getString(resId), Toast.LENGTH_LONG, false, false);
    }

    /**
     * show gives a short toast for both String and resource-id text.
     */
    public static void show(Context context, String text) {
        showShortToast(context, text);
    }

    public static void show(Context context, int resId) {
        showShortToast(context, resId);
    }

    /**
     * This resource-id overload shows a long toast, while show(context, resId) shows a short one.
     */
    public static void showToast(Context context, int resId) {
        showLongToast(context, resId);
    }

    public static void cancelToast() {
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }
    }
}
