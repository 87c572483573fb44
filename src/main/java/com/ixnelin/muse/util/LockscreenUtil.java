/*
 * Owns the lock screen: a LockScreenView placed in the WindowManager as a full-screen overlay,
 * plus the flags that decide when it is re-added, shown or hidden. Screen-off (prepLockScreen)
 * refreshes and shows the view and schedules a delayed save of its packages, while screen-on
 * cancels that save and clears the stored copy. Unlock and lock callbacks from the view flip
 * showingUnlock. getInstance hands out one shared instance, and static helpers reach it for
 * settings changes and service start or stop. Notifications, orientation, date updates and package
 * fetch requests are forwarded to the view or the package service.
 */
package com.ixnelin.muse.util;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.ixnelin.muse.R;
import com.ixnelin.muse.listeners.LockUnlockListener;
import com.ixnelin.muse.listeners.PinEntryListener;
import com.ixnelin.muse.models.MuseNotification;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.services.FetchPackageInterface;
import com.ixnelin.muse.services.LockscreenService;
import com.ixnelin.muse.services.MuseNotificationService;
import com.ixnelin.muse.services.PackageService;
import com.ixnelin.muse.views.LockScreenView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LockscreenUtil implements LockUnlockListener,
   FetchPackageInterface {
   public static final String LOG_TAG = "LockscreenUtil";

   private LockScreenView lockscreenView;
   private Context context;
   private WindowManager winManager;
   private KeyguardManager km;
   private float slop = 0;
   private float dist = 0;
   private int activeCalls = 0;
   private boolean enableStatus = true;
   private boolean showingUnlock = false;
   private boolean mBound = false;
   private boolean viewAdded = false;
   private View statusOverlay;
   Handler handler = new Handler();
   private boolean savingPackages = false;
   Timer packageCacheTask = null;

   private boolean unlockAfterCall = false;

   /* Package service implementation and helpers */
   private PackageService mService;
   /**
    * When set, the view's fetch requests reach this service through fetchNewPackagesAsync.
    */
   private FetchPackageInterface packageService;
   public void setPackageService(FetchPackageInterface packageService) {
      // The view already exists once construction ends, so this hands it the service directly in
      // place of the reference to this object set by initLockscreen.
      if (lockscreenView != null) {
         lockscreenView.setPackageService(packageService);
      }

      this.packageService = packageService;
   }
   /**
    * Return values of getConnectionType.
    */
   public static final int CONNECT_TYPE_NONE = 0;
   public static final int CONNECT_TYPE_WIFI = 1;
   public static final int CONNECT_TYPE_3G = 2;

   /**
    * Registered in initServices for PACKAGES_UPDATED_EVENT and unregistered in onDestroy.
    */
   private BroadcastReceiver pkgMessageReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Get extra data included in the Intent
         String message = intent.getStringExtra("message");
      }
   };

   /** Singleton, limit one instance per process */
   private static LockscreenUtil util = null;
   /**
    * Later calls return the same object whatever context they pass; only the application context
    * of the first caller is kept.
    */
   public static LockscreenUtil getInstance(Context cxt) {
      if (util == null) {
         util = new LockscreenUtil(cxt);
      }

      return util;
   }
   public LockscreenUtil(Context cxt) {
      this.context = cxt.getApplicationContext();
      km = (KeyguardManager) cxt
         .getSystemService(Context.KEYGUARD_SERVICE);
      // This lock backs disableSystemKeyguard and enableSystemKeyguard.
      kl = km.newKeyguardLock("IN");
      final KeyguardManager myKM = (KeyguardManager) cxt
         .getSystemService(Context.KEYGUARD_SERVICE);
      boolean phoneLocked = myKM.isKeyguardLocked();

      initServices();

      // Check model to see if system lock is showing
      if (!phoneLocked && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
         initLockscreen();
         showingUnlock = false;
      } else {
         initLockscreen();
         addLockscreenToWindow();
         initPackages();
         showingUnlock = true;
         lockscreenView.setVisibility(View.GONE);
      }
   }

   private void initPackages() {
      List<MusePackage> pkgs;
      // Skips reading while a background save is writing the same store; a null result means
      // nothing is stored and leaves the view's packages untouched.
      if (!savingPackages) {
         pkgs = SharedPreferencesUtil.readListToStore(this.context);
         if (pkgs != null) {
            updateLockscreenPackages(pkgs);
         }
      }
   }

   private void initLockscreen() {
      this.lockscreenView = new LockScreenView(context);

      // Tell lockscreen view who to alert of an unlock
      lockscreenView.setLockUnlockListener(this);
      // Tell lockscreen view package service for caching downloads
      lockscreenView.setPackageService(this);
   }

   private void addLockscreenToWindow() {
      android.view.WindowManager.LayoutParams localLayoutParams = this
         .getDefaultLayoutParams();
      // A boolean resource can pin the overlay to portrait.
      if (context.getResources().getBoolean(R.bool.portrait_only)){
         localLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      }
      winManager = (WindowManager) this.context.getApplicationContext()
         .getSystemService(this.context.WINDOW_SERVICE);
      lockscreenView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
         | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
         | View.SYSTEM_UI_FLAG_FULLSCREEN);
      lockscreenView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
         @Override
         public void onSystemUiVisibilityChange(int visibility) {
            // Fires when the system drops fullscreen mode; the listener puts it back with a larger
            // flag set that also lays out under the navigation bar.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
               // Re-apply the fullscreen flags once the system clears them
               lockscreenView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
         }
      });
      InputMethodManager imm = (InputMethodManager) this.context.getSystemService(this.context.INPUT_METHOD_SERVICE);
      imm.toggleSoftInputFromWindow(lockscreenView.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
      final KeyguardManager myKM = (KeyguardManager) this.context
         .getSystemService(Context.KEYGUARD_SERVICE);
      boolean phoneLocked = myKM.isKeyguardLocked();

      // addView puts the overlay on screen; viewAdded records this so prepLockScreen knows whether
      // the view is already in the window.
      winManager.addView(lockscreenView, localLayoutParams);
      viewAdded = true;
      lockscreenView.lockscreenOpened();
   }

   private void initServices() {
      // listen for package update broadcasts
      LocalBroadcastManager.getInstance(this.context).registerReceiver(pkgMessageReceiver,
         new IntentFilter(PackageService.PACKAGES_UPDATED_EVENT));
   }

   public float getSlop() {
      // Loaded lazily from resources and cached once positive; a zero or negative value is read
      // again on every call.
      if (this.slop <= 0) {
         this.slop = context.getResources().getDimension(
            R.dimen.muse_slop_radius);
      }
      return this.slop;
   }

   public float getUnlockDistance() {
      if (this.dist <= 0) {
         this.dist = context.getResources().getDimension(
            R.dimen.muse_unlock_distance);
      }
      return this.dist;
   }

   private float convertDpToPx(float dp) {
      // Scales by horizontal dpi over 160: at xdpi 320, 10 dp becomes 20 px.
      return Math.round(this.context.getResources()
         .getDisplayMetrics().xdpi / 160 * dp);
   }

   public int getStatusBarHeight() {
      int result = 0;
      // Looks up the platform's own status_bar_height dimension and returns 0 when the platform
      // has none.
      int resourceId = context.getResources().getIdentifier(
         "status_bar_height", "dimen", "android");
      if (resourceId > 0) {
         result = context.getResources().getDimensionPixelSize(resourceId);
      }
      return result;
   }

   public void screenOff(Context cxt) {
      prepLockScreen(cxt);
   }

   public void prepLockScreen(Context cxt) {
      boolean lockScreenOld = Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2;
      if (lockscreenView != null) {
         final KeyguardManager myKM = (KeyguardManager) cxt.getSystemService(Context.KEYGUARD_SERVICE);
         boolean phoneLocked = myKM.isKeyguardLocked();

         // addlockscreenView
         if (lockScreenOld && !viewAdded
            || lockScreenOld && !showingUnlock) {
            // Reached only on API 18 and lower, when the view was never added or is marked not
            // showing; newer versions keep the view the constructor added.
            addLockscreenToWindow();
            // set the flag to tell the system that we are back up
            viewAdded = true;
            showingUnlock = true;
         }

         lockscreenView.reInitUIChrome();
         lockscreenView.reinitLockscreenClosed();
         lockscreenView.lockscreenOpened();

         // Trimming before savePackages means the stored copy holds the shortened list.
         lockscreenView.trimPackageList();
         savePackages();
         lockscreenView.setVisibility(View.VISIBLE);
         showingUnlock = true;
      }
   }

   /** cache the current package list into storage in a background thread */
   private void savePackages() {
      // Snapshots the view's list now but writes it 3 seconds later on a new Timer; an earlier
      // pending Timer is cancelled first, so a burst of calls stores only the last snapshot.
      if (!savingPackages) {

         final List<MusePackage> pkgs = lockscreenView.getCurrentPackages();
         final Context cxt = this.context;
         TimerTask packageUpdateTask = new TimerTask() {
            @Override
            public void run() {
               // savingPackages marks the write in progress, so initPackages and further saves
               // skip while it runs.
               if (!savingPackages) {
                  savingPackages = true;
                  SharedPreferencesUtil.saveListToStore(cxt, pkgs);
                  savingPackages = false;
               }
         }};
         if (packageCacheTask != null) {
            packageCacheTask.cancel();
         }

         packageCacheTask = new Timer();
         packageCacheTask.schedule(packageUpdateTask, 3000l);
      }
   }

   private void cancelSavedPackages() {
      // Drops any pending delayed save and clears the stored list, so the store is emptied each
      // time the screen turns on and refilled by the next screen-off or unlock.
      if (packageCacheTask != null) {
         packageCacheTask.cancel();
      }
      SharedPreferencesUtil.clearPackageList(this.context);
   }

   public void screenOn() {
      GoogleAnalyticsUtil.trackScreen("Lock Screen");

      if (lockscreenView != null) {
         cancelSavedPackages();
         lockscreenView.updateDateTime();
         lockscreenView.screenOn();
      }
   }

   public void unlockPhoneForCall() {
      // Hides the lock screen for a call and records it, so relockPhoneForCall restores it only
      // when this method hid it.
      if (showingUnlock) {
         unlockAfterCall = true;
         showingUnlock = false;
         lockscreenView.hideLockscreen();
      }
   }

   public void relockPhoneForCall(Context cxt) {
      if (unlockAfterCall) {
         unlockAfterCall = false;
         screenOff(cxt);
      }
   }

   private android.view.WindowManager.LayoutParams getDefaultLayoutParams() {
      // Overlay window that shows above the keyguard, asks to dismiss it, takes no focus and lets
      // touches outside it pass through, with translucent status and navigation bars.
      return new android.view.WindowManager.LayoutParams(
         android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
         0x40000000 |
         android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
         android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
         android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
         android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
         android.view.WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
         android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
         android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
         PixelFormat.TRANSLUCENT);
   }

   /** A refresh mode switched in Settings reaches the lock screen as its own toggle would. */
   public static void refreshModeChanged(boolean enabled) {
      // Does nothing until getInstance has created the instance and its view.
      if (util != null && util.lockscreenView != null) {
         util.lockscreenView.refreshModeChanged(enabled);
      }
   }

   public void updateDateTime() {
      if (lockscreenView != null) {
         lockscreenView.updateDateTime();
      }
   }

   public static void startLockScreenService(Context cxt) {
      // The notification service starts only on API 18 and up; the lock screen service starts on
      // every version.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
         Intent notificationIntent = new Intent(cxt, MuseNotificationService.class);
         cxt.startService(notificationIntent);
      }
      Intent lockscreenIntent = new Intent(cxt, LockscreenService.class);
      cxt.startService(lockscreenIntent);
   }

   private static Intent intent = null;
   private static PendingIntent service = null;
   private static AlarmManager alarmManager = null;

   public static void stopLockScreenService(Context context) {
      // Cancels the alarm and its pending intent only when both were set.
      if (alarmManager != null && service != null) {
         alarmManager.cancel(service);
         service.cancel();
      }
   }

   // >>>>>>>>>>>>>>>> Unlock Event Delegate >>>>>>>>>>>>>>>>>>>>>>
   @Override
   public boolean doUnlock(PinEntryListener listener) {
      return false;
   }

   @Override
   public void didUnlock() {
      // Trims and saves on unlock as well as on screen-off, so the stored packages follow the
      // latest view state.
      showingUnlock = false;
      lockscreenView.trimPackageList();
      savePackages();
   }

   @Override
   public void didLock() {
      showingUnlock = true;
   }

   // <<<<<<<<<<<<<<<< Unlock Event Delegate <<<<<<<<<<<<<<<<<<<<<<

   public void updateOrientation(int orientation) {
      WindowManager.LayoutParams params = getDefaultLayoutParams();

      // Landscape maps to landscape; every other value, including undefined, maps to portrait.
      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
         params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
         if (lockscreenView != null) {
            lockscreenView.updateOrientation(params.screenOrientation);
         }
      } else{
         params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
         if (lockscreenView != null) {
            lockscreenView.updateOrientation(params.screenOrientation);
         }
      }

      winManager = (WindowManager) this.context.getApplicationContext()
         .getSystemService(this.context.WINDOW_SERVICE);
   }

   public void addNotification(MuseNotification notification) {
      if (lockscreenView != null) {
         lockscreenView.addNotification(notification);
      }
   }

   public void removeNotification(MuseNotification notification) {
      if (lockscreenView != null) {
         lockscreenView.removeNotification(notification);
      }
   }

   public void updateLockscreenPackages(List<MusePackage> pkgs) {
      if (lockscreenView != null) {
         lockscreenView.updatePackages(pkgs);
      }
   }

   public int getUnseenLockscreenPackages() {
      // Zero when no view has been built.
      return lockscreenView == null ? 0 : lockscreenView.getUnseenPackagesCount();
   }

   public void onDestroy() {
      // unregister receiver
      LocalBroadcastManager.getInstance(this.context).unregisterReceiver(pkgMessageReceiver);
   }

   public int getConnectionType() {
      ConnectivityManager cm = (ConnectivityManager) context
         .getSystemService(Context.CONNECTIVITY_SERVICE);
      boolean wifiConnected = false;
      boolean mobileConnected = false;

      // Wi-Fi wins over mobile: with both connected or connecting the result is CONNECT_TYPE_WIFI;
      // a null manager or null network info counts as not connected.
      if (cm != null) {
         NetworkInfo activeNetwork = cm
            .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

         if (activeNetwork != null)
            mobileConnected = activeNetwork.isConnectedOrConnecting();

         activeNetwork = cm
            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
         if (activeNetwork != null)
            wifiConnected = activeNetwork.isConnectedOrConnecting();
      }

      return wifiConnected ? CONNECT_TYPE_WIFI : mobileConnected ? CONNECT_TYPE_3G : CONNECT_TYPE_NONE;
   }

   /* Package service Interface */
   @Override
   public void fetchNewPackagesAsync() {
      // Does nothing until setPackageService has supplied a service.
      if (packageService != null) {
         packageService.fetchNewPackagesAsync();
      }
   }

   private KeyguardManager.KeyguardLock kl;

   public void disableSystemKeyguard() {
      // enableSystemKeyguard re-enables the keyguard through this same lock object.
      kl.disableKeyguard();
   }

   public void enableSystemKeyguard() {
      kl.reenableKeyguard();
   }

}
