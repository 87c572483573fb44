/*
 * Keeps a custom lock screen in front of the device as a long-running started service. Screen
 * on/off and minute-tick broadcasts decide when LockscreenActivity is launched and when the
 * LockscreenUtil singleton prepares, shows or refreshes it. A call-state listener keeps the lock
 * screen out of the way during calls. A one-thread scheduler runs doSync every 30 seconds, and
 * fetchNewPackagesAsync can trigger the same sync; both pull recommended packages into
 * LockscreenUtil. On API 18 and above it binds MuseNotificationService and gives it a handler that
 * forwards notifications onto the main thread.
 */
package com.ixnelin.muse.services;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixnelin.muse.activities.LockscreenActivity;
import com.ixnelin.muse.handlers.MuseNotificationHandler;
import com.ixnelin.muse.managers.BaseManager;
import com.ixnelin.muse.managers.PackageManager;
import com.ixnelin.muse.models.MuseNotification;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.util.LockscreenUtil;
import com.ixnelin.muse.util.MuseNetworkCode;
import com.ixnelin.muse.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LockscreenService extends Service implements FetchPackageInterface {

    private static final int INITIAL_REFRESH_COUNT = 0;
    private static final int MAX_REFRESH_COUNT = 4;


    private static String LOG_TAG = "LockscreenService";
    private ScreenOnOffReceiver screenOnOffReceiver;
    private PhoneStateBroadcastReceiver phoneStateBroadcastReceiver;
    public static boolean callOnProgress = false;
    public static boolean lockScreenShowing = false;
    private int refreshCounter = INITIAL_REFRESH_COUNT;
    private int currentOrientation = -1;
    /**
     * Set on ringing or off-hook and cleared on idle; while it is set, screen-off does not bring
     * up the lock screen.
     */
    private boolean callInProgress = false;
    private CustomPhoneStateListener phoneStateListener;
    /**
     * Lets only one fetch run at a time; volatile because the scheduler thread and AsyncTask
     * threads both read and write it.
     */
    private volatile int state = SYNC_INIT;
    private int CACHE_MAX_PACKAGES_SIZE = 100;
    /**
     * A single worker thread, so scheduled runs of updater never overlap; it is shut down in
     * onDestroy.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private ScheduledFuture beeperHandle;
    /**
     * Packages added since the last getCachedPackages call; each read replaces the list rather
     * than clearing it.
     */
    private List<MusePackage> cachedPackages = Collections.synchronizedList(new ArrayList<MusePackage>());

    /**
     * Set on the first launch from onCreate or showLockScreen, so those two paths launch the
     * activity only once; screen-off launches do not check it.
     */
    private boolean didInitLockscreenActivity = false;
    public static final String SHOW_LOCKSCREEN_EVENT = "goToLockScreenEvent";
    public static final String PACKAGES_UPDATED_EVENT = "packagesUpdated";
    public static String LOCKSCREEN_NOTIFICATION_BINDING_ACTION = "lockscreen_notification_binding_action";

    /**
     * Values for state: SYNC_INIT means idle and ready to fetch, SYNC_DOWNLOADING means a fetch is
     * in flight.
     */
    public static final int SYNC_INIT = 1;
    public static final int SYNC_DOWNLOADING = 2;
    public static final String FINISH_EVENT_URL_EXTRA = "targetUrl";

    /**
     * Handles the app-local SHOW_LOCKSCREEN_EVENT broadcast; LocalBroadcastManager delivers it on
     * the main thread.
     */
    private BroadcastReceiver mGoToLockScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showLockScreen();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null gives binders no interface; the service is meant to be started, not
        // bound.
        return null;
    }

    private int rotation = -1;

    public LockscreenService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "starting lock screen service");

        // Created in onCreate, which runs on the main thread, so the handler uses the main looper
        // that runOnUiThread posts to.
        handler = new Handler();

        // Screen on/off and the once-a-minute time tick reach only receivers registered in code,
        // so they cannot be declared in the manifest.
        IntentFilter intentFilterScreen = new IntentFilter();
        intentFilterScreen.addAction(Intent.ACTION_SCREEN_ON);
        intentFilterScreen.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilterScreen.addAction(Intent.ACTION_MAIN);
        intentFilterScreen.addAction(Intent.ACTION_TIME_TICK);

        screenOnOffReceiver = new ScreenOnOffReceiver();
        registerReceiver(screenOnOffReceiver, intentFilterScreen);

        // listen for call state changes
        phoneStateListener = new CustomPhoneStateListener();
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        // Call-state changes arrive on this listener until onDestroy switches it to LISTEN_NONE.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);


        //intent filter for communicating from other activities
        IntentFilter localBroadcastFilter = new IntentFilter();
        LocalBroadcastManager.getInstance(this).registerReceiver(mGoToLockScreenReceiver, new IntentFilter(SHOW_LOCKSCREEN_EVENT));

        KeyguardManager kgMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // True while the system keyguard is up; the system keyguard is disabled only when the user
        // enabled this lock screen and the system one is not showing.
        boolean showing = kgMgr.inKeyguardRestrictedInputMode();

        LockscreenUtil.getInstance(getApplicationContext()).setPackageService(this);

        boolean shouldShowLockscreen = SharedPreferencesUtil.shouldShowLockScreen(getApplicationContext());
        if (shouldShowLockscreen && !showing) {
            LockscreenUtil.getInstance(getApplicationContext()).disableSystemKeyguard();
        }

        // Starts the 30-second sync loop; the first run happens immediately.
        initUpdateTask();

        // If the service starts while the screen is already off, the lock screen goes up now
        // rather than waiting for the next screen-off broadcast.
        if (!isScreenOn() && !didInitLockscreenActivity) {
            didInitLockscreenActivity = true;
            startLockscreenActivity();
            LockscreenUtil.getInstance(getApplicationContext()).prepLockScreen(getApplicationContext());
        }

        // The notification listener API exists from API 18, so older devices get no notification
        // forwarding; onDestroy uses the same check before unbinding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            initNotificationService();
        }
    }

    private boolean isScreenOn() {
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        IntentFilter intentFilterScreen = new IntentFilter();
        intentFilterScreen.addAction(Intent.ACTION_SCREEN_ON);
        intentFilterScreen.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilterScreen.addAction(Intent.ACTION_MAIN);
        intentFilterScreen.addAction(Intent.ACTION_TIME_TICK);

        screenOnOffReceiver = new ScreenOnOffReceiver();
        registerReceiver(screenOnOffReceiver, intentFilterScreen);

        final CustomPhoneStateListener phoneStateListener = new CustomPhoneStateListener();
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onDestroy() {
        // Undoes the registrations made in onCreate. shutdownNow interrupts a running sync and
        // drops pending runs.
        unregisterReceiver(screenOnOffReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGoToLockScreenReceiver);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            unbindService(serviceConnection);
        }
        scheduler.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Start Lockscreen Activity
     */
    private void startLockscreenActivity() {
        Intent lsIntent = new Intent(this.getApplicationContext(), LockscreenActivity.class);
        // NEW_TASK is required to start an activity from a non-activity context; SINGLE_TOP with
        // CLEAR_TOP reuses an existing LockscreenActivity instead of stacking another copy.
        lsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.getApplicationContext().startActivity(lsIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // START_STICKY asks the system to recreate the service if it is killed; all setup happens
        // in onCreate, so nothing is read from the intent.
        return Service.START_STICKY;
    }

    /**
     * Show the Lockscreen
     */
    private void showLockScreen() {
        // LockscreenUtil gets screenOff first and screenOn last, with the first-time activity
        // launch and prep between them.
        LockscreenUtil.getInstance(this).screenOff(this);
        if (!didInitLockscreenActivity) {
            didInitLockscreenActivity = true;
            startLockscreenActivity();
            LockscreenUtil.getInstance(this.getApplicationContext()).prepLockScreen(this.getApplicationContext());
        }
        LockscreenUtil.getInstance(this).screenOn();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps LockscreenUtil's orientation current between screen-off events, which also push
        // it.
        LockscreenUtil.getInstance(this.getApplicationContext()).updateOrientation(newConfig.orientation);
    }


    public class ScreenOnOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action is ignored while the lock-screen preference is off, so the receiver can
            // stay registered when the feature is disabled.
            if (SharedPreferencesUtil.shouldShowLockScreen(LockscreenService.this.getApplicationContext())) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    // Orientation is pushed before prepping so the lock screen is laid out for the
                    // current rotation.
                    int currorient = getResources().getConfiguration().orientation;
                    LockscreenUtil.getInstance(LockscreenService.this.getApplicationContext()).updateOrientation(currorient);
                    // During a ringing or active call, screen-off does not bring up the lock
                    // screen; the flag clears when the call goes idle.
                    if (!callInProgress) {
                        startLockscreenActivity();
                        LockscreenUtil.getInstance(LockscreenService.this.getApplicationContext()).prepLockScreen(LockscreenService.this.getApplicationContext());
                    }
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    LockscreenUtil.getInstance(LockscreenService.this.getApplicationContext()).screenOn();
                } else if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                    // TIME_TICK arrives once a minute, so the shown date and time refresh at that
                    // rate.
                    LockscreenUtil.getInstance(LockscreenService.this.getApplicationContext()).updateDateTime();
                }
            }
        }
    }

    public class PhoneStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final CustomPhoneStateListener phoneStateListener = new CustomPhoneStateListener();
            TelephonyManager telephonyManager = ((TelephonyManager) LockscreenService.this.getApplicationContext().getSystemService(TELEPHONY_SERVICE));
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public void onListenerConnected() {

    }

    Handler handler;

    /**
     * Posts to the main-thread handler, which exists only after onCreate has run.
     */
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    public class CustomPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallForwardingIndicatorChanged(boolean cfi) {
            Log.i("TelephonyManager", "onCallForwardingIndicatorChanged:" + cfi);
            super.onCallForwardingIndicatorChanged(cfi);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            // Ringing unlocks and marks a call; off-hook only marks it, so an outgoing call sets
            // the flag without unlocking but still relocks on idle. Idle relocks only if a call
            // was marked, so an idle report with no call seen does nothing.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (callInProgress) {
                        LockscreenUtil.getInstance(LockscreenService.this.getApplicationContext()).relockPhoneForCall(LockscreenService.this.getApplicationContext());
                        callInProgress = false;
                    }
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    callInProgress = true;
                    LockscreenUtil.getInstance(LockscreenService.this.getApplicationContext()).unlockPhoneForCall();
                    //disable lockscreen because we are receiving a phone call
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    callInProgress = true;
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Returns everything gathered since the last call and starts a fresh list, so each package is
     * handed out once. Being synchronized with updateCachedPackages keeps an addAll from landing
     * between the read and the swap.
     */
    public synchronized List<MusePackage> getCachedPackages() {
        List<MusePackage> oldCachedpackage = cachedPackages;
        cachedPackages = Collections.synchronizedList(new ArrayList<MusePackage>());
        return oldCachedpackage;
    }

    /**
     * Appends to the current list; packages already there are kept, duplicates included.
     */
    public synchronized void updateCachedPackages(List<MusePackage> packages) {
        cachedPackages.addAll(packages);
    }

    private void sendUpdateMessage() {
        Intent intent = new Intent(PACKAGES_UPDATED_EVENT);
        // You can also include some extra data.
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    private void initUpdateTask() {
        // Fixed rate with no delay: runs start at 0, 30, 60 s and so on. A run longer than 30 s
        // delays the next one, and an exception escaping doSync cancels all later runs.
        beeperHandle = scheduler.scheduleAtFixedRate(updater, 0, 30, TimeUnit.SECONDS);
    }

    final Runnable updater = new Runnable() {
        public void run() {
            doSync();
        }
    };

    /**
     * Fetches only after the intro is done and only on 3G or Wi-Fi. The unseen-package limit is 10
     * on 3G and 25 on Wi-Fi, so 18 unseen packages trigger a fetch on Wi-Fi but not on 3G. Any
     * other connection type, or no connection, returns false.
     */
    private boolean shouldDownloadMorePackages() {

        int type = LockscreenUtil.getInstance(getApplicationContext()).getConnectionType();
        boolean downloadMorePackages = false;
        if (SharedPreferencesUtil.didCompleteIntro(this)) {
            if (type == LockscreenUtil.CONNECT_TYPE_3G) {
                int unseenpackages = LockscreenUtil.getInstance(getApplicationContext()).getUnseenLockscreenPackages();
                int pcount = LockscreenUtil.getInstance(getApplicationContext()).getUnseenLockscreenPackages();
                if (pcount <= 10) {
                    downloadMorePackages = true;
                }
            } else if (type == LockscreenUtil.CONNECT_TYPE_WIFI) {
                int pcount = LockscreenUtil.getInstance(getApplicationContext()).getUnseenLockscreenPackages();
                if (pcount <= 25) {
                    downloadMorePackages = true;
                }
            } else {
                // dont get new packages
                Log.d(LOG_TAG, "using some other type of connection or no connection" + type);
            }
        }
        return downloadMorePackages;
    }


    @Override
    public void fetchNewPackagesAsync() {
        // Checks the conditions on a background thread and then calls doSync there; doSync checks
        // again and does nothing if a fetch is already in flight.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (shouldDownloadMorePackages()) {
                    doSync();
                }
                return null;
            }
        }.execute();
    }

    private void doSync() {
        if (!shouldDownloadMorePackages()) return;
        // The check and the set of state happen under one lock, so the scheduler thread and an
        // AsyncTask cannot both pass and start two fetches.
        synchronized (this) {
            if (state == SYNC_DOWNLOADING) return;
            state = SYNC_DOWNLOADING;
        }
        PackageManager packageManager = PackageManager.instance();
        // Requests 20 packages by default and 50 on Wi-Fi; the connection type is read again here,
        // after the threshold check.
        int pageSize = 20;

        if (LockscreenUtil.getInstance(this).getConnectionType() == LockscreenUtil.CONNECT_TYPE_WIFI) {
            pageSize = 50;
        }
        packageManager.fetchRecommendedPackages(new BaseManager.MuseManagerCallback<MusePackage>() {
            @Override
            public void onSuccess(List<MusePackage> results) {
                // Shuffled so packages reach the lock screen in random order rather than in server
                // order.
                Collections.shuffle(results);
                LockscreenUtil.getInstance(getApplicationContext()).updateLockscreenPackages(results);
                // Both callbacks reset state, so a failed fetch is tried again on the next
                // 30-second tick.
                state = SYNC_INIT;
            }

            @Override
            public void onFailure(MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception error) {
                // if network was down... try to get again later
                state = SYNC_INIT;
            }
        }, pageSize);
    }

    /**
     * Once connected, the local binder gives direct access to the listener service in this
     * process. It is then handed a NotificationHandler that forwards into LockscreenUtil; bound
     * tracks whether the connection is live.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to MuseNotificationService, cast the IBinder and get
            // the MuseNotificationService instance
            MuseNotificationService.LocalBinder binder = (MuseNotificationService.LocalBinder) service;
            MuseNotificationService museNotiService = binder.getService();
            bound = true;
            museNotiService.setNotificationHandler(new NotificationHandler());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            bound = false;
        }
    };

    private boolean bound = false;

    /**
     * The custom action makes MuseNotificationService.onBind return its LocalBinder instead of the
     * system listener binder; BIND_AUTO_CREATE creates that service if it is not running.
     */
    private void initNotificationService() {
        Intent intent = new Intent(getApplicationContext(), MuseNotificationService.class);
        intent.setAction(LOCKSCREEN_NOTIFICATION_BINDING_ACTION);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Both methods post to the main-thread handler, so LockscreenUtil sees notification changes
     * only on the main thread, in the order they were posted.
     */
    public class NotificationHandler implements MuseNotificationHandler {
        @Override
        public void addNotification(final MuseNotification notification) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LockscreenUtil.getInstance(getApplicationContext()).addNotification(notification);
                }
            });
        }

        @Override
        public void removeNotification(final MuseNotification notification) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LockscreenUtil.getInstance(getApplicationContext()).removeNotification(notification);
                }
            });
        }
    }
}
