/*
 * Edits the recovery email address in a single-page dialog, filled in from the repository on first
 * creation. The OK handler is installed in onShow, so a failed validation keeps the dialog open.
 * On success the trimmed address is written, the EmailListener is notified and the dialog is
 * dismissed. Cancel keeps its default behavior and closes without writing anything.
 */
package net.dalbetro.android.mydiary.controller.settings.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.util.EmailValidator;
import net.dalbetro.android.util.ViewUtils;

public class EmailDialogFragment extends BaseDialogFragment
{
    //region Callbacks to parent
    public interface EmailListener
    {
        /**
         * Called after the repository write and before the dialog is dismissed.
         */
        void onEmailSaved();
    }

    /**
     * Stays null if neither the target fragment nor the activity implements EmailListener.
     */
    private EmailListener listener;
    //endregion

    //region Validation
    private boolean isEmailValid()
    {
        // An empty field passes, so confirming it stores an empty recovery address; only non-empty
        // input is checked by EmailValidator.
        if (!TextUtils.isEmpty(getEmailText()) && !EmailValidator.isValid(getEmailText()))
        {
            showError(R.string.invalid_email_address);
            return false;
        }
        return true;
    }
    //endregion

    //region Show validation errors
    private void showError(int errorMessageId)
    {
        // The error goes on the email field, and focus moves there so the user sees it; the typed
        // text is kept.
        getEmailEditText().setError(getString(errorMessageId));
        getEmailEditText().requestFocus();
    }
    //endregion

    private String getEmailText()
    {
        // Trimmed, so the same value is validated and saved without surrounding spaces.
        return getEmailEditText().getText().toString().trim();
    }

    private EditText getEmailEditText()
    {
        return (EditText)getDialog().findViewById(R.id.edEmailAddress);
    }

    //region Factory
    public static EmailDialogFragment newInstance()
    {
        return new EmailDialogFragment();
    }
    //endregion

    //region Save email
    private void saveEmail()
    {
        String emailAddress = getEmailText();

        // Written with a single setter, outside any beginTransaction/endTransaction pair.
        repository.setRecoveryEmailAddress(emailAddress);

        if (listener != null)
        {
            listener.onEmailSaved();
        }
    }
    //endregion

    //region Overrides
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The target fragment takes precedence over the hosting activity as the listener.
        if (getTargetFragment() instanceof EmailListener)
        {
            listener = (EmailListener)getTargetFragment();
        }
        else if (activity instanceof EmailListener)
        {
            listener = (EmailListener)activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_edit_security_email, null);

        // The stored address is filled in only on first creation, so a recreated dialog does not
        // overwrite what the user typed.
        if (savedInstanceState == null)
        {
            ViewUtils.setTextAndMoveCursorToEnd(findEmailEditText(view), repository.getRecoveryEmailAddress());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.security_email_address);
        builder.setView(view);
        // positive button exists always; listener is defined below to prevent default dismiss behavior (for validation etc.)
        builder.setPositiveButton(android.R.string.ok, null);
        // negative button exists always
        builder.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                // If the fragment is detached when the dialog appears, the default OK handler
                // stays in place.
                if (!isAdded())
                {
                    return;
                }
                Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (isEmailValid())
                        {
                            saveEmail();
                            // Dismisses only after the save succeeds; an invalid address leaves
                            // the dialog open for correction.
                            dismissAllowingStateLoss();
                        }
                    }
                });
            }
        });

        return dialog;
    }
    //endregion

    private EditText findEmailEditText(View view)
    {
        return (EditText)view.findViewById(R.id.edEmailAddress);
    }

    @Override
    protected int getFocusViewId()
    {
        return R.id.edEmailAddress;
    }
}
