/*
 * Runs a background service that shows the lock screen when the screen turns off, if the shared
 * preference allows it, or when a local goToLockScreenEvent broadcast arrives. showLockScreen
 * clears the current package, resets the retry counter, loads a package on a worker thread and
 * asks the background manager to start downloads if needed. The load reports back to this class as
 * its OnPackageLoadingCompleteListener: success launches LockScreenActivity unless a call is in
 * progress, and failure retries a bounded number of times. CustomPhoneStateListener writes the
 * static callOnProgress flag, which is read before each launch.
 */
package com.ixnelin.muse.services.lockscreen;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixnelin.muse.activities.lockscreen.LockScreenActivity;
import com.ixnelin.muse.database.DatabaseHelper;
import com.ixnelin.muse.helpers.SharedPreferenceHelper;
import com.ixnelin.muse.holders.LockScreenPackageHolder;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.ServiceCallTimeModel;
import com.ixnelin.muse.receivers.lockscreen.PhoneStateBroadcastReceiver;
import com.ixnelin.muse.receivers.lockscreen.PowerReceiver;
import com.ixnelin.muse.utils.BackgroundServerConnectionManager;
import com.ixnelin.muse.utils.CacheCleaner;
import com.ixnelin.muse.utils.DateUtil;
import com.ixnelin.muse.utils.LockScreenPackageHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.util.Calendar;
import java.util.List;

public class LockScreenService extends Service implements LockScreenPackageHelper.OnPackageLoadingCompleteListener {
	/**
	 * Retry limit for failed loads. Tracing from a counter of 0: failures move it to 1, 2, 3 and
	 * then 4, each starting another load, and the fifth failure stops because 4 is not below 4, so
	 * each trigger gets at most five load attempts.
	 */
	private static final int MAX_REFRESH_COUNT = 4;
	private static final int INITIAL_REFRESH_COUNT = 0;
	/**
	 * Set from telephony call states by CustomPhoneStateListener; while it is true,
	 * startLockScreenActivity does nothing.
	 */
	public static boolean callOnProgress = false;
	public static boolean lockScreenShowing = false;

	/**
	 * Created lazily on the first load, then reused for every later load and retry.
	 */
	private LockScreenPackageHelper packageHelper = null;
	private int refreshCounter = INITIAL_REFRESH_COUNT;
	/**
	 * Time of the latest showLockScreen trigger in milliseconds, used only to log how long the
	 * launch took.
	 */
	private Long startTime;
	private LockScreenPackageHelper.OnPackageLoadingCompleteListener mPackageLoadingCompleteCallback;

	private ScreenOnOffReceiver screenOnOffReceiver;
	private PhoneStateBroadcastReceiver phoneStateBroadcastReceiver;
	private PowerReceiver powerReceiver;

