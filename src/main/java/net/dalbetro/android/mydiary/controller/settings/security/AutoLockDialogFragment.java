/*
 * Lets the user pick an auto-lock delay from a single-choice list built from every AutoLockDelay
 * constant, with the stored delay pre-checked. A tap stores the chosen delay in the repository at
 * once, reports it to the listener found in onAttach and closes the dialog; Cancel closes it
 * without writing anything.
 */
package net.dalbetro.android.mydiary.controller.settings.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;

public class AutoLockDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    private LockDelayListener listener;

    /**
     * The enum ordinal doubles as the list position, which holds because getItemLabels fills the
     * labels in values() order.
     */
    private int getCheckedIndex() {
        return repository.getAutoLockDelay().ordinal();
    }

    private String[] getItemLabels() {
        String[] labels = new String[DiaryConstants.AutoLockDelay.values().length];
        for (int i = 0; i < DiaryConstants.AutoLockDelay.values().length; i++) {
            labels[i] = getString(DiaryConstants.AutoLockDelay.values()[i].getLabelRes());
        }
        return labels;
    }

    public static AutoLockDialogFragment newInstance() {
        return new AutoLockDialogFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The target fragment wins over the host activity; if neither implements the interface,
        // listener stays null and only the repository is updated.
        if (getTargetFragment() instanceof LockDelayListener) {
            this.listener = (LockDelayListener) getTargetFragment();
        } else if (activity instanceof LockDelayListener) {
            this.listener = (LockDelayListener) activity;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped row's position, so values()[which] maps back to the constant; for
        // example, row 0 gives the first declared delay.
        DiaryConstants.AutoLockDelay autoLockDelay = DiaryConstants.AutoLockDelay.values()[which];
        repository.setLockDelay(autoLockDelay);

        if (listener != null) {
            listener.onAutoLockSelected(autoLockDelay);
        }
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.auto_lock));
        builder.setSingleChoiceItems(getItemLabels(), getCheckedIndex(), this);
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    public interface LockDelayListener {

        void onAutoLockSelected(DiaryConstants.AutoLockDelay autoLockDelay);

    }
}
