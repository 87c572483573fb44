/*
 * Decides from the ServiceCallTimeModel rows stored through ORMLite whether the package list has
 * never been fetched or was last fetched at least 12 hours ago. Each method takes the shared
 * DatabaseHelper from OpenHelperManager and releases it in finally, so every getHelper is paired
 * with one releaseHelper.
 */
package com.ixnelin.muse.utils;

import android.content.Context;
import android.util.Log;

import com.ixnelin.muse.database.DatabaseHelper;
import com.ixnelin.muse.models.ServiceCallTimeModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

public class ServiceCallTimeUtil
{
    /**
     * The threshold is compared against whole elapsed hours in isIntervalExceeded.
     */
    private static final double PACKAGE_LIST_DOWNLOAD_INTERVAL_HOUR = 12.0;//Num in hrs

    public static boolean isInitialPackageListDownload(Context context) {
        boolean isInitialDownload = false;
        DatabaseHelper databaseHelper = null;
        try {
            // If the helper or DAO cannot be obtained, the outer catches leave the result false,
            // unlike a failing query, which yields true.
            databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            Dao<ServiceCallTimeModel, Object> serviceCallTimeDao = databaseHelper.getDao(ServiceCallTimeModel.class);

            try {
                List<ServiceCallTimeModel> serviceCallTimeModels = serviceCallTimeDao.queryBuilder().where()
                        .eq("actionId", ServiceCallTimeModel.PACKAGE_LIST_DATA).query();
                // No row for the package-list action means no fetch has been recorded; a failing
                // query is also treated as a first download.
                if (serviceCallTimeModels.size() <= 0)
                    isInitialDownload = true;
            } catch (SQLException sqlEx) {
                isInitialDownload = true;
            } catch (Exception ex) {
                isInitialDownload = true;
            }

            // Drops the DAO's object cache and closes its last iterator before the helper is
            // released.
            if (serviceCallTimeDao != null) {
                serviceCallTimeDao.clearObjectCache();
                serviceCallTimeDao.closeLastIterator();
            }
        } catch (SQLException sqlEx) {

        }  catch (Exception ex) {

        } finally {
            if (databaseHelper != null)
                OpenHelperManager.releaseHelper();
        }
        return isInitialDownload;
    }

    public static boolean isPackageDownloadIntervalExceeded(Context context) {
        return isIntervalExceeded(context, ServiceCallTimeModel.PACKAGE_LIST_DATA);
    }

    private static boolean isIntervalExceeded(Context context, int actionId) {
        boolean isIntervalExceeded = false;
        DatabaseHelper databaseHelper = null;
        try {
            // Any exception in this lookup leaves the result false, so a database error does not
            // report the interval as exceeded.
            databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            Dao<ServiceCallTimeModel, Object> serviceCallTimeDao = databaseHelper.getDao(ServiceCallTimeModel.class);

            List<ServiceCallTimeModel> serviceCallTimeModels = serviceCallTimeDao.queryBuilder().where()
                    .eq("actionId", actionId).query();
            // Only the first matching row's time is used; no row at all counts as exceeded.
            if(serviceCallTimeModels!=null && serviceCallTimeModels.size()>0) {
                Log.i("Time",""+serviceCallTimeModels.get(0).getUpdateDateTime());
                Calendar notedDateTime = DateUtil.convertStringToCalendar(serviceCallTimeModels.get(0).getUpdateDateTime());
                Calendar currentDateTime = Calendar.getInstance();
                // A recorded time that is not before now, such as one in the future, leaves the
                // result false.
                if (notedDateTime.before(currentDateTime)) {
                    long diff = currentDateTime.getTimeInMillis() - notedDateTime.getTimeInMillis();
                    // Long division truncates before the value becomes a double: 11 h 59 min gives
                    // 11, below 12, so the interval is not yet exceeded; 12 h 0 min gives 12 and
                    // counts.
                    double diffHrs = diff / 1000 / 60 / 60;
                    if (diffHrs >= PACKAGE_LIST_DOWNLOAD_INTERVAL_HOUR) {
                        isIntervalExceeded = true;
                    }
                }
            } else {
                isIntervalExceeded = true;
            }

            if (serviceCallTimeDao != null) {
                serviceCallTimeDao.clearObjectCache();
                serviceCallTimeDao.closeLastIterator();
            }
        } catch (SQLException sqlEx) {

        }  catch (Exception ex) {

        } finally {
            if (databaseHelper != null)
                OpenHelperManager.releaseHelper();
        }
        return isIntervalExceeded;
    }
}
