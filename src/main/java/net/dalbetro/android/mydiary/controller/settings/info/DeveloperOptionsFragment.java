/*
 * Hidden settings screen that reads and writes a test-device flag through the repository inherited
 * from the base fragment. It also offers a reset of that flag, a consume action for the premium
 * purchase that runs only on developer devices, and a toast showing a version code. onCreate loads
 * the preference XML before binding, because findPreference only returns entries defined by that
 * resource.
 */
package net.dalbetro.android.mydiary.controller.settings.info;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BasePreferenceFragment;
import net.dalbetro.android.mydiary.inappbilling.PremiumHelper;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.util.DeviceUtils;
import net.dalbetro.android.util.ToastUtils;

public class DeveloperOptionsFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    private Preference resetToDefaultPreference;
    private CheckBoxPreference testDevicePreference;
    private Preference consumePremiumPreference;
    private Preference versionCodePreference;

    /**
     * Each key looked up here must exist in preferences_developer_options, since every result is
     * used at once to register this fragment as a listener.
     */
    private void bindPreferences() {
        resetToDefaultPreference = findPreference(getString(R.string.preference_reset_to_default));
        testDevicePreference = (CheckBoxPreference) findPreference(getString(R.string.preference_is_test_device));
        consumePremiumPreference = findPreference(getString(R.string.preference_consume_premium));
        versionCodePreference = findPreference(getString(R.string.preference_version_code));

        resetToDefaultPreference.setOnPreferenceClickListener(this);
        testDevicePreference.setOnPreferenceChangeListener(this);
        consumePremiumPreference.setOnPreferenceClickListener(this);
        versionCodePreference.setOnPreferenceClickListener(this);

        // Sets the checkbox from the repository so it shows the stored flag when the
        // screen opens.
        refreshTestDeviceCheckbox();
    }

    private void updateTestDeviceCheckbox() {
        // Boolean.TRUE.equals treats a null stored value as false, so a flag that was never
        // written shows an unchecked box.
        testDevicePreference.setChecked(Boolean.TRUE.equals(repository.getTestDevice()));
    }

    private void refreshTestDeviceCheckbox() {
        updateTestDeviceCheckbox();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_developer_options);

        bindPreferences();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        if (preference == testDevicePreference) {
            // CheckBoxPreference passes the new state as a Boolean, which is unboxed here.
            // Returning true below lets the checkbox take that state.
            repository.setTestDevice((boolean) o);
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Clicks do nothing while isHostPaused() reports true.
        if (!isHostPaused()) {
            if (preference == resetToDefaultPreference) {
                // Writing to the repository alone would leave the checkbox showing the old state,
                // so it is refreshed from the repository right after.
                repository.setTestDevice(false);
                refreshTestDeviceCheckbox();
            } else if (preference == consumePremiumPreference) {
                // On any other device no consume is attempted, and a toast says why.
                if (DeviceUtils.isDeveloperDevice(getActivity())) {
                    PremiumHelper.consumePremiumPurchase(getActivity());
                } else {
                    ToastUtils.show(getActivity(), "Not a developer device.");
                }
            } else if (preference == versionCodePreference) {
                ToastUtils.show(getActivity(), "Version Code: 44");
            }
        }

        // Returning true marks every click as handled, including clicks ignored while the host is
        // paused.
        return true;
    }
}
