/*
 * Shows the app-lock choices (PIN, password, none) and reacts to a click on one. PIN and password
 * each open a creation dialog aimed at this fragment, and its save callback sets RESULT_OK and
 * finishes the host activity. None clears every stored secret in one repository transaction,
 * broadcasts the change and finishes the same way. bindPreferences needs the XML already loaded,
 * so onCreate adds the resource before binding.
 */
package net.dalbetro.android.mydiary.controller.settings.security;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.preference.Preference;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BasePreferenceFragment;
import net.dalbetro.android.mydiary.prefs.Broadcasts;

public class AppLockPreferenceFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener,
        CreatePasswordDialogFragment.OnPasswordCreatedListener, CreatePinDialogFragment.PinListener {

    /**
     * Held so onPreferenceClick can tell which item was clicked by comparing references.
     */
    private Preference pinPreference;
    private Preference passwordPreference;
    private Preference nonePreference;

    /**
     * Looks up each item by its key string and registers this fragment as its click listener. All
     * three keys must exist in preferences_app_lock, or the setter calls below throw on a null
     * result.
     */
    private void bindPreferences() {
        pinPreference = findPreference(getString(R.string.preference_app_lock_pin));
        passwordPreference = findPreference(getString(R.string.preference_app_lock_password));
        nonePreference = findPreference(getString(R.string.preference_app_lock_none));
        pinPreference.setOnPreferenceClickListener(this);
        passwordPreference.setOnPreferenceClickListener(this);
        nonePreference.setOnPreferenceClickListener(this);
    }

    /**
     * Nothing to do on dismissal: cancelling leaves the current lock settings and this screen as
     * they are.
     */
    @Override
    public void onPasswordDialogDismissed() {

    }

    /**
     * The password dialog has already stored the password before calling back, so only the result
     * and finishing remain.
     */
    @Override
    public void onPasswordCreated(String password, String hint, String email, boolean enableFingerprintUnlock) {
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    public void onPinDialogDismissed() {

    }

    /**
     * Mirrors onPasswordCreated for the PIN dialog: reports RESULT_OK and closes the screen.
     */
    @Override
    public void onPinSaved(String pin, String hint, String email, boolean enableFingerprintUnlock) {
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_app_lock);
        bindPreferences();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // While the host activity is paused, clicks are consumed with no effect.
        if (isHostPaused()) {
            return true;
        }

        if (preference == pinPreference) {
            DialogFragment createPinDialog = CreatePinDialogFragment.newInstance(repository.getRecoveryEmailAddress());
            // Makes this fragment the dialog's target so the dialog can find it as its listener;
            // request code 0 is not read anywhere in this fragment.
            createPinDialog.setTargetFragment(this, 0);
            createPinDialog.show(getFragmentManager(), "createPin");
        } else if (preference == passwordPreference) {
            // The stored recovery address prefills the e-mail page of the password dialog.
            DialogFragment createPasswordDialog = CreatePasswordDialogFragment.newInstance(repository.getRecoveryEmailAddress());
            createPasswordDialog.setTargetFragment(this, 0);
            createPasswordDialog.show(getFragmentManager(), "createPassword");
        } else if (preference == nonePreference) {
            // All fields are written inside one edit. On any exception, endTransaction(false) runs before
            // the rethrow, and endTransaction(true) runs only after every setter has succeeded.
            repository.beginTransaction();
            try {
                repository.setLockType(DiaryConstants.LockType.None);
                repository.setPin("");
                repository.setPinHint("");
                repository.setPassword("");
                repository.setPasswordHint("");
            } catch (Throwable t) {
                repository.endTransaction(false);
                throw t;
            }
            repository.endTransaction(true);
            // Sent only after endTransaction(true), so receivers are notified after the new values are
            // committed.
            Broadcasts.sendAppLockChanged(getActivity());

            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

        // true marks every click as handled, including those ignored while the host is paused.
        return true;
    }
}
