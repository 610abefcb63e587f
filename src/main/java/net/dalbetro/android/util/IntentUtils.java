/*
 * Builds and tests intents for viewing files and store pages, and reads the display width.
 */
package net.dalbetro.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public final class IntentUtils {

    /**
     * True when some activity resolves the intent.
     */
    public static boolean canHandle(Context context, Intent intent) {
        // Flags 0 includes every matching activity, default category or not. An empty list means
        // no activity could take the intent.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        return canHandle(context, intent);
    }

    /**
     * The store page of the given package.
     */
    public static Intent createStoreIntent(String packageName) {
        // The package name is appended to the market scheme URI without encoding.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }

    /**
     * Opens a PDF file in a viewer.
     */
    public static Intent createViewFileIntent(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // fromFile gives a file: URI, and the type limits the viewer choice to PDF handlers.
        intent.setDataAndType(Uri.fromFile(file), MimeTypes.PDF);
        return intent;
    }

    public static int getDisplayWidth(Context context) {
        // The current width in pixels, which changes with rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
