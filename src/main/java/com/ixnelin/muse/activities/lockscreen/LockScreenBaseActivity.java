/*
 * Finishes the activity when a broadcast with action
 * "android.intent.action.ACTIVITY_FINISH_ACTION" arrives. The receiver is registered in onCreate
 * and unregistered in onDestroy, so it lives as long as the activity. Devices that
 * CompatibilityUtil does not report as tablets are fixed to portrait.
 */
package com.ixnelin.muse.activities.lockscreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.ixnelin.muse.utils.CompatibilityUtil;

public class LockScreenBaseActivity extends Activity {

	BroadcastReceiver broadCastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		registerReceiver(broadCastReceiver, new IntentFilter(
				"android.intent.action.ACTIVITY_FINISH_ACTION"));

		// Makes only portrait mode for Phones
		if (!CompatibilityUtil.isTablet(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadCastReceiver);
		super.onDestroy();
	}

}
