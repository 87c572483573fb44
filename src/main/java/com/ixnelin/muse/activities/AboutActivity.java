/*
 * Builds the about screen, which shows the application name followed by the installed version.
 * onResume sets up the action bar with a custom title view and then fills the text view, so both
 * are redone on every resume. Pressing home selects drawer item 0 through HomeHolder and closes
 * the activity.
 */
package com.ixnelin.muse.activities;

import android.app.ActionBar;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.holders.HomeHolder;

/**
 * Shows the application name together with its version.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so BaseActivity's orientation lock and
		// finish-broadcast registration happen after the content view exists.
		setContentView(R.layout.activity_about_layout);
	    super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		setActionBar();
		initViews();
		super.onResume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home : 
			
			// Item 0 is selected on the shared HomeHolder before finishing, so that drawer entry
			// is selected when this screen closes.
			HomeHolder.getInstance().selectDrawerItem(0);
			finish();
			return true;
		default : return super.onOptionsItemSelected(item);
		}
	}
	
	private void setActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setBackgroundDrawable(getResources().getDrawable(android.R.color.white));
		getActionBar().setCustomView(R.layout.action_bar_layout);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
		getActionBar().setIcon(R.drawable.ac_ic_launcher);
		getActionBar().setLogo(R.drawable.ac_ic_launcher);
		getActionBar().setTitle(getString(R.string.label_about));
		((TextView)getActionBar().getCustomView().findViewById(R.id.action_bar_title_textview)).setText(getString(R.string.label_about));
	}
	
	private void initViews() {
		String appVer = "";
		String aboutText = getString(R.string.app_name);
		try {
			// The package looks itself up with no flags; versionName may be null, in which case
			// only the app name is shown.
			appVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			if (appVer != null) {
				aboutText += " v" + appVer;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, the text stays as the bare app name.
			Log.e("Muse", "Version Name not found");
		}
		((TextView)findViewById(R.id.about_textview)).setText(aboutText + "");
	}

}
