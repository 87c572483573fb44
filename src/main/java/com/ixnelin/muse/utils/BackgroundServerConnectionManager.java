/*
 * Decides, from connectivity and the download services' static state, which background service to
 * start or stop. For downloads, a package-list fetch takes priority: it starts when no fetch
 * thread is active, a list download is required and the minimum interval has passed; otherwise the
 * image download starts if it is needed and memory allows. When there is no connection, any
 * running fetch threads are aborted, their static references are cleared and both download
 * services are stopped. Uploads follow a separate path: the action update service is restarted
 * only when none of its six in-progress flags is set.
 */
package com.ixnelin.muse.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixnelin.muse.services.DownloadPackageImagesService;
import com.ixnelin.muse.services.PackageActionUpdateService;
import com.ixnelin.muse.services.PackageListDownloadService;

public class BackgroundServerConnectionManager {

    /**
     * The checks run on a new thread, so the caller returns at once and never sees their result or
     * any exception.
     */
    public static void startDownloadIfRequired(final Context context) {

        (new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    if (NetworkUtil.hasInternetAccess(context)) {

                        // A new download is considered only when no list fetch thread exists or
                        // the last one has completed, which keeps two list fetches from
                        // overlapping.
                        if (PackageListDownloadService.fetchPackageListNetworkThread == null ||
                                PackageListDownloadService.fetchPackageListNetworkThread.isComplete()) {

                            boolean isPackageListDownloadRequired = PackageListDownloadService.isPackageListDownloadRequired(context);
                            boolean isIntervalExceeded = ServiceCallTimeUtil.isPackageDownloadIntervalExceeded(context);

                            Log.i("validations", isPackageListDownloadRequired + ", Interval:" + isIntervalExceeded);
                            // Both conditions must hold; if either is false the image download is
                            // tried instead, so at most one of the two services is started per
                            // call.
                            if (isPackageListDownloadRequired && isIntervalExceeded) {

                                Intent packageListDownloadService = new Intent(context, PackageListDownloadService.class);
                                packageListDownloadService.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                context.startService(packageListDownloadService);

                            } else {

                                if (DownloadPackageImagesService.isPackageDownloadRequired(context)
                                        && DownloadPackageImagesService.isEnoughMemoryAvailable(context)) {

                                    Intent downloadPackageImagesService = new Intent(context, DownloadPackageImagesService.class);
                                    downloadPackageImagesService.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    context.startService(downloadPackageImagesService);
                                }
                            }
                        }

                    } else {

                        if (PackageListDownloadService.fetchPackageListNetworkThread != null &&
                                !PackageListDownloadService.fetchPackageListNetworkThread.isComplete()) {

                            PackageListDownloadService.fetchPackageListNetworkThread.abort();

                        }
                        // Clearing the reference lets the next online call see null and start a
                        // fresh fetch.
                        PackageListDownloadService.fetchPackageListNetworkThread = null;

                        if (DownloadPackageImagesService.fetchPackageImagesNetworkThread != null &&
                                !DownloadPackageImagesService.fetchPackageImagesNetworkThread.isComplete()) {

                            DownloadPackageImagesService.fetchPackageImagesNetworkThread.abort();

                        }
                        DownloadPackageImagesService.fetchPackageImagesNetworkThread = null;

                        context.stopService(new Intent(context, PackageListDownloadService.class));
                        context.stopService(new Intent(context, DownloadPackageImagesService.class));
                    }

                } catch (Exception ex) {
                    // Every exception from these checks ends here, is logged and goes no further.
                    Log.e("SQLException - Session", "" + ex.getMessage());
                }
            }
        })).start();
    }

    /**
     * Runs on the caller's thread, unlike startDownloadIfRequired.
     */
    public static void startUploadIfRequired(Context context) {

        if (NetworkUtil.hasInternetAccess(context)) {

            // If any upload kind is still running, the service is left alone so that work in
            // progress is not interrupted.
            if (!PackageActionUpdateService.isViewedUpdating && !PackageActionUpdateService.isEngagedUpdating
                    && !PackageActionUpdateService.isSkippedUpdating && !PackageActionUpdateService.isFlippedUpdating
                    && !PackageActionUpdateService.isSharedUpdating && !PackageActionUpdateService.isExitedUpdating) {

                // The service is stopped and then started again, so each call that passes the
                // check restarts it.
                context.stopService(new Intent(context, PackageActionUpdateService.class));

                Intent packageActionUpdateService = new Intent(context, PackageActionUpdateService.class);
                packageActionUpdateService.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startService(packageActionUpdateService);
            }
        } else {

            // Without a connection the service is stopped whatever its flags say.
            context.stopService(new Intent(context, PackageActionUpdateService.class));
        }
    }
}
