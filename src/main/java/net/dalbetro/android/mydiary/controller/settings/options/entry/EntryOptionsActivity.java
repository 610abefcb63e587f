/*
 * Hosts EntryOptionsFragment under the options title with a colored entry subtitle. The fragment
 * is added only on first creation, because a recreated activity gets its fragment back from the
 * fragment manager. The static methods let callers build the launch intent without naming the
 * class.
 */
package net.dalbetro.android.mydiary.controller.settings.options.entry;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;

/**
 * Activity for the "Entry options" screen: hosts EntryOptionsFragment.
 */
public class EntryOptionsActivity extends BaseActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, EntryOptionsActivity.class);
    }

    /**
     * Another name for newIntent; both return an intent with no extras.
     */
    public static Intent createIntent(Context context) {
        return newIntent(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);
        setupToolbar();
        setTitle(R.string.options);
        setColoredSubtitle(R.string.entry);
        setHomeAsUp(true);

        if (savedInstanceState == null) {
            // Passes this activity's simple class name, so a subclass would hand the fragment its
            // own name.
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragmentContainer, EntryOptionsFragment.newInstance(getClass().getSimpleName()))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes the activity; other items return false.
            finish();
            return true;
        }

        return false;
    }
}
