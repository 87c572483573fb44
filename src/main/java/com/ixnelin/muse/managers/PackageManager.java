/*
 * Singleton manager for packages. It requests recommended, publisher and category package lists
 * through BaseManager, each unwrapped from a packages node, and prefetches the images of a set of
 * packages. Downloaded images are stored in the package_images table, while images served from
 * that table are not stored again. The constructor registers the instance on the app event bus so
 * it receives PackageImageDownloadEvent.
 */
package com.ixnelin.muse.managers;

import android.graphics.Bitmap;
import android.util.Log;

import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.db.DbHelper;
import com.ixnelin.muse.events.PackageImageDownloadEvent;
import com.ixnelin.muse.models.MuseImage;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.util.NetworkUtil;
import com.squareup.okhttp.Request;

import de.greenrobot.event.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackageManager extends BaseManager {
  public static final String LOG_TAG = "MS:PackageManager";
  
  private static PackageManager sharedInstance;
  
  public static PackageManager instance() {
    if (sharedInstance == null) {
      sharedInstance = new PackageManager();
    }
    
    return sharedInstance;
  }
  
  protected PackageManager() {
    MuseApplication.globalEventBus().register(this);
    
  }

  public void fetchRecommendedPackages(MuseManagerCallback<MusePackage> callback) {
    this.fetchRecommendedPackages(callback, 5);
  }
  
  public void fetchRecommendedPackages(MuseManagerCallback<MusePackage> callback, int limit) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("limit", Integer.toString(limit));
    
    String urlString = NetworkUtil.applicationUrl("/packages/recommended", params);
    String dataNodeName = "packages";

    this.executeListRequest("GET", urlString, null, dataNodeName, MusePackage.class, callback);
  }

  /**
   * Collects every image URL from each package's images map and fetches them all with one shared
   * callback; packages with no images add nothing.
   */
  public void fetchImagesForPackages(List<MusePackage> packages) {
    List<String> imageUrls = new ArrayList<String>();

    for (MusePackage musePackage : packages) {
      if (musePackage.images != null) {
        // Duplicate URLs are kept here; downloads of the same URL that overlap in time are merged
        // by PackageImageDownloadJob.
        imageUrls.addAll(musePackage.images.values());
      }
    }

    ImageManager imageManager = ImageManager.instance();

    imageManager.fetchImages(imageUrls, new ImageManager.ImageManagerCallback() {
      @Override
      public void onFetchedBitmap(Bitmap image, String imageUrl, Boolean isFromCache) {
        Log.d(LOG_TAG, "GOT THE IMAGE!!");

        MuseImage newImage = new MuseImage(imageUrl, image);
        // Only fresh downloads are inserted, so an image read from the table is not written a
        // second time.
        if (!isFromCache) {
          DbHelper.db().insert("package_images", newImage.contentValues());
        }
      }

      @Override
      public void onFailure(Request request, IOException e) {
        Log.d(LOG_TAG, "IMAGE DOWNLOAD FAILED!");
      }
    });
  }

  /**
   * skip and max are sent unchanged as query parameters, and sourceId is placed in the path as
   * given.
   */
  public void fetchSourcePackages(String sourceId, MuseManagerCallback<MusePackage> callback, int skip, int max) {
      Map<String, String> params = new HashMap<String, String>();
      params.put("max", Integer.toString(max));
      params.put("skip", Integer.toString(skip));
      
      String urlString = NetworkUtil.applicationUrl("/publishers/" + sourceId + "/packages", params);
      String dataNodeName = "packages";

      this.executeListRequest("GET", urlString, null, dataNodeName, MusePackage.class, callback);
  }
  


  
  /**
   * order is sent as a query parameter as given, and categoryId becomes part of the path.
   */
  public void fetchCategoryPackages(int categoryId, MuseManagerCallback<MusePackage> callback, int skip, int max, String order) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("skip", Integer.toString(skip));
    params.put("max", Integer.toString(max));
    params.put("order", order);
    
    String urlString = NetworkUtil.applicationUrl("/categories/" + categoryId + "/packages", params);
    String dataNodeName = "packages";

    this.executeListRequest("GET", urlString, null, dataNodeName, MusePackage.class, callback);
  }
  
  @Subscribe
  public void onPackageImageDownloadEvent(PackageImageDownloadEvent event) {
    if (event.success) {
    }
  }

}
