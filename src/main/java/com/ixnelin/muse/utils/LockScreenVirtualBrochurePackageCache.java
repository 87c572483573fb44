/*
 * Keeps up to MAX_CACHE_COUNT downloaded packages loaded ahead of the lock-screen brochure held by
 * brochureHelper, and restarts the package-list download service when a fetch is due.
 * loadMorePackages tops the cache up through cachePackages, which runs a LockScreenPackageHelper
 * on a new thread with this object as its listener. The result arrives at
 * onPackageLoadingComplete, which stores the package, appends its images to the brochure on the UI
 * thread and chains another cachePackages until the cache is full. onPackageLoadingFailed instead
 * rebuilds the brochure list. The lockScreenPackageHelper field is set while a load is in flight
 * and cleared by either callback.
 */
package com.ixnelin.muse.utils;

import android.content.Intent;
import android.util.Log;

import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.services.DownloadPackageImagesService;
import com.ixnelin.muse.services.PackageListDownloadService;

import java.util.ArrayList;
import java.util.List;

public class LockScreenVirtualBrochurePackageCache implements LockScreenPackageHelper.OnPackageLoadingCompleteListener {
    /**
     * With a limit of 2, an empty cache takes two chained loads to fill, and the second completion
     * takes the branch that may rebuild an empty brochure list.
     */
    public static final int MAX_CACHE_COUNT = 2;

    private VirtualBrochureHelper brochureHelper = null;
    public List<PackageModel> cachedPackages = new ArrayList<PackageModel>();
    /**
     * Ids excluded by the last cachePackages call (shown, current and cached);
     * onPackageLoadingComplete checks each new package against this snapshot.
     */
    private List<Long> currPackageIds = new ArrayList<Long>();

    private LockScreenPackageHelper.OnPackageLoadingCompleteListener mPackageLoadingCompleteCallback = null;
    /**
     * Non-null only while a background load is running, so cachePackages starts no second load
     * until a callback clears it.
     */
    private LockScreenPackageHelper lockScreenPackageHelper = null;

    public LockScreenVirtualBrochurePackageCache(VirtualBrochureHelper brochureHelper) {
        this.brochureHelper = brochureHelper;
    }

    /**
     * After the brochure is rebuilt, more packages are asked for from the server; the cache itself
     * is topped up by loadMorePackages, so a failed load is not retried at once.
     */
    public void autoLoadMorePackages() {
        restartPackageDownloadService();
    }

    public void loadMorePackages() {
        synchronized (this) {
            // Caches only in lock-screen mode and while under the limit; the download-service
            // check below runs in every case.
            if(brochureHelper.isLockScreen && cachedPackages!=null && cachedPackages.size()<MAX_CACHE_COUNT)
                cachePackages();
        }

        restartPackageDownloadService();
    }

    public void restartPackageDownloadService() {
        // Every condition must hold: network access, no package-list or image fetch thread still
        // running, a download needed and enough free memory.
        if ((NetworkUtil.hasInternetAccess(brochureHelper.mActivity)) &&
            (PackageListDownloadService.fetchPackageListNetworkThread == null || PackageListDownloadService.fetchPackageListNetworkThread.isComplete()) &&
                (DownloadPackageImagesService.fetchPackageImagesNetworkThread == null || DownloadPackageImagesService.fetchPackageImagesNetworkThread.isComplete()) &&
                DownloadPackageImagesService.isPackageDownloadRequired(brochureHelper.mActivity) &&
                DownloadPackageImagesService.isEnoughMemoryAvailable(brochureHelper.mActivity)) {
            // Stopping the service first makes the start below a fresh start rather than a
            // delivery to an already running instance.
            brochureHelper.mActivity.stopService(new Intent(brochureHelper.mActivity, PackageListDownloadService.class));

            Intent fetchPackageListIntent = new Intent(brochureHelper.mActivity, PackageListDownloadService.class);
            fetchPackageListIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            brochureHelper.mActivity.startService(fetchPackageListIntent);
        }
    }

