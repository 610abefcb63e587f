package net.dalbetro.android.mydiary.controller.entry;

import android.app.Activity;
import android.app.Fragment;

import java.util.ArrayList;

public class EntryPagerAdapter extends a.h.a.c_2 {

    /**
     * The list is kept by reference, not copied, so the page count follows the caller's list.
     */
    private ArrayList<Long> entryIds;

    public EntryPagerAdapter(Activity activity, ArrayList<Long> entryIds) {
        super(activity.getFragmentManager());
        this.entryIds = entryIds;
    }

    @Override
    public int a() {
        return entryIds.size();
    }

    @Override
    public int a(Object object) {
        // POSITION_NONE: pages are always recreated
        return -2;
    }
    
    @Override
    public Fragment c(int position) {
        return EntryViewFragment.newInstance(position);
    }

}
