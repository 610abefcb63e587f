package net.dalbetro.android.mydiary.controller.settings.info;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BasePreferenceFragment;

public class LegalFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {

    private Preference copyrightPreference;
    private Preference attributionsPreference;

    /**
     * lastTapTime stays zero until the first tap. Neither value is saved, so the count starts over
     * whenever the fragment is recreated.
     */
    private long lastTapTime;
    private int tapCount;

    private void bindPreferences() {
        copyrightPreference = findPreference(getString(R.string.preference_copyright));
        attributionsPreference = findPreference(getString(R.string.preference_attributions));

        copyrightPreference.setOnPreferenceClickListener(this);

        attributionsPreference.setIntent(new Intent(getActivity(), ThirdPartyNoticesActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_legal);

        bindPreferences();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == copyrightPreference) {
            // Twenty quick taps in a row on the copyright entry open the developer options
            if (lastTapTime == 0 || System.currentTimeMillis() - lastTapTime < 250) {
                tapCount += 1;
                if (tapCount == 20) {
                    // The count is cleared on reaching 20, so another twenty taps are needed to
                    // open the screen again.
                    tapCount = 0;
                    startActivity(new Intent(getActivity(), DeveloperOptionsActivity.class));
                }
            } else {
                tapCount = 1;
            }

            lastTapTime = System.currentTimeMillis();
        }

        return true;
    }
}
