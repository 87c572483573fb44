package com.ixnelin.muse.activities;

/**
 * Only its callback interface is used: HomeActivity implements it and runs its own drawer.
 */
public class NavigationDrawerFragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
