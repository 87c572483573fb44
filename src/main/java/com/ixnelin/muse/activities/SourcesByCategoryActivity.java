/*
 * Shows the category sources screen: onCreate sets the layout, sets up the action bar with a
 * custom title view and up navigation, then places a SourcesCategoryProfileFragment in the content
 * frame.
 */
package com.ixnelin.muse.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.fragments.SourcesCategoryProfileFragment;

public class SourcesByCategoryActivity extends BaseFragmentActivity {

	private static String TAG_SOURCES_CATEGORY_PROFILE_FRAGMENT = "sources_category_profile_fragment";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_sources_profile_layout);
		setActionBar();
		showSourceSearchResultsFragment();
	}

	private void showSourceSearchResultsFragment() {   
        FragmentManager fragmentManager = getSupportFragmentManager();
        // replace runs on every onCreate without checking saved state, so a recreated activity
        // swaps in a new fragment instance under the same tag.
        fragmentManager.beginTransaction()
            .replace(R.id.content_frame, new SourcesCategoryProfileFragment(), TAG_SOURCES_CATEGORY_PROFILE_FRAGMENT)
            .commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        // Up is handled by finishing this activity rather than by navigating to a declared parent.
        case android.R.id.home:
        	finish();
            return true;
	    default:
	        return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Helper Method for creating Action Bar
	 */
	private void setActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setBackgroundDrawable(getResources().getDrawable(android.R.color.white));
		getActionBar().setCustomView(R.layout.action_bar_layout);
		// setDisplayOptions replaces all flags, and DISPLAY_SHOW_TITLE is not among them, so the
		// built-in title is hidden and only the custom view's text shows.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
		getActionBar().setIcon(R.drawable.ac_ic_launcher);
		getActionBar().setLogo(R.drawable.ac_ic_launcher);

		getActionBar().setTitle(getString(R.string.label_sources));
		TextView titleTextView = (TextView) getActionBar().getCustomView().findViewById(R.id.action_bar_title_textview);
		titleTextView.setText(getString(R.string.label_sources));
	}
}
