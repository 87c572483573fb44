/*
 * Singleton manager for categories. It fetches the list from the /categories endpoint, returns
 * categories already stored locally, and syncs by replacing the local categories table with a
 * fresh download inside one transaction.
 */
package com.ixnelin.muse.managers;

import com.ixnelin.muse.db.DbHelper;
import com.ixnelin.muse.models.Category;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.util.MuseNetworkCode;
import com.ixnelin.muse.util.NetworkUtil;
import com.squareup.sqlbrite.SqlBrite;

import java.util.List;

public class CategoryManager extends BaseManager {
  public static final String LOG_TAG = "CategoryManager";
  
  private static CategoryManager sharedInstance;
  
  public static CategoryManager instance() {
    if (sharedInstance == null) {
      sharedInstance = new CategoryManager();
    }
    
    return sharedInstance;
  }
    
  /**
   * The implicit BaseManager() call builds the Gson and the HTTP client.
   */
  protected CategoryManager() {

  }
  
  public void fetchCategories(MuseManagerCallback<Category> callback) {
    String urlString = NetworkUtil.applicationUrl("/categories");
    String dataNodeName = "categories";

    this.executeListRequest("GET", urlString, null, dataNodeName, Category.class, callback);
  }

  /**
   * Stored rows are delivered first if any exist; when fetchIfMissing is true, a network fetch
   * follows and reports to the same callback.
   */
  public void fetchStoredCategories(Boolean fetchIfMissing, MuseManagerCallback<Category> callback) {
    List<Category> categories = Category.find(null, false);

    if (categories != null && categories.size() > 0) {
      if (callback != null) {
        callback.onSuccess(categories);
      }
    }

    if (fetchIfMissing) {
      this.fetchCategories(callback);
    } else {
      if (callback != null) {
        callback.onSuccess(null);
      }
    }

  }

  /**
   * onBegin fires synchronously before the request; onCompletion fires later on the network
   * callback thread.
   */
  public void syncCategories(final MuseSyncCallback syncCallback) {
    if (syncCallback != null) {
      syncCallback.onBegin();
    }

    fetchCategories(new MuseManagerCallback<Category>() {
      @Override
      public void onSuccess(List<Category> results) {
        SqlBrite db = DbHelper.db();

        db.beginTransaction();

        // The delete and the inserts share one transaction, so if an insert throws, the
        // transaction ends unmarked and the old rows remain.
        db.delete("categories", null);

        boolean synced = false;
        Exception syncError = null;
        try {
          for (Category category : results) {
            db.insert("categories", category.contentValues());
          }

          db.setTransactionSuccessful();
          synced = true;

        } catch (RuntimeException ex) {
          syncError = ex;
        } finally {
          // endTransaction commits only if setTransactionSuccessful ran, and the callback is told
          // only after the transaction has closed.
          db.endTransaction();

          if (syncCallback != null) {
            syncCallback.onCompletion(synced, syncError);
          }
        }
      }

      @Override
      public void onFailure(MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception e) {
        // A network failure leaves the stored categories untouched.
        if (syncCallback != null) {
          syncCallback.onCompletion(false, e);
        }
      }
    });
  }


}
