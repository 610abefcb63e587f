/*
 * Hosts the navigation drawer options fragment under a fixed tag and, when the screen closes,
 * sends a broadcast for each kind of change that fragment recorded. finish sends a drawer-update
 * broadcast and a sync-status-visibility broadcast only for the flags that are set.
 */
package net.dalbetro.android.mydiary.controller.settings.options.navigationdrawer;

import android.os.Bundle;
import android.view.MenuItem;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.prefs.Broadcasts;

/**
 * Activity for "Navigation drawer" screen.
 */
public class NavigationDrawerOptionsActivity extends BaseActivity {
    private static String fragmentTag = "navigationDrawerAppearance";

    /**
     * Uses the tag given when the fragment was added; after recreation the FragmentManager
     * restores it under the same tag.
     */
    private NavigationDrawerOptionsFragment getFragment() {
        return (NavigationDrawerOptionsFragment) getFragmentManager().findFragmentByTag(fragmentTag);
    }

    @Override
    public void finish() {
        if (getFragment().isNavigationDrawerUpdateRequired()) {
            Broadcasts.sendNavigationDrawerUpdateRequired(this);
        }

        if (getFragment().isSyncStatusChanged()) {
            Broadcasts.sendSyncStatusVisibilityChanged(this);
        }

        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);

        setupToolbar();
        setTitle(R.string.options);
        setColoredSubtitle(R.string.navigation_drawer);
        setHomeAsUp(true);

        // Only on first creation; after recreation the restored fragment is already attached and
        // another add would duplicate it.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragmentContainer, new NavigationDrawerOptionsFragment(), fragmentTag)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Going through finish means the recorded broadcasts are also sent on up-navigation.
            case android.R.id.home:
                finish();
                return true;

            default:
                return false;
        }
    }
}
