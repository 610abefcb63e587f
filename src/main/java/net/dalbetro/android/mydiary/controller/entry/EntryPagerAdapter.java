/*
 * Supplies one EntryViewFragment page for each position in the given list of entry ids. The page
 * count comes from that list each time it is asked for.
 */
package net.dalbetro.android.mydiary.controller.entry;

import android.app.Activity;
import android.app.Fragment;

import androidx.legacy.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class EntryPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Long> entryIds;

    public EntryPagerAdapter(Activity activity, ArrayList<Long> entryIds) {
        super(activity.getFragmentManager());
        // The caller's list is stored as passed, so the count follows whatever it holds when the
        // pager asks.
        this.entryIds = entryIds;
    }

    @Override
    public int getCount() {
        return entryIds.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are always recreated
        return POSITION_NONE;
    }
    
    @Override
    public Fragment getItem(int position) {
        // The page fragment is given the position, not the id stored at that position.
        return EntryViewFragment.newInstance(position);
    }

}
