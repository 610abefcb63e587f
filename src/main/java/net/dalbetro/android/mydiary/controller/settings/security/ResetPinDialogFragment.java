/*
 * Resets a forgotten PIN or password through a one-time code sent to the recovery email. The send
 * button opens EmailVerificationDialogFragment with this fragment as target, and its onDismissed
 * callback re-evaluates whether the send button is enabled, which it is only when the last code is
 * more than 30 minutes old. The reset button compares the entered code with the repository's
 * stored code; on a match it clears every lock credential in one transaction, reports the previous
 * lock type and dismisses. resetInProgress is kept across recreation, so the reset button stays
 * disabled once a reset has started.
 */
package net.dalbetro.android.mydiary.controller.settings.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.controller.base.MessageDialogFragment;
import net.dalbetro.android.mydiary.DiaryConstants.LockType;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.prefs.Broadcasts;
import net.dalbetro.android.util.NetworkUtils;

public class ResetPinDialogFragment extends BaseDialogFragment implements EmailVerificationDialogFragment.Callback
{
    //region Callbacks to parent
    public interface ResetListener
    {
        /**
         * previousLockType is the lock type in effect before the reset cleared it.
         */
        void onResetComplete(LockType previousLockType);
        void onResetDialogDismissed();
    }

    /**
     * Taken only from the hosting activity, never from a target fragment; it may stay null.
     */
    private ResetListener listener;
    //endregion

    //region State
    private boolean resetInProgress = false;
    //endregion

    //region PIN/password reset
    // true when more than 30 minutes have passed since the last one time code was sent
    private boolean isOneTimeCodeStale()
    {
        // 30 * 60 * 1000 = 1,800,000 ms. A code sent 29 minutes ago is not stale, while one sent
        // 31 minutes ago is; because of abs, a send time more than 30 minutes in the future also
        // counts as stale.
        return (Math.abs(System.currentTimeMillis() - AppSettings.getOneTimeCodeSendTime()) > 30 * 60 * 1000);
    }
    //endregion

    //region Validation
    private boolean validateCode()
    {
        // Empty input gets its own message before the comparison; otherwise the untrimmed input
        // must equal the stored code exactly.
        if (TextUtils.isEmpty(getEnteredCode()))
        {
            showError(R.string.enter_code_received);
            return false;
        }
        if (!getEnteredCode().equals(repository.getRecoveryOneTimeCode()))
        {
            showError(R.string.invalid_code);
            return false;
        }
        return true;
    }
    //endregion

    //region Show validation errors
    private void showError(int errorMessageId)
    {
        getCodeEditText().setError(getString(errorMessageId));
        getCodeEditText().requestFocus();
    }
    //endregion

    private String getEnteredCode()
    {
        return getCodeEditText().getText().toString();
    }

    private EditText getCodeEditText()
    {
        return (EditText)getDialog().findViewById(R.id.etOneTimeCode);
    }

    //region Factory
    public static ResetPinDialogFragment newInstance()
    {
        return new ResetPinDialogFragment();
    }
    //endregion

    //region Send code
    private void sendCode()
    {
        // While the last code is under 30 minutes old, a failure message is shown instead of
        // sending another code.
        if (!isOneTimeCodeStale())
        {
            MessageDialogFragment.newInstance(getString(R.string.failure), getString(R.string.email_send_failed)).show(getActivity().getFragmentManager(), "info");
        }
        else if (NetworkUtils.isNetworkAvailable(getActivity()))
        {
            ((Button) getDialog().findViewById(R.id.btnSendCode)).setEnabled(false);
            DialogFragment dialogFragment = EmailVerificationDialogFragment.newInstance();
            // Making this fragment the target lets EmailVerificationDialogFragment call
            // onDismissed here when it closes.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getActivity().getFragmentManager(), "sendOneTimeCode");
        }
        else
        {
            // Without a network the message combines the send failure with the network reason, and
            // no code is requested.
            String message = getString(R.string.email_send_failed) + "\n\n" + getString(R.string.network_not_available);
            MessageDialogFragment.newInstance(getString(R.string.failure), message).show(getActivity().getFragmentManager(), "info");
        }
    }
    //endregion

