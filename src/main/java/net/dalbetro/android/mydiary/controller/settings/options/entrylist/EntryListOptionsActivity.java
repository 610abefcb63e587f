/*
 * Hosts EntryListPreferenceFragment under a fixed tag and sets up the toolbar titles. On finish it
 * asks the fragment whether any entry-list setting changed. If so, it broadcasts that the entry
 * list needs updating.
 */
package net.dalbetro.android.mydiary.controller.settings.options.entrylist;

import android.os.Bundle;
import android.view.MenuItem;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.prefs.Broadcasts;

public class EntryListOptionsActivity extends BaseActivity {

    /**
     * The same tag is used to add the fragment and to look it up in getEntryListFragment.
     */
    private static String FRAGMENT_TAG = "entryListAppearance";

    private EntryListPreferenceFragment getEntryListFragment() {
        return (EntryListPreferenceFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    }

    @Override
    public void finish() {
        // The lookup goes through the fragment manager, so it finds the fragment instance restored
        // after recreation.
        if (getEntryListFragment().isUpdateRequired()) {
            Broadcasts.sendEntryListUpdateRequired(this);
        }
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);
        setupToolbar();
        setTitle(R.string.options);
        setColoredSubtitle(R.string.entry_list);
        setHomeAsUp(true);

        // After recreation the fragment manager restores the fragment itself; adding it again
        // would create a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, new EntryListPreferenceFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return false;
        }
    }
}
