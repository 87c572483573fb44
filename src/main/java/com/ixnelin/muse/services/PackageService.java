/*
 * Keeps a list of recommended packages that a background task fills and bound clients drain. The
 * updater runnable asks PackageManager for more packages only while no fetch is in flight and
 * fewer than the cap are cached. A successful fetch appends to cachedPackages and broadcasts,
 * after which a client calls getCachedPackages to take everything gathered so far. The state field
 * is the only guard against overlapping fetches, and both callbacks return it to INIT.
 */
package com.ixnelin.muse.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ixnelin.muse.managers.BaseManager;
import com.ixnelin.muse.managers.PackageManager;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.util.MuseNetworkCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/**
 * Bound, sticky service that fetches recommended packages and announces results with a local
 * broadcast on PACKAGES_UPDATED_EVENT. Same-process clients reach it through LocalBinder.
 */
public class PackageService extends Service {

   private static String LOG_TAG = "PackageService";

   /**
    * Same value as the literal used in sendUpdateMessage; LockscreenUtil registers its receiver
    * with this constant.
    */
   public static final String PACKAGES_UPDATED_EVENT = "packagesUpdated";

   private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
   ScheduledFuture beeperHandle;

   /**
    * Each addAll and size call is atomic on the synchronized wrapper; getCachedPackages replaces
    * the list object instead of clearing it.
    */
   private List<MusePackage> cachedPackages = Collections.synchronizedList(new ArrayList<MusePackage>());

   // Binder given to clients
   private final IBinder mBinder = new LocalBinder();
   // Random number generator
   private final Random mGenerator = new Random();

   public static final int INIT = 1;
   public static final int DOWNLOADING = 2;

   private int state = INIT;

   /**
    * Checked only before a fetch starts, so one batch can overshoot it: 45 cached plus 10 fetched
    * leaves 55.
    */
   private int CACHE_MAX_PACKAGES_SIZE = 50;

   @Override
   public void onCreate() {
      super.onCreate();
      initUpdateTask();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      Log.d(LOG_TAG, "calling on start command");
      // START_STICKY asks the system to recreate the service after it is killed, possibly passing
      // a null intent.
      return android.app.Service.START_STICKY;
   }

   /**
    * Class used for the client Binder.  Because we know this service always
    * runs in the same process as its clients, we don't need to deal with IPC.
    */
   public class LocalBinder extends Binder {
      public PackageService getService() {
         // Return this instance of LocalService so clients can call public methods
         return PackageService.this;
      }
   }

   @Override
   public IBinder onBind(Intent intent) {
      return mBinder;
   }

   /** method for clients */
   public int getRandomNumber() {
      return mGenerator.nextInt(100);
   }

   final Runnable updater = new Runnable() {
      public void run() {

         // A new fetch needs both a finished previous fetch and room in the cache; otherwise one
         // of the two skip branches logs which condition failed.
         if (state != DOWNLOADING && cachedPackages.size() < CACHE_MAX_PACKAGES_SIZE) {
            Log.d(LOG_TAG, "Going to try download");
            state = DOWNLOADING;

            PackageManager packageManager = PackageManager.instance();
            packageManager.fetchRecommendedPackages(new BaseManager.MuseManagerCallback<MusePackage>() {
               @Override
               public void onSuccess(List<MusePackage> results) {
                  Log.d(LOG_TAG, "got results from the package lookup" + results.size());
                  cachedPackages.addAll(results);

                  // Reset before the broadcast goes out, so the next run can fetch again.
                  state = INIT;
                  sendUpdateMessage();
               }

               @Override
               public void onFailure(MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception exception) {
                  Log.d(LOG_TAG, "package download failed");
                  // No broadcast on failure; clearing the state lets the next run retry.
                  state = INIT;
               }
            });
         } else if (cachedPackages.size() >= CACHE_MAX_PACKAGES_SIZE) {
            Log.d(LOG_TAG, "skipping because cache size is: " + cachedPackages.size());
         } else {
            Log.d(LOG_TAG, "Skipping because already downloading");
         }
      }
   };

   private void initUpdateTask() {
   }

   /**
    * Hands the caller the whole current list and starts a fresh empty one, so each fetched package
    * is given out once; results added afterwards go to the new list.
    */
   public synchronized List<MusePackage> getCachedPackages() {
      List<MusePackage> oldCachedpackage = cachedPackages;
      cachedPackages = Collections.synchronizedList(new ArrayList<MusePackage>());
      return oldCachedpackage;
   }

   private void sendUpdateMessage() {
      Log.d("sender", "Broadcasting message");
      Intent intent = new Intent("packagesUpdated");
      // You can also include some extra data.
      intent.putExtra("message", "This is my message!");
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }
}
