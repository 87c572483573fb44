package com.ixnelin.muse.activities;

import android.os.Bundle;

import com.ixnelin.muse.R;
import com.ixnelin.muse.fragments.SourceDetailsFragment;
import com.ixnelin.muse.models.Source;

/**
 * A source's page. The senders put the Source under "source" and its name under "title";
 * SourceDetailsFragment sets its own toolbar as this activity's action bar, so the activity's
 * theme has none.
 */
public class SourceDetailsActivity extends FeedActivity {

    public static final String SOURCE_PARAM = "source";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FeedActivity.onCreate reads "title" and sets its own layout first; the layout set next
        // replaces that content view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_source_details);
        // The fragment's toolbar, made the action bar later, shows the activity's title.
        setTitle(title);

        // After a re-creation the fragment manager has already restored the fragment.
        if (savedInstanceState == null) {
            Source source = (Source) getIntent().getSerializableExtra(SOURCE_PARAM);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, SourceDetailsFragment.newInstance(source, title))
                    .commit();
        }
    }
}
