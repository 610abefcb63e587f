/*
 * Security preference screen, loaded from XML: clicking the auto-lock delay entry opens
 * AutoLockDialogFragment, and the fingerprint checkbox writes its new value to the repository. The
 * delay entry is enabled with a summary only while a lock type is set; it is refreshed in onCreate
 * and again when the dialog reports a selection. The fingerprint entry is refreshed in each
 * onStart and is removed from the app lock category when no lock is set or no fingerprint hardware
 * is detected.
 */
package net.dalbetro.android.mydiary.controller.settings.security;

import android.app.DialogFragment;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BasePreferenceFragment;
import net.dalbetro.android.mydiary.fingerprint.FingerprintUtils;
import net.dalbetro.android.mydiary.DiaryConstants.AutoLockDelay;
import net.dalbetro.android.mydiary.DiaryConstants.LockType;

public class SecuritySettingsFragment extends BasePreferenceFragment implements
    Preference.OnPreferenceClickListener,
    Preference.OnPreferenceChangeListener,
    AutoLockDialogFragment.LockDelayListener
{
    //region Controls
    private Preference delayPreference;
    private CheckBoxPreference fingerprintPreference;
    //endregion

    //region Update UI according to settings
    private void updateDelaySummary()
    {
        // With LockType.None the entry is disabled and its summary cleared.
        boolean delayAllowed = repository.getLockType() != LockType.None;
        delayPreference.setEnabled(delayAllowed);

        if (delayAllowed)
        {
            delayPreference.setSummary(repository.getAutoLockDelay().getAfterLabelRes());
        }
        else
        {
            delayPreference.setSummary("");
        }
    }

    private void updateFingerprintPreference()
    {
        // Removing the entry hides the fingerprint option entirely, instead of showing it
        // disabled, when no lock is set or no hardware is detected.
        if (repository.getLockType() == LockType.None || !FingerprintUtils.isHardwareDetected(getActivity()))
        {
            PreferenceCategory category = (PreferenceCategory)findPreference(getString(R.string.preference_app_lock));
            if (category != null)
            {
                category.removePreference(fingerprintPreference);
            }
            return;
        }

        boolean fingerprintsEnrolled = FingerprintUtils.hasEnrolledFingerprints(getActivity());

        // The checkbox is shown checked only when fingerprints are enrolled and the stored flag is
        // set. With none enrolled it is unchecked and disabled and shows an info summary, but the
        // stored flag is not changed.
        boolean enabled = fingerprintsEnrolled && repository.isUnlockWithFingerprint();
        fingerprintPreference.setChecked(enabled);
        fingerprintPreference.setEnabled(fingerprintsEnrolled);

        if (!fingerprintsEnrolled)
        {
            fingerprintPreference.setSummary(getString(R.string.fingerprint_unlock_info));
        }
        else
        {
            fingerprintPreference.setSummary("");
        }
    }
    //endregion

    //region Overrides
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_security);

        initPreferences();
        updateDelaySummary();
    }

    private void initPreferences()
    {
        delayPreference = findPreference(getString(R.string.preference_app_lock_delay));
        fingerprintPreference = (CheckBoxPreference)findPreference(getString(R.string.preference_unlock_with_fingerprint));

        delayPreference.setOnPreferenceClickListener(this);
        fingerprintPreference.setOnPreferenceChangeListener(this);
    }
    //endregion

    //region Implementation (preference listener)
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        if (preference == fingerprintPreference)
        {
            // The new value is the checkbox's boolean state; returning true lets the checkbox
            // update its own display.
            repository.setUnlockWithFingerprint((boolean)newValue);
        }

        return true;
    }
    //endregion

    //region Implementation of OnPreferenceClickListener
    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // The delay dialog opens only when isHostPaused() is false. The click is reported as
        // handled either way.
        if (!isHostPaused())
        {
            if (preference == delayPreference)
            {
                DialogFragment dialogFragment = AutoLockDialogFragment.newInstance();
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getFragmentManager(), "appLockDelay");
            }
        }

        return true;
    }
    //endregion

    //region Implementation of AutoLockDialogFragment.LockDelayListener
    @Override
    public void onAutoLockSelected(AutoLockDelay autoLockDelay)
    {
        // The chosen delay is not used directly; the summary is rebuilt from the repository value.
        updateDelaySummary();
    }
    //endregion

    @Override
    public void onStart()
    {
        super.onStart();

        // Runs on every start, so fingerprint enrollment changes made while the screen was stopped
        // are picked up.
        updateFingerprintPreference();
    }
}
