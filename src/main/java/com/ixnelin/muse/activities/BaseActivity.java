package com.ixnelin.muse.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.ixnelin.muse.R;
import com.ixnelin.muse.utils.CompatibilityUtil;

/**
 * Activity classes extend this class
 * Parts of this code will be common for all subclasses
 * Simplifying implementations of these subclasses
 *
 */
public class BaseActivity extends Activity {
	
	/**
	 * Static, so one timestamp is shared by all BaseActivity instances and a press in one root
	 * activity counts toward the next.
	 */
	private static long back_pressed;
	
	/**
	 * Any activity receiving ACTIVITY_FINISH_ACTION finishes, so one broadcast closes every open
	 * subclass.
	 */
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
		
		//Checking whether the device is a tablet
		if (!CompatibilityUtil.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);            	
		}
		// Registered here and unregistered in onDestroy; keep the pair, since unregistering a
		// receiver that was never registered throws IllegalArgumentException.
		registerReceiver(broadCastReceiver, new IntentFilter("android.intent.action.ACTIVITY_FINISH_ACTION"));
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(broadCastReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Only the task root asks for a second press; other activities go back normally.
		if (isTaskRoot()) {
			showExitWarning();
		} else {
			super.onBackPressed();
		}
	}
	
	private void showExitWarning() {
		// Exits only on a second press within 2000 ms: press at 0 ms shows the toast, press at
		// 1500 ms exits, press at 4000 ms shows the toast again.
		if (back_pressed + 2000 > System.currentTimeMillis()) {
			super.onBackPressed();
			finish();
		} else {
			Toast.makeText(getBaseContext(), getString(R.string.exit_warning_message), Toast.LENGTH_SHORT).show();
		}
		back_pressed = System.currentTimeMillis();
	}

}