    //region Reset PIN/password
    // OK button click
    private void resetPin()
    {
        // Read before the transaction, which sets the lock type to None.
        LockType previousLockType = repository.getLockType();

        // Clears every lock credential and hint in one update. If a setter throws,
        // endTransaction(false) is called and the error is rethrown. The email address is not cleared.
        repository.beginTransaction();
        try
        {
            repository.setLockType(LockType.None);
            repository.setPin("");
            repository.setPinHint("");
            repository.setPassword("");
            repository.setRecoveryOneTimeCode("");
            repository.setPasswordHint("");
        }
        catch (Throwable t)
        {
            repository.endTransaction(false);
            throw t;
        }
        repository.endTransaction(true);

        // The listener is notified and the broadcast sent only after a successful commit; a
        // rethrown error skips both.
        if (listener != null)
        {
            listener.onResetComplete(previousLockType);
        }

        Broadcasts.sendAppLockChanged(getActivity());
        dismiss();
    }
    //endregion

    //region Overrides
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof ResetListener)
        {
            listener = (ResetListener)activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Restored before the dialog is built, because the show listener reads it to enable or
        // disable the reset button.
        if (savedInstanceState != null)
        {
            resetInProgress = savedInstanceState.getBoolean("resetInProgress", false);
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.fragment_reset_pin_or_password, null);

        setupViews(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        // Any lock type other than Pin gets the password title and button text.
        if (repository.getLockType() == LockType.Pin)
        {
            builder.setTitle(R.string.forgot_pin);
            // positive button exists always; listener is defined below to prevent default dismiss behavior (for validation etc.)
            builder.setPositiveButton(R.string.reset_pin, null);
        }
        else
        {
            builder.setTitle(R.string.forgot_password);
            // positive button exists always; listener is defined below to prevent default dismiss behavior (for validation etc.)
            builder.setPositiveButton(R.string.reset_password, null);
        }

        // negative button exists always
        builder.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                if (!isAdded())
                {
                    return;
                }
                final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // After recreation mid-reset, the button stays disabled.
                okButton.setEnabled(!resetInProgress);
                // define listener here to prevent default dismiss behavior (for validation etc.)
                okButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (validateCode())
                        {
                            // Set before resetPin runs, so a second tap or a recreated dialog
                            // cannot start the reset again.
                            resetInProgress = true;
                            okButton.setEnabled(false);
                            resetPin();
                        }
                    }
                });

                // keep the step 1 info at the line count it has once the dialog is shown
                adjustInfoLines(dialog);
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (listener != null)
        {
            listener.onResetDialogDismissed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("resetInProgress", resetInProgress);
    }
    //endregion

    //region Send button state
    private void updateSendButton(Dialog dialog)
    {
        // Null checks cover a callback that arrives when the dialog or its send button is not
        // available.
        if (dialog != null)
        {
            Button sendButton = (Button) dialog.findViewById(R.id.btnSendCode);
            if (sendButton != null)
            {
                sendButton.setEnabled(isOneTimeCodeStale());
            }
        }
    }
    //endregion

    //region Views
    private void setupViews(View view)
    {
        TextView tvStep1Info = (TextView) view.findViewById(R.id.tvStep1Info);
        TextView tvStep2Info = (TextView) view.findViewById(R.id.tvStep2Info);
        final Button sendButton = (Button)view.findViewById(R.id.btnSendCode);

        // The initial enabled state uses the same 30-minute staleness rule that sendCode and
        // updateSendButton apply.
        sendButton.setEnabled(isOneTimeCodeStale());

        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendCode();
            }
        });

        // Parsed with Html.fromHtml so the character entity in the format string is rendered,
        // followed by the stored recovery address.
        tvStep1Info.setText(Html.fromHtml(String.format(
            "1. %s &#8594; %s",
            getString(R.string.send_one_time_code_to_email),
            repository.getRecoveryEmailAddress()
        )));

        tvStep2Info.setText(String.format("2. %s", getString(R.string.enter_code_received)));
    }

    private void adjustInfoLines(Dialog dialog)
    {
        TextView tvStep1Info = (TextView)dialog.findViewById(R.id.tvStep1Info);
        if (tvStep1Info != null)
        {
            // Run from onShow, when the text has been laid out, so getLineCount returns the shown
            // line count to use as the minimum.
            tvStep1Info.setMinLines(tvStep1Info.getLineCount());
        }
    }
    //endregion

    //region Implementation of EmailVerificationDialogFragment.Callback
    @Override
    public void onDismissed()
    {
        // Re-evaluates the send button from the stored send time once the verification dialog has
        // closed.
        updateSendButton(getDialog());
    }
    //endregion

    //region BaseDialogFragment overrides
    @Override
    protected int getFocusViewId()
    {
        return R.id.etOneTimeCode;
    }
    //endregion
}
