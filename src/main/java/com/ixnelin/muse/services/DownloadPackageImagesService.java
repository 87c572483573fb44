/*
 * Downloads page images for stored packages whose images are not all downloaded, one image at a
 * time. onStartCommand starts the chain on a background thread. downloadPackage picks a package,
 * downloadPage picks one of its pages, and downloadImage starts a NetworkThread whose callbacks
 * store the bytes and call back into downloadPage or downloadPackage, so the chain keeps going
 * across threads until no page, network or try remains. The static numberOfTry, isChainRunning and
 * fetchPackageImagesNetworkThread are shared by every instance and callback, and
 * updateChainRunning derives the flag from whether a network thread is still referenced.
 */
package com.ixnelin.muse.services;

import android.accounts.NetworkErrorException;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;

import com.ixnelin.muse.database.DatabaseHelper;
import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.PageModel;
import com.ixnelin.muse.models.SessionModel;
import com.ixnelin.muse.utils.ApplnSessionHelper;
import com.ixnelin.muse.utils.CacheCleaner;
import com.ixnelin.muse.utils.Constants;
import com.ixnelin.muse.utils.ImageUtil;
import com.ixnelin.muse.utils.LockScreenPackageHelper;
import com.ixnelin.muse.utils.NetworkUtil;
import com.ixnelin.muse.webservices.GetImageWebserviceTask;
import com.ixnelin.muse.webservices.libraries.NetworkThread;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;

public class DownloadPackageImagesService extends Service {
    /**
     * Holds the one pending image request. downloadImage replaces it, stopThreadIfRunning aborts
     * and clears it, and updateChainRunning treats a non-null value as a chain still in progress.
     */
    public static NetworkThread<byte[]> fetchPackageImagesNetworkThread;
    /**
     * A new helper is created for each run inside the worker thread; it supplies the package and
     * page that downloadPackage and downloadPage work on.
     */
    private LockScreenPackageHelper packageHelper = null;
    /**
     * Static, so it is shared by all instances and callbacks. It is set to 1 when a run starts,
     * advances after each empty response and returns to FIRST_TRY after a stored image.
     */
    private static int numberOfTry=-1;
    /**
     * True while a download chain is active, so a further start command does not begin a second one.
     */
    private static volatile boolean isChainRunning = false;

    /**
     * Values of the try counter; THIRD_TRY is the last attempt that each retry path allows.
     */
    private static final int FIRST_TRY=1;
    private static final int SECOND_TRY=2;
    private static final int THIRD_TRY=3;

    public DownloadPackageImagesService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.w("Muse", "DownloadArtworkImagesService refreshed");

        // Only Wi-Fi or mobile-data access counts here; without either, the start command does
        // nothing.
        boolean isInternetAccessible=NetworkUtil.hasWifiInternetAccess(getApplicationContext()) || NetworkUtil.has3gInternetAccess(getApplicationContext());

