/*
 * Runs a PIN setup wizard inside one AlertDialog whose layout holds every page at once, with
 * pageNo choosing which of the create-PIN, security-email and fingerprint sections is visible.
 * updateDialogForPage sets the title, visibility and button labels for the current page. The show
 * listener replaces the default button handlers, so Back/Cancel and Next/OK go through pageNo.
 * Page 1 validates the PIN, page 2 validates the optional email and then either advances or saves,
 * and page 3 saves. Saving writes the lock settings in one repository transaction, notifies the
 * PinListener and dismisses, while pageNo, the fingerprint flag and page 1's focused view id are
 * kept across recreation.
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
import android.widget.CheckBox;
import android.widget.EditText;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.fingerprint.FingerprintUtils;
import net.dalbetro.android.mydiary.DiaryConstants.LockType;
import net.dalbetro.android.mydiary.prefs.Broadcasts;
import net.dalbetro.android.util.EmailValidator;
import net.dalbetro.android.util.SpanUtils;
import net.dalbetro.android.util.ViewUtils;

public class CreatePinDialogFragment extends BaseDialogFragment
{
    //region Dialog page
    int pageNo = 1;
    //endregion

    //region First page focus
    private int firstPageFocusedViewId = -1;
    //endregion

    //region Fingerprint unlock page
    boolean fingerprintPageVisible;
    //endregion

    //region Callbacks to parent
    public interface PinListener
    {
        /**
         * Called after the settings are committed, with the values just written; fingerprintUnlock
         * is read from the checkbox even when the fingerprint page was not offered.
         */
        void onPinSaved(String pin, String pinHint, String emailAddress, boolean fingerprintUnlock);
        /**
         * Called from onDismiss, so it runs on cancel and also after onPinSaved when a save closes
         * the dialog.
         */
        void onPinDialogDismissed();
    }

    /**
     * Set in onAttach and stays null if neither the target fragment nor the activity implements
     * PinListener; each callback site checks for null.
     */
    private PinListener listener;
    //endregion

    //region PIN page validation
    final boolean validatePin()
    {
        // Checks stop at the first failure, in this order: length under 4, mismatch with the
        // confirmation, then a hint equal to the PIN. For example, PIN "12" fails here:
        // pin_too_short is shown with 4 as its format argument, and both the PIN and the
        // confirmation fields are cleared.
        if (getPinText(R.id.etPin).length() < 4)
        {
            showError(R.id.etPin, R.string.pin_too_short, true, 4);
            ((EditText)getDialog().findViewById(R.id.etConfirmPin)).setText("");
            return false;
        }
        // A mismatch clears both fields, so the user types the PIN and its confirmation again
        // together.
        if (!getPinText(R.id.etPin).equals(getPinText(R.id.etConfirmPin)))
        {
            showError(R.id.etPin, R.string.pins_not_match, true);
            ((EditText)getDialog().findViewById(R.id.etConfirmPin)).setText("");
            return false;
        }
        // At this point the PIN has at least 4 characters; a hint identical to it is rejected but
        // left in the field for editing (clearText is false).
        if (!TextUtils.isEmpty(getPinText(R.id.etPin)) && getPinText(R.id.etPin).equals(getPinText(R.id.etPinHint)))
        {
            showError(R.id.etPinHint, R.string.pin_hint_same_as_pin, false);
            return false;
        }
        return true;
    }
    //endregion

    //region Security email page - general methods
    private String getEmailAddress()
    {
        // Trimmed, so leading or trailing spaces are neither validated nor saved.
        return getEmailEditText().getText().toString().trim();
    }

    final EditText getEmailEditText()
    {
        return (EditText)getDialog().findViewById(R.id.edEmailAddress);
    }
    //endregion

    //region Fingerprint unlock page - general methods
    private boolean isFingerprintChecked()
    {
        return getFingerprintCheckBox().isChecked();
    }

    private CheckBox getFingerprintCheckBox()
    {
        return (CheckBox)getDialog().findViewById(R.id.cbFingerprintUnlock);
    }
    //endregion

    //region Overrides
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The target fragment takes precedence over the hosting activity as the listener.
        if (getTargetFragment() instanceof PinListener)
        {
            listener = (PinListener)getTargetFragment();
        }
        else if (activity instanceof PinListener)
        {
            listener = (PinListener)activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Fingerprint availability is checked only on first creation; a recreated dialog keeps the
        // earlier decision, so the number of pages does not change partway through the wizard.
        if (savedInstanceState == null)
        {
            fingerprintPageVisible = FingerprintUtils.isAvailable(getActivity());
        }
        else
        {
            fingerprintPageVisible = savedInstanceState.getBoolean("fingerprintPageVisible", false);
            pageNo = savedInstanceState.getInt("pageNo", 1);
            firstPageFocusedViewId = savedInstanceState.getInt("firstPageFocusedViewId", -1);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The layout contains all three pages; setupEmailView hides the email and fingerprint
        // sections until updateDialogForPage shows the right one.
        View view = inflater.inflate(R.layout.fragment_create_pin, null);

        // setup email view
        setupEmailView(view);

        // The address from the factory arguments is filled in only on first creation, so a
        // recreated dialog does not overwrite what the user typed.
        if (savedInstanceState == null)
        {
            ViewUtils.setTextAndMoveCursorToEnd(findEmailEditText(view), getArguments().getString("emailAddress"));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Placeholder title; updateDialogForPage replaces it with the current page's title when
        // the dialog is shown.
        builder.setTitle(SpanUtils.makeTransparentSpan(getString(R.string.security_email_address)));
        builder.setView(view);
        // negative button exists always
        builder.setNegativeButton(android.R.string.cancel, null);
        // positive button exists always; listener is defined below to prevent default dismiss behavior (for validation etc.)
        builder.setPositiveButton(R.string.next, null);

        AlertDialog dialog = builder.create();

        // Button handlers are installed in onShow, because AlertDialog.getButton returns the
        // buttons only after the dialog has been created and shown.
        dialog.setOnShowListener(new DialogShowListener(this, dialog));

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (listener != null)
        {
            listener.onPinDialogDismissed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // These keys must match the ones read back in onCreate.
        super.onSaveInstanceState(outState);
        outState.putBoolean("fingerprintPageVisible", fingerprintPageVisible);
        outState.putInt("pageNo", pageNo);
        outState.putInt("firstPageFocusedViewId", firstPageFocusedViewId);
    }
    //endregion

    //region Popup views - general methods
    private String getPinText(int editTextId)
    {
        return ((EditText)getDialog().findViewById(editTextId)).getText().toString();
    }

    /**
     * Reads every page's values from the live dialog views, so the dialog must still be showing.
     * Settings are stored before the listener is called, so the listener sees committed values.
     */
    final void savePinAndDismiss()
    {
        String pin = getPinText(R.id.etPin);
        String pinHint = getPinText(R.id.etPinHint);
        String emailAddress = getEmailAddress();
        boolean fingerprintUnlock = isFingerprintChecked();

        savePinSettings(pin, pinHint, emailAddress, fingerprintUnlock);

        if (listener != null)
        {
            listener.onPinSaved(pin, pinHint, emailAddress, fingerprintUnlock);
        }

        // Dismissing triggers onDismiss, which then calls onPinDialogDismissed.
        dismissAllowingStateLoss();
    }

    final void cancel()
    {
        dismissAllowingStateLoss();
    }
    //endregion

    //region Security email page - dialog buttons event handlers
    final boolean validateEmail()
    {
        // An empty address passes because the email is optional; only a non-empty address must
        // satisfy EmailValidator. On an error the typed text is kept.
        if (!TextUtils.isEmpty(getEmailAddress()) && !EmailValidator.isValid(getEmailAddress()))
        {
            showError(R.id.edEmailAddress, R.string.invalid_email_address, false);
            return false;
        }
        return true;
    }
    //endregion

    //region Security email page
    private void setupEmailView(View view)
    {
        EditText editText = findEmailEditText(view);

        editText.setHint(getString(R.string.email_address_recommended));

        // Hint styling is applied to the PIN hint and email fields only when the isTablet resource
        // is false.
        if (!getResources().getBoolean(R.bool.isTablet))
        {
            ViewUtils.applyHintStyle((EditText)view.findViewById(R.id.etPinHint));
            ViewUtils.applyHintStyle(editText);
        }

        // INVISIBLE keeps each hidden section's space reserved in the layout, unlike GONE.
        view.findViewById(R.id.llSecurityEmailAddress).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.llFingerprintUnlock).setVisibility(View.INVISIBLE);
    }

    private EditText findEmailEditText(View view)
    {
        return (EditText)view.findViewById(R.id.edEmailAddress);
    }
    //endregion

    //region Popup views
    private void showError(int editTextId, int errorMessageId, boolean clearText, Object... args)
    {
        // args fill the message's format placeholders, such as the minimum length 4 passed by
        // validatePin; focusing the field puts the user on the field in error.
        EditText editText = (EditText)getDialog().findViewById(editTextId);
        editText.setError(getString(errorMessageId, args));

        if (clearText)
        {
            editText.setText("");
        }

        editText.requestFocus();
    }

    /**
     * Each case sets the visibility of all three sections, so the result depends only on pageNo
     * and not on the page shown before. resetFocus is false on the initial show and true on
     * navigation.
     */
    void updateDialogForPage(AlertDialog dialog, boolean resetFocus)
    {
        switch (pageNo)
        {
            case 1:
                dialog.setTitle(R.string.create_pin);
                dialog.findViewById(R.id.llCreatePin).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.llSecurityEmailAddress).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.llFingerprintUnlock).setVisibility(View.INVISIBLE);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(android.R.string.cancel);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.next);
                // Returning to page 1 moves focus back to the view recorded by goToNextPage, or to
                // the PIN field if that id is not found; with no record (-1), focus is left where
                // it is.
                if (resetFocus && firstPageFocusedViewId != -1)
                {
                    View focusedView = dialog.findViewById(firstPageFocusedViewId);
                    if (focusedView != null)
                    {
                        focusedView.requestFocus();
                    }
                    else
                    {
                        dialog.findViewById(R.id.etPin).requestFocus();
                    }
                }
                break;
            case 2:
                dialog.setTitle(R.string.security_email_address);
                dialog.findViewById(R.id.llCreatePin).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.llSecurityEmailAddress).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.llFingerprintUnlock).setVisibility(View.INVISIBLE);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.back);
                // Without a fingerprint page, page 2 is the last page, so its positive button
                // reads OK and saves.
                if (fingerprintPageVisible)
                {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.next);
                }
                else
                {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(android.R.string.ok);
                }
                if (resetFocus)
                {
                    dialog.findViewById(R.id.edEmailAddress).requestFocus();
                }
                break;
            // Page 3 changes labels and visibility only and never moves focus.
            case 3:
                dialog.setTitle(R.string.fingerprint);
                dialog.findViewById(R.id.llCreatePin).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.llSecurityEmailAddress).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.llFingerprintUnlock).setVisibility(View.VISIBLE);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.back);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(android.R.string.ok);
                break;
        }
    }

    private void goToPreviousPage(AlertDialog dialog)
    {
        // BackButtonListener calls this only on pages 2 and 3, so pageNo never drops below 1.
        pageNo--;   // 2 --> 1 or 3 --> 2
        updateDialogForPage(dialog, true);
    }
    //endregion

    //region Factory
    public static CreatePinDialogFragment newInstance(String emailAddress)
    {
        // The email is stored in the arguments so it is still available after recreation, where
        // onCreateDialog reads it.
        CreatePinDialogFragment fragment = new CreatePinDialogFragment();
        Bundle args = new Bundle();
        args.putString("emailAddress", emailAddress);
        fragment.setArguments(args);
        return fragment;
    }
    //endregion

    //region Save settings
    private void savePinSettings(String pin, String pinHint, String emailAddress, boolean fingerprintUnlock)
    {
        // The setters run inside one update. If any of them throws, endTransaction(false) is called and
        // the error is rethrown; endTransaction(true) runs only after all of them succeed.
        repository.beginTransaction();
        try
        {
            repository.setLockType(LockType.Pin);
            repository.setPin(pin);
            repository.setPinHint(pinHint);
            // Switching to a PIN clears the stored password and any pending recovery code.
            repository.setPassword("");
            repository.setRecoveryOneTimeCode("");
            repository.setRecoveryEmailAddress(emailAddress);
            // The fingerprint setting is written only when page 3 was offered; otherwise the
            // stored value is left unchanged.
            if (fingerprintPageVisible)
            {
                repository.setUnlockWithFingerprint(fingerprintUnlock);
            }
        }
        catch (Throwable t)
        {
            repository.endTransaction(false);
            throw t;
        }
        repository.endTransaction(true);

        // Reached only after a successful commit; a rethrown error skips the broadcast and leaves
        // the dialog open.
        Broadcasts.sendAppLockChanged(getActivity());
    }
    //endregion

    //region Navigation
    private void goToNextPage(AlertDialog dialog)
    {
        // Focus is recorded only when leaving page 1, for goToPreviousPage to restore later. For
        // example, if focus is on etConfirmPin, its id is stored and pageNo goes from 1 to 2.
        if (pageNo == 1)
        {
            View focusedView = dialog.getCurrentFocus();
            firstPageFocusedViewId = (focusedView != null) ? focusedView.getId() : -1;
        }
        pageNo++;   // 1 --> 2 or 2 --> 3
        updateDialogForPage(dialog, true);
    }
    //endregion

    //region BaseDialogFragment overrides
    @Override
    protected int getFocusViewId()
    {
        return R.id.etPin;
    }
    //endregion

    //region Dialog show event handler
    static class DialogShowListener implements DialogInterface.OnShowListener
    {
        final CreatePinDialogFragment fragment;
        final AlertDialog dialog;

        DialogShowListener(CreatePinDialogFragment fragment, AlertDialog dialog)
        {
            this.fragment = fragment;
            this.dialog = dialog;
        }

        @Override
        public void onShow(DialogInterface dialogInterface)
        {
            // If the fragment is no longer attached when the dialog appears, no labels or handlers
            // are set.
            if (!fragment.isAdded())
            {
                return;
            }
            fragment.updateDialogForPage(dialog, false);

            Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            Button nextButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

            // Cancel/Back button tap handler
            cancelButton.setOnClickListener(new BackButtonListener(this));

            // Next button tap handler with validation
            nextButton.setOnClickListener(new NextButtonListener(this));
        }

        // Cancel/Back button tap handler
        static class BackButtonListener implements View.OnClickListener
        {
            final DialogShowListener showListener;

            BackButtonListener(DialogShowListener showListener)
            {
                this.showListener = showListener;
            }

            @Override
            public void onClick(View v)
            {
                // On page 1 this button is Cancel and closes without saving; on later pages it
                // goes back one page and keeps the entered values.
                switch (showListener.fragment.pageNo)
                {
                    case 1:
                        showListener.fragment.cancel();
                        break;
                    case 2:
                    case 3:
                        showListener.fragment.goToPreviousPage(showListener.dialog);
                        break;
                }
            }
        }

        // Next/OK button tap handler with validation
        static class NextButtonListener implements View.OnClickListener
        {
            final DialogShowListener showListener;

            NextButtonListener(DialogShowListener showListener)
            {
                this.showListener = showListener;
            }

            @Override
            public void onClick(View v)
            {
                // Next validates only the current page; earlier pages were validated before they
                // were left.
                switch (showListener.fragment.pageNo)
                {
                    case 1:
                        if (showListener.fragment.validatePin())
                        {
                            showListener.fragment.goToNextPage(showListener.dialog);
                        }
                        break;
                    case 2:
                        if (showListener.fragment.validateEmail())
                        {
                            if (showListener.fragment.fingerprintPageVisible)
                            {
                                // Hides the keyboard opened for the email field before switching
                                // to the fingerprint page.
                                ViewUtils.hideSoftInput(showListener.fragment.getActivity(), showListener.fragment.getEmailEditText());
                                showListener.fragment.goToNextPage(showListener.dialog);
                            }
                            else
                            {
                                showListener.fragment.savePinAndDismiss();
                            }
                        }
                        break;
                    case 3:
                        // Page 3 needs no validation; savePinAndDismiss reads the checkbox state.
                        showListener.fragment.savePinAndDismiss();
                        break;
                }
            }
        }
    }
    //endregion
}
