/*
 * Downloads an image as a queued job and merges concurrent requests for the same URL. The static
 * downloadCallbacks map is shared by every job and guarded by the class lock, and holds a list of
 * waiting callbacks for each URL. The first job to run for a URL creates that URL's entry and
 * starts an asynchronous OkHttp GET, while later jobs only append their callback. When the call
 * fails or a response arrives, the entry is removed under the same lock, and each waiting callback
 * receives either the failure or the decoded bitmap with isFromCache false.
 */
package com.ixnelin.muse.jobs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixnelin.muse.managers.ImageManager;
import com.ixnelin.muse.models.MuseImage;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class PackageImageDownloadJob extends Job {
    public static final String LOG_TAG = "MS:PkgImgDwnJob";

    private OkHttpClient client;
    private String imageUrl;
    private com.ixnelin.muse.managers.ImageManager.ImageManagerCallback callback;

    /**
     * Keyed by image URL; a key exists only while a download for that URL is running, and its list
     * holds every callback to notify when that download ends.
     */
    private static HashMap<String, ArrayList<ImageManager.ImageManagerCallback>> downloadCallbacks;


    public void onAdded() {

    }



    public PackageImageDownloadJob(OkHttpClient httpClient, String url, Params params, ImageManager.ImageManagerCallback callback) {
        super(params);
        this.client = httpClient;
        this.imageUrl = url;
        this.callback = callback;

        // The shared map is created once, by the first job built with this constructor, and is
        // kept for all later jobs.
        if (downloadCallbacks == null) {
            downloadCallbacks = new HashMap<String, ArrayList<ImageManager.ImageManagerCallback>>();
        }


    }

    protected PackageImageDownloadJob(Params params) {
        super(params);
    }


    public void onRun() throws Throwable {
        // check if there is already a download in progress for this image URL from another package...
        boolean inProgress;
        // Checking and registering in one synchronized step means two jobs for the same URL cannot
        // both see it absent and both start a download.
        synchronized (PackageImageDownloadJob.class) {
            inProgress = downloadCallbacks.containsKey(imageUrl);
            if (inProgress) {
                downloadCallbacks.get(imageUrl).add(callback);
            } else {
                ArrayList<ImageManager.ImageManagerCallback> callbacks = new ArrayList<ImageManager.ImageManagerCallback>();
                callbacks.add(callback);
                downloadCallbacks.put(imageUrl, callbacks);
            }
        }
        // Only the job that created the entry sends the request; the others return at once and are
        // answered when that download completes.
        if (!inProgress) {


            Request imageRequest = new Request.Builder()
                    .url(imageUrl)
                    .get()
                    .build();

            client.newCall(imageRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    ArrayList<ImageManager.ImageManagerCallback> waiting;
                    synchronized (PackageImageDownloadJob.class) {
                        // Removing the entry before notifying lets a later job for the same URL
                        // start a fresh download, and copying the list lets the callbacks run
                        // outside the lock.
                        waiting = downloadCallbacks.remove(imageUrl);
                    }
                    if (waiting != null) {

                        for (ImageManager.ImageManagerCallback callback : waiting) {

                            callback.onFailure(request, e);
                        }
                    }
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    InputStream imageStream = response.body().byteStream();
                    Bitmap bitmap;
                    try {
                        // The body is closed in finally even if decoding throws; decodeStream
                        // returns null for data it cannot decode, and that bitmap is still passed
                        // on.
                        bitmap = BitmapFactory.decodeStream(imageStream);
                    } finally {
                        response.body().close();
                    }
                    MuseImage image = new MuseImage(imageUrl, bitmap);

                    Log.d(LOG_TAG, "DOWNLOAD JOB HAS FINISHED!!!!");


                    ArrayList<ImageManager.ImageManagerCallback> waiting;
                    synchronized (PackageImageDownloadJob.class) {
                        waiting = downloadCallbacks.remove(imageUrl);
                    }
                    if (waiting != null) {

                        for (ImageManager.ImageManagerCallback callback : waiting) {

                            callback.onFetchedBitmap(bitmap, imageUrl, false);
                        }
                    }
                }
            });
        }
    }

    protected void onCancel() {

    }


    /**
     * The job queue does not retry a job whose onRun throws; network failures arrive later through
     * onFailure, not as a throw.
     */
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }


}