        if(isInternetAccessible && !isChainRunning) {
            // The flag is set before the thread starts, so a later start command that sees it true
            // skips starting a second chain.
            isChainRunning = true;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        packageHelper = new LockScreenPackageHelper(0, true, null);
                        numberOfTry = FIRST_TRY;
                        downloadPackage(numberOfTry);
                    } finally {
                        // The synchronous part of the chain has returned at this point. The flag
                        // stays true only if a network request was left pending, whose callbacks
                        // then carry the chain on and update the flag themselves.
                        updateChainRunning();
                    }
                }
            };
            thread.start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Aborting the request and clearing the flag lets the next start command begin a fresh
        // chain.
        stopThreadIfRunning();
        isChainRunning = false;

        super.onDestroy();
    }

    /**
     * Counts packages whose all_page_images_downloaded column is false. Without general internet
     * access it answers false without touching the database, and any exception leaves the count at
     * 0, so a failed query also answers false.
     */
    public static boolean isPackageDownloadRequired(Context context) {
        if(!NetworkUtil.hasInternetAccess(context)) {
            return false;
        }

        long noOfPackagesToDownload=0;
        DatabaseHelper databaseHelper = null;
        try {
            // check whether packages are available to download
            databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            Dao<PackageModel, Object> packageModelDao = databaseHelper.getDao(PackageModel.class);
            QueryBuilder<PackageModel, Object> packageModelQB = packageModelDao.queryBuilder();
            Where<PackageModel, Object> packageModelWhere = packageModelQB.where();
            packageModelWhere.eq("all_page_images_downloaded", false);
            noOfPackagesToDownload = packageModelQB.query().size();
            if(packageModelDao != null) {
                packageModelDao.clearObjectCache();
                packageModelDao.closeLastIterator();
            }
        } catch (SQLException se) {
        } catch (Exception e) {
        } finally {
            // The helper is released only if it was obtained, which keeps each getHelper paired
            // with one releaseHelper.
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return noOfPackagesToDownload > 0;
    }

    /**
     * Returns true when both the internal and the external check pass; otherwise the internal
     * check alone decides. Low external space on its own therefore never makes the result false.
     */
    public static boolean isEnoughMemoryAvailable(Context context) {
        boolean isEnoughMemoryAvailable = false;

        isEnoughMemoryAvailable = isEnoughInternalMemoryAvailable(context) && isEnoughExternalMemoryAvailable();
        if(isEnoughMemoryAvailable) {
            return isEnoughMemoryAvailable;
        }

        return isEnoughInternalMemoryAvailable(context);
    }

    private static boolean isEnoughInternalMemoryAvailable(Context context) {
        boolean isEnough = true;

        try {
            File internalPath = new File(context.getFilesDir().getAbsoluteFile().toString());
            // Free bytes become whole megabytes by integer division, e.g. 734,003,200 / 1,048,576
            // = 700. An exception leaves isEnough true.
            long freeSizeInMegaBytes = internalPath.getFreeSpace() / (1024 * 1024);
            if(freeSizeInMegaBytes < Constants.FREE_MEMORY_LIMIT) {
                isEnough = false;
            }
        }
        catch(Exception e) {}

        return isEnough;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static boolean isEnoughExternalMemoryAvailable() {
        boolean isEnough = true;

        try {
            File externalPath = Environment.getExternalStorageDirectory();
            StatFs fs = new StatFs(externalPath.getPath());

            long freeSize = 0;
            // Below API 18 only int block counts exist, so each is widened to long before
            // multiplying. For example, 2,000,000 blocks of 4,096 bytes is 8,192,000,000 bytes,
            // which is beyond int range and comes to 7,812 MB.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                freeSize = (long) fs.getAvailableBlocks() * (long) fs.getBlockSize();
            } else {
                freeSize = fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
            }
            long freeSizeInMegaBytes = freeSize / (1024 * 1024);
            if(freeSizeInMegaBytes < Constants.FREE_MEMORY_LIMIT) {
                isEnough = false;
            }
        }
        catch(Exception e) {}

        return isEnough;
    }

    private boolean downloadPackagePageImages() {
        // Both checks run before every package selection, so the chain stops once no package is
        // pending or storage falls below the limit.
        return isPackageDownloadRequired(getApplicationContext()) && isEnoughMemoryAvailable(getApplicationContext());
    }

    /**
     * On SQLException or any other exception (after clearing the cache), this calls itself again
     * with the next numberOfTry until THIRD_TRY is reached. An OutOfMemoryError only logs and ends
     * the chain.
     */
    private void downloadPackage(int numberOfTry) {
        try {
            if (downloadPackagePageImages()) {
                // A null package ends the chain with only a log entry.
                PackageModel packageModel = packageHelper.getPackage(getApplicationContext(), null, true);
                if (packageModel != null) {
                    packageHelper.setStartIndex(0);
                    downloadPage(packageModel, numberOfTry);
                } else {
                    Log.e("Muse:DownloadArtworksService", "ArtworkModel is null");
                }
            }
        }
        catch (OutOfMemoryError ome) {
            Log.e("OutOfMemoryError", ""+ome.getMessage());
        }
        catch (SQLException se) {
            Log.e("SQLException", ""+se.getMessage());
            // Trace: a chain step called with 1 that fails retries with 2, then with 3. A failure
            // at 3 stops, so each step gets at most three attempts.
            if (numberOfTry < THIRD_TRY) {
                downloadPackage(numberOfTry + 1);
            }
        }
        catch(Exception e) {
            Log.e("Exception in DownloadArtworkImagesService", ""+e.getMessage());
            // Unlike an SQLException, any other exception also clears the cache before the retry.
            CacheCleaner cacheCleaner = new CacheCleaner();
            cacheCleaner.clearCache();
            if (numberOfTry < THIRD_TRY) {
                downloadPackage(numberOfTry + 1);
            }
        }
    }

    /**
     * Runs synchronously on whichever thread calls it, either the worker thread or a network
     * callback. If neither Wi-Fi nor mobile data is available, it does nothing and the chain ends.
     */
    private void downloadPage(final PackageModel packageModel, final int numberOfTry) throws OutOfMemoryError {
        if(NetworkUtil.hasWifiInternetAccess(getApplicationContext()) || NetworkUtil.has3gInternetAccess(getApplicationContext())) {
            final PageModel pageModel = packageHelper.getPage(packageModel);
            if (pageModel != null) {
                // If this broader access check fails, no request is started and the chain ends
                // here.
                if (NetworkUtil.hasInternetAccess(getApplicationContext())) {
                    if(pageModel.getName() != null && pageModel.getName().trim().length() > 0) {
                        downloadImage(packageModel, pageModel, numberOfTry);
                    } else { // delete invalid package and its pages
                        // A blank page name removes the whole package. Every page is deleted
                        // first, each with its own helper acquire and release, and a failed
                        // deletion is only logged before the loop moves on.
                        for(int i=0; i<packageModel.getPages().size(); i++) {
                            DatabaseHelper databaseHelper = null;
                            try {
                                PageModel deletePageModel = packageModel.getPages().get(i);
                                deletePageModel.setImageBitmapFile(null);

                                databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
                                Dao<PageModel, Object> pageDao = databaseHelper.getDao(PageModel.class);
                                pageDao.delete(deletePageModel);
                                if (pageDao != null) {
                                    pageDao.clearObjectCache();
                                    pageDao.closeLastIterator();
                                }
                            } catch (SQLException se) {
                                Log.e("SQLException", "" + se.getMessage());
                            } finally {
                                if (databaseHelper != null) {
                                    OpenHelperManager.releaseHelper();
                                }
                            }
                        }

                        // The helper is obtained outside the try, so the finally block releases it
                        // unconditionally.
                        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
                        try {
                            Dao<PackageModel, Object> packageDao = databaseHelper.getDao(PackageModel.class);
                            packageDao.delete(packageModel);
                            if (packageDao != null) {
                                packageDao.clearObjectCache();
                                packageDao.closeLastIterator();
                            }
                        } catch (SQLException se) {
                            Log.e("SQLException", "" + se.getMessage());
                        } finally {
                            OpenHelperManager.releaseHelper();
                        }

                        // The same try number is passed on, so removing an invalid package does
                        // not use up a try.
                        downloadPackage(numberOfTry);
                    }
                }
            } else {
                // When the package yields no page, selection returns to the package level with the
                // same try number.
                downloadPackage(numberOfTry);
            }
        }
    }

    /**
     * Aborts only an unfinished request, but it always clears the reference. The cleared reference
     * is what lets updateChainRunning report the chain as stopped.
     */
    private void stopThreadIfRunning() {
        if(fetchPackageImagesNetworkThread != null) {
            if (!fetchPackageImagesNetworkThread.isComplete()) {
                fetchPackageImagesNetworkThread.abort();
            }
        }
        fetchPackageImagesNetworkThread = null;
    }

    private static void updateChainRunning() {
        // Called in the finally block of the worker thread and of each callback, so after every
        // step the flag reflects whether a request is still pending.
        isChainRunning = fetchPackageImagesNetworkThread != null;
    }

    private void downloadImage(final PackageModel packageModel, final PageModel pageModel, final int numberOfTry) throws OutOfMemoryError {
        try {
            // Any earlier request is aborted before a new one is created, so at most one is held
            // at a time.
            stopThreadIfRunning();

            if(NetworkUtil.hasWifiInternetAccess(getApplicationContext()) || NetworkUtil.has3gInternetAccess(getApplicationContext())) {
                fetchPackageImagesNetworkThread = createNetworkThread(packageModel, pageModel, numberOfTry);
                fetchPackageImagesNetworkThread.setOnCompleteListener(new NetworkThread.OnCompleteListener<byte[]>() {
                    @Override
                    public void onComplete(byte[] response) {
                        CacheCleaner cacheCleaner = new CacheCleaner();
                        cacheCleaner.clearCache();

                        try {
                            if (response != null) {
                                Log.i("Downloaded", pageModel.getId() + ": " + pageModel.getName());
                                // Both the raw bytes and the decoded bitmap are set on the page
                                // before its row is updated.
                                pageModel.setImageByteFile(response);
                                pageModel.setImageBitmapFile(ImageUtil.convertByteToBitmap(response));

                                DatabaseHelper databaseHelper = OpenHelperManager.getHelper(DownloadPackageImagesService.this, DatabaseHelper.class);
                                try {
                                    Dao<PageModel, Object> pageModelDao = databaseHelper.getDao(PageModel.class);
                                    pageModelDao.update(pageModel);
                                    try {
                                        // The package counter advances once per stored image. For
                                        // example, with 5 pages, storing the fifth raises the
                                        // count from 4 to 5, and 5 >= 5 marks the package done, so
                                        // isPackageDownloadRequired no longer counts it.
                                        packageModel.setCountOfPageImagesDownloaded(packageModel.getCountOfPageImagesDownloaded()+1);
                                        if (packageModel.getCountOfPageImagesDownloaded() >= packageModel.getPages().size()) {
                                            packageModel.setAllPageImagesDownloaded(true);
                                        }

                                        // A failure while saving the package is logged separately,
                                        // and the page update already made is kept.
                                        Dao<PackageModel, Object> packageModelDao = databaseHelper.getDao(PackageModel.class);
                                        packageModelDao.update(packageModel);
                                    } catch (SQLException se) {
                                        Log.w("SQLException - Artwork", "" + se.getMessage());
                                    }
                                } catch (SQLException se) {
                                    Log.w("SQLException - Page", "" + se.getMessage());
                                } finally {
                                    OpenHelperManager.releaseHelper();
                                }
                            } else {
                                Log.w("DownloadLockscreenImages - onComplete", "response is null");
                            }
                        } catch (OutOfMemoryError ome) {
                            Log.w("OutOfMemoryError in downloadImage", "" + ome.getMessage());
                        } catch (Exception e) {
                            Log.w("Exception in downloadImage", "" + e.getMessage());
                        }
                        // The reference is cleared before continuing, so the next downloadImage
                        // starts from a clean state. If nothing new starts, updateChainRunning
                        // then reports false.
                        DownloadPackageImagesService.this.stopThreadIfRunning();

                        // triesLeft is read before the counter advances. Trace: successive null
                        // responses starting at 1 call downloadPackage(2), then
                        // downloadPackage(3); the third null sees 3, resets the counter to 1 and
                        // ends the chain.
                        boolean triesLeft = DownloadPackageImagesService.this.numberOfTry != THIRD_TRY;
                        // Advances the static counter: 1 becomes 2, 2 becomes 3, and any other value becomes 1.
                        switch(DownloadPackageImagesService.this.numberOfTry) {
                            case FIRST_TRY:
                                DownloadPackageImagesService.this.numberOfTry = SECOND_TRY;
                                break;
                            case SECOND_TRY:
                                DownloadPackageImagesService.this.numberOfTry = THIRD_TRY;
                                break;
                            default:
                                DownloadPackageImagesService.this.numberOfTry = FIRST_TRY;
                        }

                        // A null response restarts from package selection until THIRD_TRY has been
                        // used. A stored image goes on to the next page of the same package with FIRST_TRY.
                        try {
                            if(response == null) {
                                if(triesLeft) {
                                    downloadPackage(DownloadPackageImagesService.this.numberOfTry);
                                }
                            } else {
                                DownloadPackageImagesService.this.numberOfTry = FIRST_TRY;
                                downloadPage(packageModel, FIRST_TRY);
                            }
                        } finally {
                            updateChainRunning();
                        }
                    }
                });
                fetchPackageImagesNetworkThread.setOnSessionExpiredListener(new NetworkThread.OnSessionExpiredListener() {
                    @Override
                    public void onSessionExpired() {
                        // Session expiry ends the chain with no retry.
                        Log.e("Session", "expired");
                        DownloadPackageImagesService.this.stopThreadIfRunning();
                        updateChainRunning();
                    }
                });
                fetchPackageImagesNetworkThread.setOnGenericExceptionListener(new NetworkThread.OnExceptionListener() {
                    @Override
                    public void onException(Exception e) {
                        Log.w("DownloadLockscreenImages - Exception", "" + e.getMessage());
                        try {
                            stopThreadIfRunning();
                            // The page lookup is repeated with the next try number until THIRD_TRY.
                            if (numberOfTry < THIRD_TRY) {
                                // numberOfTry here is downloadImage's final parameter, not the
                                // static counter. A request started with 3 therefore gets no
                                // further page lookup.
                                downloadPage(packageModel, numberOfTry + 1);
                            }
                        } catch (Exception e1) {
                            System.out.print(e1.getMessage());
                        } finally {
                            updateChainRunning();
                        }
                    }
                });
                fetchPackageImagesNetworkThread.setOnNetworkUnavailableListener(new NetworkThread.OnNetworkUnavailableListener() {
                    @Override
                    public void onNetworkException(NetworkErrorException nee) {
                        Log.w("DownloadLockscreenImages - NetworkErrorException", "" + nee.getMessage());
                        try {
                            // downloadPage repeats its own connectivity check, so if the network
                            // is still gone the chain ends there instead of looping.
                            stopThreadIfRunning();
                            // Stop, then look up the page again.
                            downloadPage(packageModel, numberOfTry);
                        } finally {
                            updateChainRunning();
                        }
                    }
                });
                fetchPackageImagesNetworkThread.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception during setup clears the request reference, so the chain counts as
            // stopped.
            stopThreadIfRunning();
        }
    }

    /**
     * Reuses the session held by ApplnSessionHolder, or loads one through ApplnSessionHelper when
     * none is held. Its token and the try count go into the GetImageWebserviceTask together with
     * the page name and CDN URL.
     */
    private NetworkThread<byte[]> createNetworkThread(final PackageModel packageModel, final PageModel pageModel, int numberOfTry) throws OutOfMemoryError, Exception {
        SessionModel sessionModel = ApplnSessionHolder.getInstance().getSession();
        if(sessionModel == null) {
            ApplnSessionHelper applnSessionHelper = new ApplnSessionHelper();
            sessionModel = applnSessionHelper.getSession(DownloadPackageImagesService.this);
        }

        return new GetImageWebserviceTask(DownloadPackageImagesService.this, packageModel, pageModel.getName(), pageModel.getCdnUrl(), sessionModel.getToken(), numberOfTry);
    }
}
