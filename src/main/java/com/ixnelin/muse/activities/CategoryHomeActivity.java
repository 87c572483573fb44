/*
 * Shows one category's screen: onCreate reads the category id and name from the intent, passes the
 * id to a CategoryHomeFragment in the main view, and adds an up arrow. A follow menu item reflects
 * whether the logged-in user's followed categories contain this id. Tapping the item calls
 * UserManager to follow or unfollow. Both that tap and each CategoriesFollowedUpdateEvent from the
 * global event bus redraw the item, and the subscription lasts only from onStart to onStop.
 */
package com.ixnelin.muse.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.ixnelin.muse.R;
import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.events.CategoriesFollowedUpdateEvent;
import com.ixnelin.muse.fragments.CategoryHomeFragment;
import com.ixnelin.muse.fragments.SourceChooserFragment;
import com.ixnelin.muse.managers.UserManager;

import de.greenrobot.event.Subscribe;

public class CategoryHomeActivity extends FeedActivity {
    public static String CATEGORY_ID_PARAM = "categoryId";
    public static String CATEGORY_NAME_PARAM = "title";

    /**
     * -1 and "Fail" remain when the intent has no extras; with extras but no name key, the name
     * becomes null.
     */
    private int categoryId = -1;
    private String categoryName = "Fail";
    private MenuItem followItem;
    private boolean didInitMenuBar = false;
    private Menu menu;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent onCreate also puts the "title" extra, the same key as CATEGORY_NAME_PARAM,
        // into the action bar title before this layout replaces the parent's.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_home);

        if (getIntent().getExtras() != null) {
            categoryId = getIntent().getIntExtra(CATEGORY_ID_PARAM, -1);
            categoryName = getIntent().getStringExtra(CATEGORY_NAME_PARAM);
        }

        CategoryHomeFragment categoryHomeFragment = new CategoryHomeFragment();
        Bundle categoryIdBundle = new Bundle();
        categoryIdBundle.putInt(SourceChooserFragment.CATEGORY_ID_PARAM, categoryId);
        categoryHomeFragment.setArguments(categoryIdBundle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // On recreation the fragment manager restores the fragment already added, so adding again
        // would stack a second copy.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.main_view, categoryHomeFragment).commit();
        }

        // Customize action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(0);
        }
    }

    @Override
    protected void onStart() {
        // Registered only while started, so update events arriving while stopped never touch the
        // menu.
        MuseApplication.globalEventBus().register(this);
        super.onStart();
    }
    @Override
    protected void onStop() {
        MuseApplication.globalEventBus().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_category_home, menu);

        followItem = menu.findItem(R.id.action_follow);
        setLayoutForFollowedState();

        Log.d(FeedActivity.LOG_TAG, "clicked on it");

        return true;
    }

    /**
     * Needs followItem, which only onCreateOptionsMenu assigns. If the user's list holds 7 and
     * this screen's categoryId is 7, the item is checked and gets the pink followed icon;
     * otherwise it gets the add icon.
     */
    private void setLayoutForFollowedState() {
        boolean isFollowing = UserManager.instance().loggedInUser().categoriesFollowed.contains(categoryId);

        followItem.setChecked(isFollowing);

        if (!followItem.isChecked()) {
            followItem.setIcon(getResources().getDrawable(R.drawable.ic_add_circle_white));
        } else {
            followItem.setIcon(getResources().getDrawable(R.drawable.ic_followed_pink));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didHandleEvent = false;

        if (item.getItemId() == R.id.action_follow) {
            // Toggle following the category
            followItem.setChecked(!followItem.isChecked());

            if (!followItem.isChecked()) {
                UserManager.instance().unfollowCategory(categoryId, categoryName, null);
                setLayoutForFollowedState();
            } else {
                UserManager.instance().followCategory(categoryId, categoryName, null);
                setLayoutForFollowedState();
            }

            didHandleEvent = true;
        } else if (super.onOptionsItemSelected(item)) {
            didHandleEvent = true;
        }

        return didHandleEvent;
    }

    @Subscribe
    public void onEvent(CategoriesFollowedUpdateEvent categoriesFollowedUpdateEvent) {
        setLayoutForFollowedState();
    }
}
