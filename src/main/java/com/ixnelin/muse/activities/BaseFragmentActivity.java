package com.ixnelin.muse.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ixnelin.muse.utils.CompatibilityUtil;

/**
 * Same finish broadcast and phone portrait lock as BaseActivity, for support-library fragment
 * activities, without the double-back exit.
 */
public class BaseFragmentActivity extends FragmentActivity {
	
	BroadcastReceiver broadCastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	/**
	 * Lock the screen to Potrait mode if the device is a phone 
	 * or is in auto-rotate mode if the device is tablet
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must stay paired with unregisterReceiver in onDestroy.
		registerReceiver(broadCastReceiver, new IntentFilter("android.intent.action.ACTIVITY_FINISH_ACTION"));
		//Checking whether the device is a tablet
		if (!CompatibilityUtil.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);            	
		}
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(broadCastReceiver);
		super.onDestroy();
	}

}
