/*
 * Opens the app's store page and privacy policy from a Context, and sets the typeface on the app
 * name view. Both openers end in openUrl, which swallows ActivityNotFoundException, so neither
 * throws when no app can handle the link. The store page first tries the store intent and falls
 * back to its web address.
 */
package net.dalbetro.android.mydiary.prefs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.util.Fonts;
import net.dalbetro.android.util.IntentUtils;

/**
 * The app's own pages outside the app: its store listing and privacy policy, and its name as
 * the login screen shows it.
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /**
     * The store app's page, or the same page in a browser when no store app is installed.
     */
    public static void openStoreListing(Context context)
    {
        try {
            // When no activity handles the store intent, the catch retries with the web page for
            // the same package id.
            context.startActivity(IntentUtils.createStoreIntent(context.getPackageName()));
        } catch (ActivityNotFoundException e) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        }
    }

    public static void openPrivacyPolicy(Activity activity)
    {
        openUrl(activity, activity.getString(R.string.privacy_policy_url));
    }

    private static void openUrl(Context context, String url)
    {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // No browser: nothing to open it with.
        }
    }

    /**
     * Sets the app's typeface on the app name shown by the activity's layout.
     */
    public static void styleAppName(Activity activity)
    {
        TextView appName = activity.findViewById(R.id.tvAppName);
        // The layout may lack this view, so the null check lets any activity make the call.
        if (appName != null) {
            appName.setTypeface(Fonts.getTypeface());
        }
    }
}
