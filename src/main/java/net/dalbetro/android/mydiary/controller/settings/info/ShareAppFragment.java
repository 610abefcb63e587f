/*
 * Lets the user send a short text promoting the app, followed by its store link, through an email
 * chooser, direct sends to three specific social apps, or a general share chooser. bindPreferences
 * connects each entry to this fragment and removes the three app-specific entries when their app
 * is not installed, so onPreferenceClick normally reaches only targets present on the device.
 * Every path builds the same message from getShareText plus the link. When no handler is found
 * beforehand, a toast is shown instead.
 */
package net.dalbetro.android.mydiary.controller.settings.info;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BasePreferenceFragment;
import net.dalbetro.android.util.DeviceUtils;
import net.dalbetro.android.util.IntentUtils;
import net.dalbetro.android.util.MimeTypes;
import net.dalbetro.android.util.ToastUtils;

public class ShareAppFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {

    private Preference shareByEmailPreference;
    private Preference shareOnFacebookPreference;
    private Preference shareOnGooglePlusPreference;
    private Preference shareOnTwitterPreference;
    private Preference shareViaPreference;

    /**
     * Sends plain text directly to one package, with no chooser. If that package has no matching
     * activity, for example because it was uninstalled after the screen opened, startActivity
     * throws and a toast is shown instead.
     */
    private void shareToPackage(String pkg) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getShareText() + "\nhttps://play.google.com/store/apps/details?id=net.dalbetro.android.mydiary\n");
        sendIntent.setPackage(pkg);
        sendIntent.setType(MimeTypes.PLAIN_TEXT);
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.show(getActivity(), R.string.no_app_for_action);
        }
    }

    /**
     * Formats the share text resource with the localized app name as its argument.
     */
    private String getShareText() {
        return getString(R.string.share_app_text, getString(R.string.my_diary));
    }

    private void shareByEmail() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with an empty mailto URI limits the handlers to email apps, and the
        // recipient is left empty for the user to fill in.
        sendIntent.setData(Uri.parse("mailto:"));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.my_diary));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getShareText() + "\nhttps://play.google.com/store/apps/details?id=net.dalbetro.android.mydiary\n");
        // Availability is checked first, so a device with no mail app gets a toast.
        if (IntentUtils.isIntentAvailable(getActivity(), sendIntent)) {
            try {
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_by_email)));
            } catch (ActivityNotFoundException e) { }
        } else {
            ToastUtils.show(getActivity(), R.string.no_app_for_action);
        }
    }

    private void shareOnFacebook() {
        // Each of the three app-specific methods just passes one fixed package name to
        // shareToPackage.
        shareToPackage("com.facebook.katana");
    }

    private void shareOnGooglePlus() {
        shareToPackage("com.google.android.apps.plus");
    }

    private void shareOnTwitter() {
        shareToPackage("com.twitter.android");
    }

    /**
     * No package or data is set here, so any app that accepts plain text can appear in the
     * chooser. The title and subject carry the app name for apps that use them.
     */
    private void shareVia() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.my_diary));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.my_diary));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getShareText() + "\nhttps://play.google.com/store/apps/details?id=net.dalbetro.android.mydiary\n");
        sendIntent.setType(MimeTypes.PLAIN_TEXT);
        if (IntentUtils.isIntentAvailable(getActivity(), sendIntent)) {
            try {
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));
            } catch (ActivityNotFoundException e) { }
        } else {
            ToastUtils.show(getActivity(), R.string.no_app_for_action);
        }
    }

    /**
     * Listeners are registered before the removals below. A removed preference is still held by
     * its field but is no longer on the screen, so it cannot be clicked.
     */
    private void bindPreferences() {
        shareByEmailPreference = findPreference(getString(R.string.preference_share_by_email));
        shareOnFacebookPreference = findPreference(getString(R.string.preference_share_on_facebook));
        shareOnGooglePlusPreference = findPreference(getString(R.string.preference_share_on_googleplus));
        shareOnTwitterPreference = findPreference(getString(R.string.preference_share_on_twitter));
        shareViaPreference = findPreference(getString(R.string.preference_share_via));

        shareByEmailPreference.setOnPreferenceClickListener(this);
        shareOnFacebookPreference.setOnPreferenceClickListener(this);
        shareOnGooglePlusPreference.setOnPreferenceClickListener(this);
        shareOnTwitterPreference.setOnPreferenceClickListener(this);
        shareViaPreference.setOnPreferenceClickListener(this);

        // Each app-specific entry is removed when DeviceUtils reports that its app is not
        // installed.
        if (!DeviceUtils.isFacebookInstalled(getActivity()))
            getPreferenceScreen().removePreference(shareOnFacebookPreference);
        if (!DeviceUtils.isGooglePlusInstalled(getActivity()))
            getPreferenceScreen().removePreference(shareOnGooglePlusPreference);
        if (!DeviceUtils.isTwitterInstalled(getActivity()))
            getPreferenceScreen().removePreference(shareOnTwitterPreference);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before binding, because bindPreferences looks up entries defined in
        // preferences_share_app.
        addPreferencesFromResource(R.xml.preferences_share_app);

        bindPreferences();
    }

    /**
     * Clicks are matched by reference against the bound fields, and true is returned even for
     * clicks ignored while the host is paused.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Nothing is shared while isHostPaused() reports true.
        if (!isHostPaused()) {
            if (preference == shareByEmailPreference) {
                shareByEmail();
            } else if (preference == shareOnFacebookPreference) {
                shareOnFacebook();
            } else if (preference == shareOnGooglePlusPreference) {
                shareOnGooglePlus();
            } else if (preference == shareOnTwitterPreference) {
                shareOnTwitter();
            } else if (preference == shareViaPreference) {
                shareVia();
            }
        }

        return true;
    }
}
