/*
 * Fetches images by URL. When a cached MuseImage exists in the local table it answers from there;
 * otherwise it queues a PackageImageDownloadJob. It also deletes stored images from the
 * package_images table. One shared instance owns a single OkHttpClient and passes it to every
 * download job it creates.
 */
package com.ixnelin.muse.managers;

import android.graphics.Bitmap;

import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.db.DbHelper;
import com.ixnelin.muse.jobs.PackageImageDownloadJob;
import com.ixnelin.muse.models.MuseImage;
import com.path.android.jobqueue.Params;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.List;

public class ImageManager {
  /**
   * isFromCache tells callers whether the bitmap came from local storage or from a fresh download.
   */
  public interface ImageManagerCallback {
    public void onFetchedBitmap(Bitmap image, String imageUrl, Boolean isFromCache);
    public void onFailure(Request request, IOException e);
  }

  private OkHttpClient httpClient;
  private static ImageManager sharedInstance;


  public static ImageManager instance() {
    if (sharedInstance == null) {
      sharedInstance = new ImageManager();
    }

    return sharedInstance;
  }

  protected ImageManager() {
    httpClient = new OkHttpClient();
  }


  public void fetchImage(String imageUrl, ImageManagerCallback callback) {
    this.fetchImage(imageUrl, false, callback);
  }

  public void fetchImage(String imageUrl, Boolean skipCache, ImageManagerCallback callback) {
    if(!skipCache) {
      MuseImage cachedImage = MuseImage.findByImageUrl(imageUrl);

      if(cachedImage != null) {
        if (callback != null) {
          callback.onFetchedBitmap(cachedImage.image, imageUrl,  true);
          return;
        }
      }
    }


    // Params(1) gives the job priority 1, and requireNetwork stops the queue from running it until
    // a network is available.
    PackageImageDownloadJob packageImageDownloadJob = new PackageImageDownloadJob(httpClient, imageUrl, new Params(1).requireNetwork(), callback);
    MuseApplication.globalJobManager().addJob(packageImageDownloadJob);
  }

  /**
   * Each URL is fetched on its own with the same callback, so that callback fires once per URL as
   * each one finishes.
   */
  public void fetchImages(List<String> imageUrls, ImageManagerCallback callback) {
    for (String imageUrl : imageUrls) {
      this.fetchImage(imageUrl, callback);
    }
  }

  /**
   * A null query deletes every row; each ? is bound from queryArgs in order, all inside one
   * transaction.
   */
  private void deleteImages(String query, String... queryArgs) {
    DbHelper.db().beginTransaction();

    DbHelper.db().delete("package_images", query, queryArgs);

    DbHelper.db().setTransactionSuccessful();
    DbHelper.db().endTransaction();
  }

  public void deleteAllImages() {
    deleteImages(null);
  }

  public void delete(String imageUrl) {
    String query = "image_url = ?";
    deleteImages(query, imageUrl);
  }

  public void deleteByParent(String parentType, String parentId) {
    String query = "parent_type = ? AND " +
                    "parent_id = ?";

    deleteImages(query, parentType, parentId);
  }
}
