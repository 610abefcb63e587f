/*
 * Asks the user to confirm an upgrade and reports a positive answer to an UpgradeListener.
 * onAttach finds the listener, preferring the target fragment over the host activity; if neither
 * implements the interface, the upgrade button only dismisses the dialog.
 */
package net.dalbetro.android.mydiary.inappbilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;

/**
 * Confirmation dialog to switch to the "Upgrade to Premium" activity.
 */
public class UpgradeDialogFragment extends BaseDialogFragment {

    /**
     * Null when neither the target fragment nor the activity implements UpgradeListener.
     */
    private UpgradeListener listener;

    public interface UpgradeListener {
        void onUpgradeRequested();
    }

    public static UpgradeDialogFragment newInstance() {
        return new UpgradeDialogFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The target fragment is checked first, so it gets the callback even when the activity
        // also implements the interface.
        if (getTargetFragment() instanceof UpgradeListener) {
            listener = (UpgradeListener) getTargetFragment();
        }
        else if (activity instanceof UpgradeListener) {
            listener = (UpgradeListener)activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.premium);
        builder.setMessage(R.string.feature_available_in_premium);
        // A null click listener means "not now" only dismisses the dialog.
        builder.setNegativeButton(R.string.not_now, null);
        builder.setPositiveButton(R.string.upgrade_to_premium, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Guards the case where onAttach found no listener.
                if (listener != null) {
                    listener.onUpgradeRequested();
                }
            }
        });
        return builder.create();
    }
}
