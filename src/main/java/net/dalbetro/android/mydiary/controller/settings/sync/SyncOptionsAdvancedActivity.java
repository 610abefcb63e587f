/*
 * Hosts the advanced sync options fragment under a fixed tag and listens on the local broadcast
 * bus for two actions raised while deleting hidden app data. One action asks the user to fix a
 * Google Play services problem through that library's error dialog. The other carries an
 * authorization intent, which is launched with request code 1. When that activity returns
 * RESULT_OK, onActivityResult finds the fragment by its tag and runs the deletion again. The
 * receiver is registered in onCreate and unregistered in onDestroy, so it listens for the whole
 * activity lifetime, including while the activity is stopped.
 */
package net.dalbetro.android.mydiary.controller.settings.sync;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.util.ToastUtils;

/**
 * This activity displays the advanced Google Drive synchronization options.
 */
public class SyncOptionsAdvancedActivity extends BaseActivity {
    /**
     * Both the add in onCreate and the lookup in getAdvancedFragment use this tag; changing one
     * without the other makes the lookup return null.
     */
    private static String fragmentTag = "syncOptionsAdvanced";

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("net.dalbetro.android.mydiary.DELETE_HIDDEN_APP_DATA_GOOGLE_PLAY_SERVICES_REQUIRED")) {
                    // Availability is checked again when the broadcast arrives, and a SUCCESS
                    // result means nothing needs to be shown.
                    int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(SyncOptionsAdvancedActivity.this);
                    if (availability != ConnectionResult.SUCCESS) {
                        if (GoogleApiAvailability.getInstance().isUserResolvableError(availability)) {
                            // Request code 0 differs from the code 1 checked in onActivityResult,
                            // so whatever this dialog's resolution returns is not acted on there.
                            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(SyncOptionsAdvancedActivity.this, availability, 0);
                            if (dialog != null) {
                                dialog.show();
                            }
                        }
                    }
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.DELETE_HIDDEN_APP_DATA_AUTH_REQUIRED")) {
                    // The sender must put the authorization intent as a Parcelable extra under the
                    // key "Intent".
                    Intent authIntent = intent.getExtras().getParcelable("Intent");
                    try {
                        // A failure to start the activity is shown as a long toast with the
                        // exception message instead of propagating out of onReceive.
                        startActivityForResult(authIntent, 1);
                    } catch (Exception e) {
                        ToastUtils.showLongToast(SyncOptionsAdvancedActivity.this, e.getMessage());
                    }
                }
            }
        }
    };

    private AdvancedSyncOptionsFragment getAdvancedFragment() {
        return (AdvancedSyncOptionsFragment) getFragmentManager().findFragmentByTag(fragmentTag);
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.dalbetro.android.mydiary.DELETE_HIDDEN_APP_DATA_GOOGLE_PLAY_SERVICES_REQUIRED");
        filter.addAction("net.dalbetro.android.mydiary.DELETE_HIDDEN_APP_DATA_AUTH_REQUIRED");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Processes the result from other activity.
     *
     * @param requestCode Request code to identify origin of the request.
     * @param resultCode  Result code to identify how target activity completed.
     * @param data        Data returned to result handler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the authorization started by the receiver uses code 1, so a successful sign-in
        // repeats the deletion that raised the broadcast.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            getAdvancedFragment().deleteHiddenAppData();
        }
    }

    /**
     * Creates the UI.
     *
     * @param savedInstanceState Bundle with saved activity state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        setupToolbar();
        setTitle(R.string.sync_options);
        setColoredSubtitle(R.string.settings_advanced);
        setHomeAsUp(true);
        registerReceiver();

        // The fragment is added only on first creation, so after a configuration change the
        // restored fragment is reused rather than a second copy added under the same tag.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.fragmentContainer, new AdvancedSyncOptionsFragment(), fragmentTag).commit();
        }
    }

    /**
     * Unregisters broadcast receiver.
     */
    @Override
    protected void onDestroy() {
        // This pairs with the registration in onCreate so the bus does not keep delivering to a
        // destroyed activity.
        unregisterReceiver();
        super.onDestroy();
    }

    /**
     * Handles selection of a menu item.
     *
     * @param item The selected menu item.
     *
     * @return {@code true} if menu item was processed, {@code false} otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen; any other item returns false and is left to
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }
}
