/*
 * Base feed screen: onCreate reads a "title" and an "id" extra, puts the title and an up arrow on
 * the action bar, then calls fetchFeedItems. Subclasses inherit the up-arrow handling, which goes
 * back.
 */
package com.ixnelin.muse.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.ixnelin.muse.R;

public class FeedActivity extends AppCompatActivity {

    public static final String LOG_TAG = "MS:FeedActivity";

    /**
     * Stays "Feed" only when there are no extras; if the extras lack "title" it becomes null.
     */
    protected String title = "Feed";

    /**
     * -1 only when there are no extras; getInt gives 0 when the extras lack "id".
     */
    protected int feedId = -1;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_feed);

        Bundle intentBundle = null;

        Intent intent = getIntent();
        if (intent != null) {
            intentBundle = getIntent().getExtras();
        }

        if (intentBundle != null) {
            title = intentBundle.getString("title");
            feedId = intentBundle.getInt("id");
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }

        fetchFeedItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didHandleEvent = false;

        if (item.getItemId() == android.R.id.home) {
            // Handle Home/Up navigation
            onBackPressed();

            didHandleEvent = true;
        } else if (super.onOptionsItemSelected(item)) {
            didHandleEvent = true;
        }

        return didHandleEvent;
    }

    /**
     * Empty here. An override runs from inside this onCreate, so it runs before the subclass's own
     * onCreate code.
     */
    public void fetchFeedItems() {

    }
}
