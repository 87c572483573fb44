/*
 * Refreshes the recommended package list from the server in the background, then decides whether
 * to hand off to the package image download service. onStartCommand spawns a worker thread that
 * runs fetchPackageList, which aborts any earlier request, checks for Wi-Fi or mobile internet,
 * and attaches listeners to a network task before executing it. Every listener outcome ends with
 * stopSelf, and a successful fetch also records the fetch time in the service-call-time table on a
 * separate thread. The request is held in a static field so that a later start, or onDestroy, can
 * abort it.
 */
package com.ixnelin.muse.services;

import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ixnelin.muse.database.DatabaseHelper;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.ServiceCallTimeModel;
import com.ixnelin.muse.utils.BackgroundServerConnectionManager;
import com.ixnelin.muse.utils.DateUtil;
import com.ixnelin.muse.utils.NetworkUtil;
import com.ixnelin.muse.utils.ServiceCallTimeUtil;
import com.ixnelin.muse.webservices.FetchRecommendedPackageListWebserviceTask;
import com.ixnelin.muse.webservices.libraries.NetworkThread;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

public class PackageListDownloadService extends Service {
    /**
     * Static so it outlives a single service instance; stopThreadIfRunning and fetchPackageList
     * read and clear it, and null means no request is pending.
     */
    public static NetworkThread<String> fetchPackageListNetworkThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w("Muse", "PackageListDownloadService refreshed");
        // The fetch runs on its own thread rather than the one that delivers onStartCommand, and
        // any exception thrown by fetchPackageList is caught and dropped inside that thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    fetchPackageList();
                } catch (Exception e) {

                }
            }
        };
        thread.start();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopThreadIfRunning();
        super.onDestroy();
    }

    /**
     * Aborts the shared request only when it exists and has not completed, then clears the field
     * in every case, so a call with nothing pending just leaves it null.
     */
    private void stopThreadIfRunning() {
        if (fetchPackageListNetworkThread != null && !fetchPackageListNetworkThread.isComplete()) {
            fetchPackageListNetworkThread.abort();
        }
        fetchPackageListNetworkThread = null;
    }

    /**
     * Decides whether a package list refresh should run now by counting PackageModel rows whose
     * is_static column is false. A database error leaves the count at 0, which then yields true.
     * The helper is released only if it was obtained, which keeps ORMLite's reference count
     * balanced. Example: 3 non-static rows give true, while 4 give false unless
     * ServiceCallTimeUtil reports that the initial download is still due.
     */
    public static boolean isPackageListDownloadRequired (Context context) {
        long noOfPackages = 0;
        DatabaseHelper dbHelper = null;
        try {
            dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            Dao<PackageModel, Object> dbDao = dbHelper.getDao(PackageModel.class);
            noOfPackages = dbDao.queryBuilder().where().eq("is_static", false).query().size();
            if(dbDao != null){
                dbDao.clearObjectCache();
                dbDao.closeLastIterator();
            }
        } catch (SQLException e) {

        } catch (Exception e) {

        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        if (ServiceCallTimeUtil.isInitialPackageListDownload(context)) {
            return true;
        } else if (noOfPackages <= 3 ) {
            return true;  // if packages not more than 3 so fetch package list immediately
        }

        return false;
    }

    private void fetchPackageList() throws Exception {
        // Clears any earlier request first, so only one fetch is pending in the static field.
        stopThreadIfRunning();

        // Without Wi-Fi or mobile data, no request is made and the service stops at once.
        if (NetworkUtil.hasWifiInternetAccess(getApplicationContext())
                || NetworkUtil.has3gInternetAccess(getApplicationContext())) {

            fetchPackageListNetworkThread = createNetworkThread();
            // All listeners are attached before execute, so each outcome of the task has a
            // handler.
            fetchPackageListNetworkThread.setOnCompleteListener(new NetworkThread.OnCompleteListener<String>() {
                @Override
                public void onComplete(String exceptionMessage) {
                    // A null message means success; any non-null text is treated as a failure and
                    // is only logged.
                    if (exceptionMessage == null) {
                        BackgroundServerConnectionManager.startUploadIfRequired(getApplicationContext());

                        // If the image download service still has a request in flight, it is left
                        // alone, and this service only records the time and stops.
                        if(DownloadPackageImagesService.fetchPackageImagesNetworkThread != null && !DownloadPackageImagesService.fetchPackageImagesNetworkThread.isComplete()) {
                            noteDownloadedDateTime();
                            stopSelf();
                        } else {
                            // Otherwise, the image service is restarted, stopped first and then
                            // started fresh, but only when it reports that downloads are needed
                            // and enough memory is free; the fetch time is recorded either way.
                            if(DownloadPackageImagesService.isPackageDownloadRequired(getApplicationContext()) && DownloadPackageImagesService.isEnoughMemoryAvailable(getApplicationContext())) {
                                stopService( new Intent(PackageListDownloadService.this, DownloadPackageImagesService.class) );
                                Intent refreshPackagesIntent = new Intent(PackageListDownloadService.this, DownloadPackageImagesService.class);
                                refreshPackagesIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startService(refreshPackagesIntent);
                            }
                            noteDownloadedDateTime();
                            stopThreadIfRunning();
                            stopSelf();
                        }
                    } else {
                        Log.e("ArtworkListDownloadService - onComplete", "" + exceptionMessage);
                        stopThreadIfRunning();
                        stopSelf();
                    }
                }
            });

            // Session expiry, generic exceptions and network loss all end the same way: the
            // request is cleared and the service stops without recording a fetch time.
            fetchPackageListNetworkThread.setOnSessionExpiredListener(new NetworkThread.OnSessionExpiredListener() {
                @Override
                public void onSessionExpired() {
                    Log.e("Session", "expired");
                    stopThreadIfRunning();
                    stopSelf();
                }
            });
            fetchPackageListNetworkThread.setOnGenericExceptionListener(new NetworkThread.OnExceptionListener() {
                @Override
                public void onException(Exception e) {
                    Log.e("ArtworkListDownloadService - Exception", "" + e.getMessage());
                    stopThreadIfRunning();
                    stopSelf();
                }
            });
            fetchPackageListNetworkThread.setOnNetworkUnavailableListener(new NetworkThread.OnNetworkUnavailableListener() {
                @Override
                public void onNetworkException(NetworkErrorException e) {
                    Log.e("ArtworkListDownloadService - NetworkErrorException", "" + e.getMessage());
                    stopThreadIfRunning();
                    stopSelf();
                }
            });

            fetchPackageListNetworkThread.execute();
        } else {
            stopSelf();
        }
    }

    private NetworkThread<String> createNetworkThread() {
        return new FetchRecommendedPackageListWebserviceTask(this);
    }

    /**
     * Records when the package list was last fetched, on a new thread so the database work does
     * not block the callback. The table is kept to one row: the first row from queryForAll is
     * reused and every later row is deleted, and each failed delete is printed without stopping
     * the rest. With no rows, a new model is created. Example: three rows leave row one updated
     * with PACKAGE_LIST_DATA and the current time, and rows two and three removed.
     */
    private void noteDownloadedDateTime() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper dbHelper = null;
                try {
                    dbHelper = OpenHelperManager.getHelper(PackageListDownloadService.this, DatabaseHelper.class);
                    Dao<ServiceCallTimeModel, String> dbDao = dbHelper.getDao(ServiceCallTimeModel.class);

                    ServiceCallTimeModel serviceCallTimeModel = new ServiceCallTimeModel();
                    List<ServiceCallTimeModel> serviceCallTimeList = dbDao.queryForAll();

                    if (serviceCallTimeList != null && serviceCallTimeList.size() > 0) {
                        serviceCallTimeModel = serviceCallTimeList.get(0);
                        if (serviceCallTimeList.size() > 1) {
                            for (int i = 1; i < serviceCallTimeList.size(); i++) {
                                try {
                                    dbDao.delete(serviceCallTimeList.get(i));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    serviceCallTimeModel.setActionId(ServiceCallTimeModel.PACKAGE_LIST_DATA);
                    serviceCallTimeModel.setUpdateDateTime(DateUtil.convertCalendarToFullString(Calendar.getInstance()));

                    dbDao.createOrUpdate(serviceCallTimeModel);
                    if (dbDao != null) {
                        dbDao.clearObjectCache();
                        dbDao.closeLastIterator();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }
        }).start();
    }
}
