/*
 * Hosts ShareAppFragment in the shared fragment container under a toolbar titled for sharing, and
 * the Up button finishes the activity.
 */
package net.dalbetro.android.mydiary.controller.settings.info;

import android.os.Bundle;
import android.view.MenuItem;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;

public class ShareAppActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);
        setupToolbar();
        setTitle(R.string.share_with_friends);
        setHomeAsUp(true);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the earlier one, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragmentContainer, new ShareAppFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }
}
