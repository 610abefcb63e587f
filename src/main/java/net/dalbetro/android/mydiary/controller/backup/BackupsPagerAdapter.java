/*
 * Supplies the pages of the backup pager. getCount reports one page, so only position 0 is shown,
 * titled with the on-this-device string.
 */
package net.dalbetro.android.mydiary.controller.backup;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import androidx.legacy.app.FragmentPagerAdapter;

import net.dalbetro.android.mydiary.R;

/**
 * Backup tabs. Every position is the device list.
 */
public class BackupsPagerAdapter extends FragmentPagerAdapter {
    private Context context;

    public BackupsPagerAdapter(Activity activity) {
        super(activity.getFragmentManager());
        context = activity;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return context.getString(R.string.on_this_device);
        }
        return context.getString(R.string.google_drive);
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment, and the position is not consulted.
        return BackupsOnSdCardFragment.newInstance();
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager recreate its fragments whenever notifyDataSetChanged is
        // called.
        return POSITION_NONE;
    }
}