	private void restartPackageDownloadService() {
		BackgroundServerConnectionManager.startDownloadIfRequired(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter screenStateFilter = new IntentFilter();
		screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// ACTION_MAIN is in the filter, but ScreenOnOffReceiver acts only on ACTION_SCREEN_OFF.
		screenStateFilter.addAction(Intent.ACTION_MAIN);

		screenOnOffReceiver = new ScreenOnOffReceiver();
		registerReceiver(screenOnOffReceiver, screenStateFilter);

		//Register IncomingCall Receiver//
		IntentFilter callStateFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		phoneStateBroadcastReceiver = new PhoneStateBroadcastReceiver();
		registerReceiver(phoneStateBroadcastReceiver, callStateFilter);

		//Register Power Receiver
		IntentFilter powerStateFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		powerStateFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		powerReceiver = new PowerReceiver();
		registerReceiver(powerReceiver, powerStateFilter);

		// Local broadcasts stay inside the app; this one lets other components request the lock
		// screen without a screen-off event.
		LocalBroadcastManager.getInstance(this).registerReceiver(mGoToLockScreenReceiver,new IntentFilter("goToLockScreenEvent"));
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		// Repeats the three system receiver registrations from onCreate and stores the new
		// instances in the fields; the local receiver is not registered here.
		IntentFilter screenStateFilter = new IntentFilter();
		screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenStateFilter.addAction(Intent.ACTION_MAIN);

		screenOnOffReceiver = new ScreenOnOffReceiver();
		registerReceiver(screenOnOffReceiver, screenStateFilter);

		//Register IncomingCall Receiver//
		IntentFilter callStateFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		phoneStateBroadcastReceiver = new PhoneStateBroadcastReceiver();
		registerReceiver(phoneStateBroadcastReceiver, callStateFilter);

		//Register Power Receiver
		IntentFilter powerStateFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		powerStateFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		powerReceiver = new PowerReceiver();
		registerReceiver(powerReceiver, powerStateFilter);
	}

	@Override
	public void onDestroy() {
		// Each receiver registered in onCreate is unregistered here, including the local one
		// through LocalBroadcastManager.
		unregisterReceiver(screenOnOffReceiver);
		unregisterReceiver(phoneStateBroadcastReceiver);
		unregisterReceiver(powerReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mGoToLockScreenReceiver);
	}

	public class ScreenOnOffReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The preference check covers only screen-off; the local event path in
			// mGoToLockScreenReceiver shows the lock screen without checking it.
			if( SharedPreferenceHelper.shouldShowLockScreen()) {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					showLockScreen();
				} else {
					intent.getAction().equals(Intent.ACTION_SCREEN_ON);
				}
			}
		}
	}

	private BroadcastReceiver mGoToLockScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showLockScreen();
		}
	};

	private void showLockScreen() {
		startTime = System.currentTimeMillis();
		Log.w("ScreenOnOffReceiver", "SCREEN_OFF");
		Long time = System.currentTimeMillis();
		Log.v(Long.toString(time), "timeWhenOnRecieveScreenOn/Off");

		LockScreenPackageHelper lockScreenPackageHelper = new LockScreenPackageHelper(false);
		lockScreenPackageHelper.clearCurrentPackageFromDb(getApplicationContext());

		LockScreenPackageHolder.getInstance().checkIsBelowJellyBeanMR1();
		LockScreenPackageHolder.getInstance().checkIsBelowJellyBean();
		LockScreenPackageHolder.getInstance().checkIsKitkatOrAbove();
		// The retry counter resets on every trigger, so each screen-off starts with the full set
		// of retries.
		refreshCounter = INITIAL_REFRESH_COUNT;
		loadLockScreenImage();
		// The download check runs right after the load thread starts, so it does not wait for the
		// lock screen.
		restartPackageDownloadService();
	}

	/**
	 * Each attempt runs on a new thread: it clears the cache through CacheCleaner, registers this
	 * service as the listener for completion or failure, and asks the shared helper to load a
	 * package.
	 */
	private void loadLockScreenImage() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				new CacheCleaner().clearCache();
				try {
					mPackageLoadingCompleteCallback = LockScreenService.this;
				} catch (ClassCastException exception) {
					throw new ClassCastException(toString()
							+ " must implement OnSelectedListener");
				}
				if (packageHelper == null) {
					packageHelper = new LockScreenPackageHelper(INITIAL_REFRESH_COUNT, false, mPackageLoadingCompleteCallback);
				}
				packageHelper.loadPackage(getApplicationContext(), null, true);
			}
		};
		thread.start();
	}

	@Override
	public void onPackageLoadingComplete(long noOfPackages, PackageModel packageModel) {
		// A successful load always leads to the launch attempt; the package arguments are not used
		// here.
		startLockScreenActivity();
	}

	@Override
	public void onPackageLoadingFailed() {
		// Retries only while refreshCounter is below MAX_REFRESH_COUNT; once the counter reaches
		// 4, further failures are dropped and no lock screen is shown for that trigger.
		if(refreshCounter < MAX_REFRESH_COUNT) {
			refreshCounter++;
			loadLockScreenImage();
		}
	}

	/**
	 * Same single-row bookkeeping as in the package list service, but run on the calling thread:
	 * the first ServiceCallTimeModel row is reused, any others are deleted, and PACKAGE_LIST_DATA
	 * with the current time is written back through createOrUpdate. Errors are printed, and the
	 * helper is released only if it was obtained.
	 */
	private void noteDownloadedDateTime() {
		DatabaseHelper dbHelper = null;
		try {
			dbHelper = OpenHelperManager.getHelper(getApplicationContext(), DatabaseHelper.class);
			Dao<ServiceCallTimeModel, String> dbDao = dbHelper.getDao(ServiceCallTimeModel.class);

			ServiceCallTimeModel serviceCallTimeModel = new ServiceCallTimeModel();
			List<ServiceCallTimeModel> serviceCallTimeList = dbDao.queryForAll();

			if(serviceCallTimeList != null && serviceCallTimeList.size() > 0) {
				serviceCallTimeModel = serviceCallTimeList.get(0);
				if(serviceCallTimeList.size() > 1) {
					for (int i = 1; i < serviceCallTimeList.size(); i++) {
						try {
							dbDao.delete(serviceCallTimeList.get(i));
						} catch (Exception e){
							e.printStackTrace();
						}
					}
				}
			}

			serviceCallTimeModel.setActionId( ServiceCallTimeModel.PACKAGE_LIST_DATA );
			serviceCallTimeModel.setUpdateDateTime( DateUtil.convertCalendarToFullString( Calendar.getInstance() ) );

			dbDao.createOrUpdate(serviceCallTimeModel);
			if (dbDao != null) {
				dbDao.clearObjectCache();
				dbDao.closeLastIterator();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	private void startLockScreenActivity() {
		// Skips the launch entirely while a call is ringing or off-hook.
		if (!callOnProgress) {
			// Elapsed milliseconds since the trigger in showLockScreen, logged to time the launch.
			Long timeDiff = System.currentTimeMillis() - startTime;
			Log.v(Long.toString(timeDiff), "timeDiffCallScreen");
			Long time = System.currentTimeMillis();
			Log.v(Long.toString(time), "timeWhenCallScreen");
			Intent i = new Intent();
			i.setClass(this,LockScreenActivity.class);
			// NEW_TASK is required to start an activity from a service context, and CLEAR_TASK
			// removes any existing activities in that task so that the lock screen starts on its
			// own.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		}
	}

	/**
	 * Keeps the static callOnProgress flag current from call-state events. Whichever arrived last
	 * decides the flag.
	 */
	public static class CustomPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallForwardingIndicatorChanged(boolean cfi) {
			Log.i("TelephonyManager", "onCallForwardingIndicatorChanged:" + cfi);
			super.onCallForwardingIndicatorChanged(cfi);
		}
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Idle clears the flag, and ringing or off-hook sets it; any other state is only
			// logged and leaves the flag unchanged.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE: {
				callOnProgress = false;
				Log.i("TelephonyManager", "CALL_STATE_IDLE:" + callOnProgress);
				break;
			}
			case TelephonyManager.CALL_STATE_RINGING: {
				callOnProgress = true;
				Log.i("TelephonyManager", "CALL_STATE_RINGING:" + callOnProgress);
				break;
			}
			case TelephonyManager.CALL_STATE_OFFHOOK: {
				callOnProgress = true;
				Log.i("TelephonyManager", "CALL_STATE_OFFHOOK:" +  callOnProgress);
				break;
			}
			default:
				Log.i("TelephonyManager", "STATE:" + state + ":" + incomingNumber);
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};
}
