/*
 * Lets the user confirm restoring one or more backed-up entries and choose whether to restore them
 * into new entries. The entry ids are stored in the fragment arguments. onAttach picks a listener,
 * and onCreateDialog builds the view and rewires OK to open a ConfirmDialogFragment aimed back at
 * this fragment. onConfirmed then closes the dialog and hands the ids and the checkbox state to
 * the listener, so the dialog stays open until that second confirmation arrives.
 */
package net.dalbetro.android.mydiary.controller.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.controller.base.ConfirmDialogFragment;

public class RestoreOptionsDialog extends BaseDialogFragment implements ConfirmDialogFragment.ConfirmListener {
    private RestoreOptionsListener listener;
    private View dialogView;

    public static RestoreOptionsDialog newInstance(long entryId) {
        // Wraps a single id in an array so both factories share one argument layout under
        // "entryIds".
        return newInstance(new long[] { entryId });
    }

    public static RestoreOptionsDialog newInstance(long[] entryIds) {
        RestoreOptionsDialog dialog = new RestoreOptionsDialog();
        Bundle arguments = new Bundle();
        arguments.putLongArray("entryIds", entryIds);
        dialog.setArguments(arguments);
        return dialog;
    }

    private long[] getEntryIds() {
        return getArguments().getLongArray("entryIds");
    }

    private boolean isCreateNewChecked() {
        // Reads the live checkbox from dialogView, so it is only valid after onCreateDialog has
        // inflated the view.
        return ((CheckBox) dialogView.findViewById(R.id.cbCreateNew)).isChecked();
    }

    private void bindOptionViews() {
        TextView tvInfo = (TextView) dialogView.findViewById(R.id.tvInfo);
        CheckBox cbCreateNew = (CheckBox) dialogView.findViewById(R.id.cbCreateNew);
        // Exactly one id picks the singular texts; any other count, for example three ids or an
        // empty array, picks the plural ones.
        if (getEntryIds().length == 1) {
            tvInfo.setText(getString(R.string.restore_entry_confirm));
            cbCreateNew.setText(getString(R.string.create_new_entry));
        } else {
            tvInfo.setText(getString(R.string.restore_entries_confirm));
            cbCreateNew.setText(getString(R.string.create_new_entries));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The target fragment wins over the host activity; if neither implements the interface,
        // listener stays null and a confirmation only dismisses the dialog.
        if (getTargetFragment() instanceof RestoreOptionsListener) {
            listener = (RestoreOptionsListener) getTargetFragment();
        } else if (activity instanceof RestoreOptionsListener) {
            listener = (RestoreOptionsListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        dialogView = inflater.inflate(R.layout.dialog_restore_entries_options, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.restore);
        builder.setView(dialogView);
        builder.setNegativeButton(android.R.string.cancel, null);
        // Passing null here and attaching the click listener in onShow keeps AlertDialog from
        // dismissing itself when OK is pressed.
        builder.setPositiveButton(android.R.string.ok, null);
        // Must run after dialogView is inflated, since it looks up views inside it.
        bindOptionViews();
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Ask for confirmation instead of closing right away
                Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks do nothing while isHostPaused() is true.
                        if (!isHostPaused()) {
                            DialogFragment dialog =
                                ConfirmDialogFragment.newInstanceWithMessage(R.string.restore, R.string.execute_action_confirm);
                            // Targeting this fragment routes the confirm dialog's result back to
                            // onConfirmed.
                            dialog.setTargetFragment(RestoreOptionsDialog.this, 0);
                            dialog.show(getFragmentManager(), "confirm");
                        }
                    }
                });
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Consumes only the menu key; returning false for every other key, back included,
                // leaves those to the default handling.
                return keyCode == KeyEvent.KEYCODE_MENU;
            }
        });
        return dialog;
    }

    @Override
    public void onConfirmed(ConfirmDialogFragment dialog) {
        if (!isHostPaused()) {
            // The dialog is dismissed before the callback, but the checkbox state is still read
            // through the dialogView field.
            dismiss();
            if (listener != null) {
                listener.onRestoreRequested(getEntryIds(), isCreateNewChecked());
            }
        }
    }


    /**
     * Receives the ids to restore and the checkbox state, which is true when the create-new option
     * was checked.
     */
    public interface RestoreOptionsListener {
        void onRestoreRequested(long[] entryIds, boolean restoreToNewEntry);
    }
}
