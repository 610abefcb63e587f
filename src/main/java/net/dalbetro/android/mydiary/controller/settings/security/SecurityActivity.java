/*
 * Shows the security settings as one fragment in the shared fragment layout, with the toolbar's up
 * arrow closing the screen.
 */
package net.dalbetro.android.mydiary.controller.settings.security;

import android.os.Bundle;
import android.view.MenuItem;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;

/**
 * Activity for the "Security" screen: hosts SecuritySettingsFragment.
 */
public class SecurityActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);
        setupToolbar();
        setTitle(R.string.security);
        setHomeAsUp(true);

        // Only a fresh start adds the fragment; on recreation the restored one is reused, and
        // adding again would stack a second copy in the container.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragmentContainer, new SecuritySettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        // Any other menu item is reported as not handled.
        return false;
    }
}
