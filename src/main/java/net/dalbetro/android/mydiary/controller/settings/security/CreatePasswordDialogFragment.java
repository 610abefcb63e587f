/*
 * Runs a dialog of up to three pages on one AlertDialog: create password (with confirmation and
 * hint), an optional recovery e-mail address, and a fingerprint-unlock choice that appears only
 * when fingerprint support was reported at first creation. Switching pages swaps the visibility of
 * three layouts and the button labels. Button clicks are handled by NextClickListener and
 * BackClickListener, which are installed through CreatePasswordShowListener and read pageNo and
 * fingerprintPageVisible directly. pageNo, fingerprintPageVisible and the focused first-page field
 * survive recreation through the saved state. Finishing stores everything in one repository
 * transaction, broadcasts the change, then notifies the listener and dismisses.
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
import android.widget.CheckBox;
import android.widget.EditText;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.fingerprint.FingerprintUtils;
import net.dalbetro.android.mydiary.prefs.Broadcasts;
import net.dalbetro.android.util.EmailValidator;
import net.dalbetro.android.util.SpanUtils;
import net.dalbetro.android.util.ViewUtils;

public class CreatePasswordDialogFragment extends BaseDialogFragment {

    /**
     * The current page, 1 to 3; package-private because the click listeners branch on it.
     */
    int pageNo = 1;
    /**
     * Fixed on first creation and restored afterwards, so the page count and what savePassword
     * writes do not change if availability changes mid-dialog.
     */
    boolean fingerprintPageVisible;

    /**
     * Id of the view that had focus when page 1 was left, or -1 if none; used to restore focus on
     * Back.
     */
    private int firstPageFocusedViewId = -1;

    private OnPasswordCreatedListener listener;

    /**
     * The checks run in order and stop at the first failure, each putting its error on one field.
     * First comes an empty password. Next is a password under 4 characters: for example, "abc"
     * gives the too-short message with 4 filled in and clears both password fields. Then a
     * password that differs from its confirmation, which also clears both. Last is a hint equal to
     * the password, which keeps the hint text. An empty confirmation with a non-empty password
     * fails as a mismatch.
     */
    final boolean validatePasswordFields() {
        if (TextUtils.isEmpty(getFieldText(R.id.etPassword))) {
            showFieldError(R.id.etPassword, R.string.password_empty, true);
            return false;
        }

        if (!TextUtils.isEmpty(getFieldText(R.id.etPassword)) && getFieldText(R.id.etPassword).length() < 4) {
            showFieldError(R.id.etPassword, R.string.password_too_short, true, 4);
            ((EditText) getDialog().findViewById(R.id.etConfirmPassword)).setText("");
            return false;
        }

        if (!getFieldText(R.id.etPassword).equals(getFieldText(R.id.etConfirmPassword))) {
            showFieldError(R.id.etPassword, R.string.passwords_not_match, true);
            ((EditText) getDialog().findViewById(R.id.etConfirmPassword)).setText("");
            return false;
        }

        if (!TextUtils.isEmpty(getFieldText(R.id.etPassword)) && getFieldText(R.id.etPassword)
                .equals(getFieldText(R.id.etPasswordHint))) {
            showFieldError(R.id.etPasswordHint, R.string.password_hint_same_as_password, false);

            return false;
        }

        return true;
    }

    /**
     * Trimmed, so an address made only of spaces counts as empty and passes validateEmail.
     */
    private String getEmailAddress() {
        return getEmailAddressField().getText().toString().trim();
    }

    /**
     * Package-private so NextClickListener can hide the keyboard from this field.
     */
    final EditText getEmailAddressField() {
        return getDialog().findViewById(R.id.edEmailAddress);
    }

    private boolean isFingerprintUnlockChecked() {
        return getFingerprintCheckBox().isChecked();
    }

    private CheckBox getFingerprintCheckBox() {
        return getDialog().findViewById(R.id.cbFingerprintUnlock);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both checks run, so a host activity that implements the interface replaces a target
        // fragment that also does.
        if (getTargetFragment() instanceof OnPasswordCreatedListener) {
            this.listener = (OnPasswordCreatedListener) getTargetFragment();
        }
        if (activity instanceof OnPasswordCreatedListener) {
            this.listener = (OnPasswordCreatedListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fingerprint availability is sampled only here; a restored dialog takes the saved flag,
        // page and focus id instead.
        if (savedInstanceState == null) {
            fingerprintPageVisible = FingerprintUtils.isAvailable(getActivity());
        } else {
            fingerprintPageVisible = savedInstanceState.getBoolean("fingerprintPageVisible", false);
            pageNo = savedInstanceState.getInt("pageNo", 1);
            firstPageFocusedViewId = savedInstanceState.getInt("firstPageFocusedViewId", -1);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.fragment_create_password, null);
        setupViews(view);

        // The e-mail argument is written into the field only for a fresh dialog, not on
        // recreation.
        if (savedInstanceState == null) {
            EditText edEmailAddress = findEmailField(view);
            ViewUtils.setTextAndMoveCursorToEnd(edEmailAddress, getArguments().getString("emailAddress"));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(SpanUtils.makeTransparentSpan(getString(R.string.security_email_address)));
        builder.setView(view);
        // Both buttons get null handlers; CreatePasswordShowListener replaces them in onShow so
        // clicks drive the pages instead of closing the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.next, null);

        AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new CreatePasswordShowListener(this, dialog));

        return dialog;
    }

    /**
     * Runs on every dismissal, including after a save and on Cancel, so a save is followed by
     * onPasswordDialogDismissed after onPasswordCreated.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        if (listener != null) {
            listener.onPasswordDialogDismissed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match those read in onCreate.
        outState.putBoolean("fingerprintPageVisible", fingerprintPageVisible);
        outState.putInt("pageNo", pageNo);
        outState.putInt("firstPageFocusedViewId", firstPageFocusedViewId);
    }

    private String getFieldText(int viewId) {
        return ((EditText) getDialog().findViewById(viewId)).getText().toString();
    }

    /**
     * Reads all fields before saving. The order is store, then notify, then dismiss, so the
     * listener sees committed values.
     */
    final void savePasswordAndDismiss() {
        String password = getFieldText(R.id.etPassword);
        String passwordHint = getFieldText(R.id.etPasswordHint);
        String emailAddress = getEmailAddress();
        boolean enableFingerprintUnlock = isFingerprintUnlockChecked();

        savePassword(password, passwordHint, emailAddress, enableFingerprintUnlock);

        if (listener != null) {
            listener.onPasswordCreated(password, passwordHint, emailAddress, enableFingerprintUnlock);
        }
        dismissAllowingStateLoss();
    }

    final void cancel() {
        dismissAllowingStateLoss();
    }

    /**
     * An empty address is allowed; only a non-empty one must pass EmailValidator, and its text is
     * kept so it can be corrected.
     */
    final boolean validateEmail() {
        if (!TextUtils.isEmpty(getEmailAddress()) && !EmailValidator.isValid(getEmailAddress())) {
            showFieldError(R.id.edEmailAddress, R.string.invalid_email_address, false);
            return false;
        }

        return true;
    }

    private void setupViews(View view) {
        EditText edEmailAddress = findEmailField(view);
        edEmailAddress.setHint(getString(R.string.email_address_recommended));

        // Hint styling is applied only when the isTablet resource is false.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            ViewUtils.applyHintStyle((EditText) view.findViewById(R.id.etPasswordHint));
            ViewUtils.applyHintStyle(edEmailAddress);
        }

        // Pages 2 and 3 start hidden; INVISIBLE, unlike GONE, keeps their space in the layout.
        view.findViewById(R.id.llSecurityEmailAddress).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.llFingerprintUnlock).setVisibility(View.INVISIBLE);
    }

    private EditText findEmailField(View view) {
        return view.findViewById(R.id.edEmailAddress);
    }

    /**
     * clearText true also clears the field. args fill the placeholders of the message, for
     * example 4 for the minimum length.
     */
    private void showFieldError(int viewId, int errorMessageRes, boolean clearText, Object... args) {
        EditText targetView = (EditText) getDialog().findViewById(viewId);
        targetView.setError(getString(errorMessageRes, args));
        if (clearText) {
            targetView.setText("");
        }
        targetView.requestFocus();
    }

    @Override
    protected int getFocusViewId() {
        return R.id.etPassword;
    }

    // Pages: 1 = create password, 2 = security e-mail address, 3 = fingerprint unlock.
    void updatePageLayout(AlertDialog dialog, boolean needFocus) {
        // needFocus is false on the first show, leaving the initial focus alone; Next and Back
        // pass true.
        switch (pageNo) {
            case 1:
                dialog.setTitle(R.string.create_password);
                dialog.findViewById(R.id.llCreatePassword).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.llSecurityEmailAddress).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.llFingerprintUnlock).setVisibility(View.INVISIBLE);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(android.R.string.cancel);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.next);
                if (needFocus) {
                    // With -1, no focus is requested; an id that is no longer found falls back to
                    // the password field.
                    if (firstPageFocusedViewId != -1) {
                        View viewToFocus = dialog.findViewById(firstPageFocusedViewId);
                        if (viewToFocus != null) {
                            viewToFocus.requestFocus();
                        } else {
                            dialog.findViewById(R.id.etPassword).requestFocus();
                        }
                    }
                }
                break;
            case 2:
                dialog.setTitle(R.string.security_email_address);
                dialog.findViewById(R.id.llCreatePassword).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.llSecurityEmailAddress).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.llFingerprintUnlock).setVisibility(View.INVISIBLE);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.back);
                // OK replaces Next when no fingerprint page follows, because Next on this page
                // then saves.
                if (fingerprintPageVisible) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.next);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(android.R.string.ok);
                }

                if (needFocus) {
                    dialog.findViewById(R.id.edEmailAddress).requestFocus();
                }
                break;
            case 3:
                dialog.setTitle(R.string.fingerprint);
                dialog.findViewById(R.id.llCreatePassword).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.llSecurityEmailAddress).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.llFingerprintUnlock).setVisibility(View.VISIBLE);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.back);
                // Page 3 requests no focus; NextClickListener hides the keyboard before moving
                // here.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(android.R.string.ok);
                break;
        }
    }

    /**
     * There is no bound check; BackClickListener calls this only from pages 2 and 3, landing on 1
     * or 2.
     */
    void goToPreviousPage(AlertDialog dialog) {
        pageNo--;
        updatePageLayout(dialog, true);
    }

    public static CreatePasswordDialogFragment newInstance(String emailAddress) {
        CreatePasswordDialogFragment fragment = new CreatePasswordDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putString("emailAddress", emailAddress);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Switches the lock to Password and blanks any PIN and PIN hint. The fingerprint flag is
     * written only if its page was offered; otherwise the stored value is left as it is. A failure
     * rolls back and rethrows, and the broadcast follows the commit.
     */
    private void savePassword(String password, String passwordHint, String emailAddress,
                              boolean enableFingerprintUnlock) {
        repository.beginTransaction();
        try {
            repository.setLockType(DiaryConstants.LockType.Password);
            repository.setPin("");
            repository.setPinHint("");
            repository.setPassword(password);
            repository.setPasswordHint(passwordHint);
            repository.setRecoveryEmailAddress(emailAddress);
            if (fingerprintPageVisible) {
                repository.setUnlockWithFingerprint(enableFingerprintUnlock);
            }

        } catch (Throwable t) {
            repository.endTransaction(false);
            throw t;
        }
        repository.endTransaction(true);
        Broadcasts.sendAppLockChanged(getActivity());
    }

    void goToNextPage(AlertDialog dialog) {
        if (pageNo == 1) {
            // Leaving page 1 records which field had focus so goToPreviousPage can restore it; a
            // null focus stores -1.
            View focusedView = dialog.getCurrentFocus();
            firstPageFocusedViewId = focusedView != null ? focusedView.getId() : -1;
        }
        // There is no upper bound: NextClickListener advances only from page 1, or from page 2
        // when the fingerprint page exists.
        pageNo++;
        updatePageLayout(dialog, true);
    }

    public interface OnPasswordCreatedListener {

        void onPasswordCreated(String password, String passwordHint, String emailAddress, boolean enableFingerprintUnlock);

        void onPasswordDialogDismissed();

    }
}
