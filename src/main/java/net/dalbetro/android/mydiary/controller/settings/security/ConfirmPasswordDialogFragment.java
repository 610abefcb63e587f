/*
 * Asks the user to re-enter the stored password and tells a listener only when it matches. The OK
 * button gets its own click handler once the dialog is shown, replacing the builder's default, so
 * a wrong entry keeps the dialog open with an error instead of closing it. Cancel closes the
 * dialog without a callback.
 */
package net.dalbetro.android.mydiary.controller.settings.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.util.ObjectUtils;

public class ConfirmPasswordDialogFragment extends BaseDialogFragment {

    private OnPasswordConfirmedListener listener;

    /**
     * Compares the stored password with the field text through ObjectUtils.areEqual; on a mismatch
     * it shows the error before returning false.
     */
    private boolean validatePassword() {
        boolean isValid = ObjectUtils.areEqual(repository.getPassword(), getEnteredPassword());
        if (!isValid) {
            showInvalidPasswordError();
        }

        return isValid;
    }

    private String getEnteredPassword() {
        EditText edPassword = getDialog().findViewById(R.id.etPassword);
        return edPassword.getText().toString();
    }

    public static ConfirmPasswordDialogFragment newInstance() {
        return new ConfirmPasswordDialogFragment();
    }

    /**
     * Clears the field and refocuses it so the user retypes from scratch.
     */
    private void showInvalidPasswordError() {
        EditText edPassword = getDialog().findViewById(R.id.etPassword);
        edPassword.setError(getString(R.string.invalid_password));
        edPassword.setText("");
        edPassword.requestFocus();
    }

    @Override
    protected int getFocusViewId() {
        return R.id.etPassword;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener lookup tries the target fragment first, then the activity; with neither,
        // listener stays null.
        if (getTargetFragment() instanceof OnPasswordConfirmedListener) {
            this.listener = (OnPasswordConfirmedListener) getTargetFragment();
        } else if (activity instanceof OnPasswordConfirmedListener) {
            this.listener = (OnPasswordConfirmedListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.confirm_password);
        builder.setView(inflater.inflate(R.layout.fragment_confirm_password, null));
        builder.setNegativeButton(android.R.string.cancel, null);
        // The null handler is a placeholder; the real one is installed in onShow below, so a click
        // does not close the dialog by default.
        builder.setPositiveButton(android.R.string.ok, null);

        AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Wires the button only while the fragment is attached, since validation calls
                // getString and reads the repository.
                if (isAdded()) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (validatePassword()) {
                                dismissAllowingStateLoss();
                                listener.onPasswordConfirmed();
                            }
                        }
                    });
                }
            }
        });

        return dialog;
    }

    public interface OnPasswordConfirmedListener {

        void onPasswordConfirmed();

    }

}
