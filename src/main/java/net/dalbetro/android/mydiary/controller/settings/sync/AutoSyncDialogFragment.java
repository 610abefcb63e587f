package net.dalbetro.android.mydiary.controller.settings.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.sync.SyncPrefs;
import net.dalbetro.android.util.StringUtils;

/**
 * Dialog fragment with a list of single choice items that is used to select auto synchronization mode.
 */
public class AutoSyncDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    private Listener listener;

    /**
     * Index order must match getItemLabels and onClick: 0 Wi-Fi only, 1 Wi-Fi or mobile network, 2
     * disabled. Every other mode, Disabled included, preselects 2.
     */
    private int getCheckedIndex() {
        switch (SyncPrefs.getSyncMode()) {
            case Enabled_WifiOnly:
                return 0;
            case Enabled_WifiOrMobileNetwork:
                return 1;
            default:
                return 2;
        }
    }

    private String[] getItemLabels() {
        return StringUtils.getStrings(getActivity(),
                R.string.auto_sync_wifi_only,
                R.string.auto_sync_wifi_or_mobile_network,
                R.string.auto_sync_disabled);
    }

    /**
     * Obtains reference to {@link Listener}.
     *
     * @param activity The activity to which the fragment is attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A target fragment that implements Listener takes precedence over the activity. With
        // neither, a selection only closes the dialog.
        if (getTargetFragment() instanceof Listener) {
            listener = (Listener) getTargetFragment();
        } else if (activity instanceof Listener) {
            listener = (Listener) activity;
        }
    }

    /**
     * Handles item selection.
     *
     * @param dialog The dialog to which the selection was made.
     * @param index  The index of the selection.
     */
    @Override
    public void onClick(DialogInterface dialog, int index) {
        if (listener != null) {
            // An index outside 0 to 2 notifies nothing.
            switch (index) {
                case 0:
                    listener.onAutoSyncSelected(DiaryConstants.SyncMode.Enabled_WifiOnly);
                    break;
                case 1:
                    listener.onAutoSyncSelected(DiaryConstants.SyncMode.Enabled_WifiOrMobileNetwork);
                    break;
                case 2:
                    listener.onAutoSyncSelected(DiaryConstants.SyncMode.Disabled);
                    break;
            }
        }
        dismiss();
    }

    /**
     * Creates the dialog with current option pre-selected.
     *
     * @param savedInstanceState Bundle with saved fragment state.
     *
     * @return The dialog to be displayed.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.auto_sync));
        builder.setSingleChoiceItems(getItemLabels(), getCheckedIndex(), this);
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    /**
     * This interface should be implemented by target fragment or activity in order to receive notification
     * that user has selected an option in this dialog.
     */
    public interface Listener {

        /**
         * Called when user selects auto sync mode.
         *
         * @param mode Selected auto sync mode.
         */
        void onAutoSyncSelected(DiaryConstants.SyncMode mode);
    }
}
