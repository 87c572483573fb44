/*
 * Runs the initial data sync. It broadcasts a local sync-started intent, marks initial syncing as
 * in progress, syncs categories, and clears the flag when that sync completes, whether it
 * succeeded or failed. The flags are static, so callers can read them without an instance.
 */
package com.ixnelin.muse.managers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class SyncManager {
  private Context context;
  private static SyncManager sharedInstance;

  private static Boolean isSyncingInitial = false;
  private static Boolean isSyncingCategories = false;
  private static Boolean isRecommendedPackages = false;


  public static class SyncMessages {
    public static final String SyncStarted = "com.seemuse.museapp.syncStarted";
  }

  /**
   * The context from the first call is kept, and contexts passed in later calls are ignored.
   */
  public static SyncManager instance(Context context) {
    if (sharedInstance == null) {
      sharedInstance = new SyncManager(context);
    }
    
    return sharedInstance;
  }
  
  protected SyncManager() {
    
  }


  protected SyncManager(Context context) {
    this.context = context;
  }

  /**
   * synchronized covers only the start of the sync; completion arrives later on another thread,
   * after this method has returned.
   */
  public synchronized void syncInitialData() {
    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this.context);

    Intent intent = new Intent(SyncMessages.SyncStarted);
    intent.putExtra("operation", "initial_data");
    broadcastManager.sendBroadcast(intent);

    isSyncingInitial = true;

    CategoryManager categoryManager = new CategoryManager();

    categoryManager.syncCategories(new BaseManager.MuseSyncCallback() {
      @Override
      public void onBegin() {

      }

      @Override
      public void onCompletion(Boolean success, Exception e) {
        finishSync();
      }
    });
  }

  private void finishSync() {
    isSyncingInitial = false;
  }

  public static Boolean isSyncingInitial() {
    return isSyncingInitial;
  }

  public static Boolean isSyncingCategories() {
    return isSyncingCategories;
  }

}
