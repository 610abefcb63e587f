/*
 * Sets up the common container layout, the toolbar, the title and the up arrow, and adds
 * AboutFragment only when there is no saved state. A recreated activity gets its fragment back
 * from the fragment manager, which a second add would duplicate.
 */
package net.dalbetro.android.mydiary.controller.settings.info;

import android.os.Bundle;
import android.view.MenuItem;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;

/**
 * Activity for the "About" screen: hosts AboutFragment.
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);
        setupToolbar();
        setTitle(R.string.settings_about);
        setHomeAsUp(true);

        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragmentContainer, new AboutFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the activity; returning false leaves other items to default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }
}