    /**
     * Loads one more downloaded package off the main thread, skipping those shown or cached; one
     * load at a time. Its result comes to onPackageLoadingComplete or onPackageLoadingFailed.
     */
    public synchronized void cachePackages() {
        if (lockScreenPackageHelper != null)
            return;

        // Copies the list so the background thread works on its own ids, not on the brochure
        // helper's live shownPackageIds.
        final List<Long> ids = new ArrayList<Long>(brochureHelper.shownPackageIds);
        ids.add(brochureHelper.currPackageId);
        for (PackageModel cached : cachedPackages)
            ids.add(cached.getId());
        currPackageIds = ids;

        lockScreenPackageHelper = new LockScreenPackageHelper(0, false, this);
        // The local final copy lets the thread use this exact helper even after a callback resets
        // the field to null.
        final LockScreenPackageHelper helper = lockScreenPackageHelper;
        new Thread(new Runnable() {
            @Override
            public void run() {
                helper.loadPackage(brochureHelper.mActivity, ids, false);
            }
        }).start();
    }

    @Override
    public synchronized void onPackageLoadingComplete(long noOfPackages, final PackageModel packageModel) {
        // Cleared first so the chained cachePackages below can start a new load; a null
        // packageModel ends here with no further load.
        lockScreenPackageHelper = null;
        if(packageModel!=null) {
            try {
                if (packageModel.getId()==brochureHelper.currPackageId)
                    return;

                if (cachedPackages == null)
                    cachedPackages = new ArrayList<PackageModel>();
                // Only packages outside the exclusion snapshot are added, so the cache does not
                // take one already shown or cached.
                if (!currPackageIds.contains(packageModel.getPackageId()))
                    cachedPackages.add(packageModel);

                // Images are appended only to a brochure that already has images; the index passed
                // is the current list size, so they go at the end.
                if(brochureHelper.packageImagesList!=null && brochureHelper.packageImagesList.size()>0) {
                    brochureHelper.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                brochureHelper.addVirtualBrochureCachedImages(brochureHelper.packageImagesList.size(), packageModel);

                                brochureHelper.virtualBrochureViewPagerAdapter.notifyDataSetChanged();
                            }
                            catch (Exception ex) {
                                Log.e("Error Cache Artwork loading #1",""+ex.getMessage());
                            }
                        }
                    });
                }

                // Example: one cached package gives size 1 < 2, so another load starts; at size 2
                // the UI thread builds the brochure list if it is null or empty.
                if(cachedPackages.size()<MAX_CACHE_COUNT)
                    cachePackages();
                else {
                    brochureHelper.mActivity.runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           try {
                               if(brochureHelper.packageImagesList==null) {
                                   brochureHelper.setVirtualBrochureImageList(false);
                               } else if(brochureHelper.packageImagesList!=null && brochureHelper.packageImagesList.size()==0){
                                   brochureHelper.setVirtualBrochureImageList(false);
                               }
                           }
                           catch (Exception ex) {
                               Log.e("Error Cache Artwork loading #2",""+ex.getMessage());
                           }
                       }
                    });
                }
            } catch (Exception e) {
                Log.e("Exception in ArtworkCaching", "" + e.getMessage());
            }
        }
    }

    @Override
    public void onPackageLoadingFailed() {
        // Clears the in-flight marker so a later loadMorePackages can start a new load; no retry
        // starts from here.
        lockScreenPackageHelper = null;
        Log.e("ArtworkCaching", "onArtworkLoadingFailed");

        // The brochure list is rebuilt only while the user is not scrolling it.
        if(!brochureHelper.isScrolling) {
            brochureHelper.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        brochureHelper.setVirtualBrochureImageList(false);
                    }
                    catch (Exception ex) {
                        Log.e("Error Cache Artwork loading #3",""+ex.getMessage());
                    }
                }
            });
        }
    }
}
