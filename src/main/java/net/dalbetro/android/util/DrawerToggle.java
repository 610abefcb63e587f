/*
 * Drawer toggle that turns the drawer's slide offsets into open/closed notifications, firing once
 * for each change.
 */
package net.dalbetro.android.util;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

public class DrawerToggle extends ActionBarDrawerToggle {
    private boolean drawerOpen = false;

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);

        // Offset rising above 0 while closed counts as opening; offset back to exactly 0 while
        // open counts as closing. Intermediate slides in the same state fire nothing.
        if (!drawerOpen && slideOffset > 0 || drawerOpen && slideOffset == 0) {
            drawerOpen = !drawerOpen;
            onOpenStateChanged(drawerOpen);
        }
    }

    /**
     * Hook called with the new state on each transition; a subclass overrides it to react.
     */
    public void onOpenStateChanged(boolean open) {
        // The base implementation always throws
        throw null;
    }
}
