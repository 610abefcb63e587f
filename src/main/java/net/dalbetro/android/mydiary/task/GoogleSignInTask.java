/*
 * Opens the Drive account picker, with the result returned either to a fragment or to the activity
 * under the caller's request code. When building or launching the picker throws, the code checks
 * Google Play services. A user-resolvable problem gets the Play services error dialog, any other
 * problem gets a toast with the error text, and if services are fine the exception message is
 * shown instead.
 */
package net.dalbetro.android.mydiary.task;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.sync.drive.DriveAccount;
import net.dalbetro.android.util.ToastUtils;

public class GoogleSignInTask extends BaseAction {

    private int requestCode;
    private Fragment fragment;

    public GoogleSignInTask(Fragment fragment, int requestCode) {
        // The fragment's host activity becomes the context. If it is not a BaseActivity, the base
        // constructor falls back to the application-wide repository.
        super(fragment.getActivity());
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    public GoogleSignInTask(BaseActivity activity, int requestCode) {
        super(activity);
        this.requestCode = requestCode;
    }

    @Override
    public boolean execute() {
        try {
            Intent intent = new DriveAccount(app).createAccountPickerIntent();

            // Launching from the fragment sends onActivityResult to that fragment. The activity
            // constructor leaves fragment null, so the activity receives the result instead.
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                getActivity().startActivityForResult(intent, requestCode);
            }

            return true;
        } catch (Exception e) {
            // Play services are checked only after a failure, to tell a services problem apart
            // from some other exception.
            int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

            if (errorCode != ConnectionResult.SUCCESS) {
                if (GoogleApiAvailability.getInstance().isUserResolvableError(errorCode)) {
                    // The dialog is created with request code 0, not the caller's requestCode.
                    Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), errorCode, 0);
                    if (dialog != null) {
                        dialog.show();
                    }
                } else {
                    ToastUtils.showLongToast(context, context.getString(
                            R.string.google_play_services_error,
                            GoogleApiAvailability.getInstance().getErrorString(errorCode)
                    ));
                }
            } else {
                ToastUtils.showLongToast(context, e.getMessage());
            }
        }

        // Reached only through the catch block, so any failure returns false whichever message was
        // shown.
        return false;
    }
}
