/*
 * Static helpers give an activity an AdView banner and follow it through the activity's lifecycle:
 * createBanner adds a hidden banner to a container and starts a load, pauseAd and resumeAd pass on
 * pause and resume, and destroyAd detaches the banner and destroys it. Every helper but
 * createBanner accepts null, so callers can pass the field that createBanner left null.
 */
package net.dalbetro.android.mydiary.prefs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Places and releases the ad banner of the main list and the entry viewer.
 */
public final class AdBanners
{
    private AdBanners()
    {
    }

    /**
     * Adds a hidden banner at the end of the container and requests an ad. The caller shows it when
     * its listener reports a loaded ad. Returns null when the activity has no such container.
     */
    public static AdView createBanner(Activity activity, int containerId, String adUnitId)
    {
        View container = activity.findViewById(containerId);
        // The instanceof test also fails on null, so a missing id and a view that cannot hold
        // children both return here.
        if (!(container instanceof ViewGroup))
        {
            return null;
        }

        AdView adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);
        adView.setVisibility(View.GONE);
        ((ViewGroup) container).addView(adView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    public static void pauseAd(AdView adView)
    {
        if (adView != null)
        {
            adView.pause();
        }
    }

    public static void resumeAd(AdView adView)
    {
        if (adView != null)
        {
            adView.resume();
        }
    }

    /**
     * Also takes the banner out of its container.
     */
    public static void destroyAd(AdView adView)
    {
        if (adView != null)
        {
            // Detaching before destroy leaves no destroyed view in the container, and a banner
            // that was never added has no parent and skips this.
            if (adView.getParent() instanceof ViewGroup)
            {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adView.destroy();
        }
    }
}
