/*
 * Shows source search results for a query delivered by a search intent. handleIntent stores the
 * query in the SourcesHolder singleton and swaps in a new SourcesSearchFragment. setActionBar then
 * reads that stored query for the title, so it must run after handleIntent, both in onCreate and
 * when a new intent arrives.
 */
package com.ixnelin.muse.activities;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.fragments.SourcesSearchFragment;
import com.ixnelin.muse.holders.SourcesHolder;

public class SourcesSearchResultsActivity extends BaseFragmentActivity {

	private static final String TAG_SOURCE_SEARCH_RESULTS_FRAGMENT = "tag_source_search_results_fragment";
	private static final String TAG_SOURCE_SEARCH_RESULTS_ACTIVITY = "tag_source_search_results_activity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sources_search_layout);
		handleIntent(getIntent());
		setActionBar();
	}

	private void showSourceSearchResultsFragment(String searchKey) {   
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
            .replace(R.id.content_frame, SourcesSearchFragment.newInstance(this, searchKey), TAG_SOURCE_SEARCH_RESULTS_FRAGMENT)
            .commit();
	}

	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // After setIntent, later getIntent calls return this intent instead of the one that
        // started the activity.
        setIntent(intent);
        handleIntent(intent);
        setActionBar();
    }

	private void handleIntent(Intent intent) {
        // A non-search intent changes nothing, so the fragment and stored key from the last search
        // stay in place.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String searchKey = intent.getStringExtra(SearchManager.QUERY);
            //save the search key in Sources Holder
            SourcesHolder.getInstance().setSearchKey(searchKey);
            showSourceSearchResultsFragment(searchKey);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isConsumed = false;
		switch (item.getItemId()) {
        case android.R.id.home:
            // Null when no search intent has added a fragment yet; otherwise the fragment's open
            // connections are closed before finishing.
            SourcesSearchFragment sourcesSearchFragment = (SourcesSearchFragment) getSupportFragmentManager().findFragmentByTag(
                    TAG_SOURCE_SEARCH_RESULTS_FRAGMENT);
            if(sourcesSearchFragment != null) {
            	sourcesSearchFragment.closeAllConnectionsIfOpenWhenOptionItemSelected();
            }
            finish();
            isConsumed = true;
            break;
	    default: isConsumed = super.onOptionsItemSelected(item);
					 break;
		}
		return isConsumed;
	}
	
	/**
	 * Helper Method for creating Action Bar
	 */
	private void setActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setBackgroundDrawable(getResources().getDrawable(android.R.color.white));
		getActionBar().setCustomView(R.layout.action_bar_layout);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
		getActionBar().setIcon(R.drawable.ac_ic_launcher);
		getActionBar().setLogo(R.drawable.ac_ic_launcher);

		getActionBar().setTitle(getString(R.string.label_search));
		TextView titleTextView = (TextView) getActionBar().getCustomView().findViewById(R.id.action_bar_title_textview);
		String searchKey = SourcesHolder.getInstance().getSearchKey();
		// The title includes the stored query: a query of monet gives the search label followed by
		// ": monet", and with no stored query only the label shows. The key comes from the holder,
		// so a key left over from an earlier search is reused.
		if(searchKey != null)
			titleTextView.setText(getString(R.string.label_search) + ": " + searchKey);
		else
			titleTextView.setText(getString(R.string.label_search));
	}
}
