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
 * Dialog fragment with a list of single choice items that is used to choose sync frequency.
 */
public class SyncFrequencyDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    private Listener listener;

    /**
     * Maps the stored frequency to its list index. The order must match getItemLabels and the cases
     * in onClick. Any other stored value preselects index 2, every hour.
     */
    private int getCheckedIndex() {
        switch (SyncPrefs.getSyncFrequency()) {
            case Every_15_minutes:
                return 0;
            case Every_30_minutes:
                return 1;
            case Every_1_hour:
                return 2;
            case Every_6_hours:
                return 3;
            case Every_12_hours:
                return 4;
            default:
                return 2;
        }
    }

    /**
     * Labels are in index order 0 to 4, from every 15 minutes to every 12 hours.
     */
    private String[] getItemLabels() {
        return StringUtils.getStrings(getActivity(),
                R.string.sync_frequency_every_15_minutes,
                R.string.sync_frequency_every_30_minutes,
                R.string.sync_frequency_every_1_hour,
                R.string.sync_frequency_every_6_hours,
                R.string.sync_frequency_every_12_hours);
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
        // neither, selections are ignored but the dialog still closes.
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
            // An index outside 0 to 4 notifies nothing.
            switch (index) {
                case 0:
                    listener.onFrequencySelected(DiaryConstants.ReminderInterval.Every_15_minutes);
                    break;
                case 1:
                    listener.onFrequencySelected(DiaryConstants.ReminderInterval.Every_30_minutes);
                    break;
                case 2:
                    listener.onFrequencySelected(DiaryConstants.ReminderInterval.Every_1_hour);
                    break;
                case 3:
                    listener.onFrequencySelected(DiaryConstants.ReminderInterval.Every_6_hours);
                    break;
                case 4:
                    listener.onFrequencySelected(DiaryConstants.ReminderInterval.Every_12_hours);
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
        builder.setTitle(getActivity().getString(R.string.sync_frequency));
        builder.setSingleChoiceItems(getItemLabels(), getCheckedIndex(), this);
        // Cancel only closes the dialog and leaves the stored frequency unchanged.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    /**
     * This interface should be implemented by target fragment or activity in order to receive notification
     * that user has selected an option in this dialog.
     */
    public interface Listener {

        /**
         * Called when user selects sync frequency.
         *
         * @param frequency Selected sync frequency.
         */
        void onFrequencySelected(DiaryConstants.ReminderInterval frequency);
    }
}
