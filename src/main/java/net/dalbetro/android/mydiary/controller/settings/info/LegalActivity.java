/*
 * Sets the shared container layout, the toolbar, the title and the up arrow, and adds
 * LegalFragment only when savedInstanceState is null. After a recreation the restored fragment is
 * already in the container, so a second add would stack a copy.
 */
package net.dalbetro.android.mydiary.controller.settings.info;

import android.os.Bundle;
import android.view.MenuItem;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;

/**
 * Activity for the "Legal" screen: hosts LegalFragment.
 */
public class LegalActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);
        setupToolbar();
        setTitle(R.string.legal);
        setHomeAsUp(true);

        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragmentContainer, new LegalFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity rather than going to a parent; every other item returns false.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }
}
