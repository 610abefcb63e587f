/*
 * Asks the user to re-enter the stored PIN and calls onPinConfirmed only on a match; otherwise the
 * dialog stays open with an error. The PIN is read from the application's data store, which is
 * fetched in onAttach, so onAttach must run before any validation. The OK handler is installed in
 * onShow, so a click does not close the dialog by default.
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

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.util.ObjectUtils;

public class ConfirmPinDialogFragment extends BaseDialogFragment {

    private OnPinConfirmedListener listener;
    /**
     * Taken from MyDiaryApp in onAttach rather than from the repository field the other dialogs
     * use; null until then.
     */
    private DiaryRepository dataStore;

    /**
     * Same flow as the password check: areEqual against the typed text, with the error shown on a
     * mismatch.
     */
    private boolean validatePin() {
        boolean isValid = ObjectUtils.areEqual(dataStore.getPin(), getEnteredPin());
        if (!isValid) {
            showInvalidPinError();
        }

        return isValid;
    }

    private String getEnteredPin() {
        EditText edPin = getDialog().findViewById(R.id.etPin);
        return edPin.getText().toString();
    }

    public static ConfirmPinDialogFragment newInstance() {
        return new ConfirmPinDialogFragment();
    }

    /**
     * Clears and refocuses the field so a wrong PIN is not left in place for editing.
     */
    private void showInvalidPinError() {
        EditText edPin = getDialog().findViewById(R.id.etPin);
        edPin.setError(getString(R.string.invalid_pin));
        edPin.setText("");
        edPin.requestFocus();
    }

    @Override
    protected int getFocusViewId() {
        return R.id.etPin;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        dataStore = ((MyDiaryApp) activity.getApplication()).getDataStore();

        // Target fragment first, then activity; with neither, listener is null.
        if (getTargetFragment() instanceof OnPinConfirmedListener) {
            this.listener = (OnPinConfirmedListener) getTargetFragment();
        } else if (activity instanceof OnPinConfirmedListener) {
            this.listener = (OnPinConfirmedListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.confirm_pin);
        builder.setView(inflater.inflate(R.layout.fragment_confirm_pin, null));
        builder.setNegativeButton(android.R.string.cancel, null);
        // No handler is passed here; onShow installs one, so OK closes the dialog only after a
        // correct PIN.
        builder.setPositiveButton(android.R.string.ok, null);

        AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Wires the button only while attached, since validation needs getString and
                // dataStore.
                if (isAdded()) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (validatePin()) {
                                dismissAllowingStateLoss();
                                listener.onPinConfirmed();
                            }
                        }
                    });
                }
            }
        });

        return dialog;
    }

    public interface OnPinConfirmedListener {

        void onPinConfirmed();

    }

}
