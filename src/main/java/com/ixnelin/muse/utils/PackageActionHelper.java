package com.ixnelin.muse.utils;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.util.Log;

import com.ixnelin.muse.database.DatabaseHelper;
import com.ixnelin.muse.models.PackageActionModel;
import com.ixnelin.muse.services.PackageActionUpdateService;
import com.ixnelin.muse.webservices.UpdatePackageActionWebserviceTask;
import com.ixnelin.muse.webservices.libraries.NetworkThread;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * Sends queued package actions to the server and keeps the local PackageActionModel queue in step
 * with each result.
 */
public class PackageActionHelper {
    private PackageActionUpdateService mService = null;
    private Context mContext = null;
    private boolean isUpdateService = false;

    /**
     * Built without a service, resetStatus only clears the updating flags and starts no further
     * action type.
     */
    public PackageActionHelper(Context context, boolean isUpdateService) {
        mContext = context;
        this.isUpdateService = isUpdateService;
    }

    /**
     * Built with a service, resetStatus also starts the update for the next action type.
     */
    public PackageActionHelper(PackageActionUpdateService service, boolean isUpdateService) {
        mService = service;
        mContext = service;
        this.isUpdateService = isUpdateService;
    }

    /**
     * A null result means success, and the batch is removed from the queue. A non-null result, an
     * exception or a missing network puts the batch back. In update-service mode the matching
     * updating flag is cleared first on each of these paths.
     */
    public void updatePackageAction(String urlSuffix, final List<PackageActionModel> packageIds, final String actionType) {
        NetworkThread<String> updatePackageNetworkThread = createPackageActionNetworkThread(urlSuffix, packageIds);
        updatePackageNetworkThread.setOnCompleteListener(new NetworkThread.OnCompleteListener<String>() {
            @Override
            public void onComplete(String result) {
                // The flag is cleared, and the next action type started, before this batch's rows
                // are removed or re-added.
                if(isUpdateService)
                    resetStatus(actionType);
                if (result == null) {
                    //Remove from Pending Queue on success response
                    removeFromPackageActionQueue(packageIds, actionType);
                } else {
                    Log.e("ArtworkAction:" + actionType + ":onComplete", "" + result);
                    addAgainToPackageActionQueue(packageIds, actionType);
                }
            }
        });
        // This path only logs. Neither the updating flag nor the queue is touched.
        updatePackageNetworkThread.setOnSessionExpiredListener(new NetworkThread.OnSessionExpiredListener() {
            @Override
            public void onSessionExpired() {
                // this method will be fired when the user needs to be logged back in
                Log.e("Session", "expired");
            }
        });
        updatePackageNetworkThread.setOnGenericExceptionListener(new NetworkThread.OnExceptionListener() {
            @Override
            public void onException(Exception exception) {
                if(isUpdateService)
                    resetStatus(actionType);
                Log.e("ArtworkAction:" + actionType + ":Exception", "" + exception.getMessage());
                addAgainToPackageActionQueue(packageIds, actionType);
            }
        });
        updatePackageNetworkThread.setOnNetworkUnavailableListener(new NetworkThread.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException exception) {
                if(isUpdateService)
                    resetStatus(actionType);
                Log.e("ArtworkAction:" + actionType + ":NetworkErrorException", "" + exception.getMessage());
                addAgainToPackageActionQueue(packageIds, actionType);
            }
        });
        updatePackageNetworkThread.execute();
    }

    private NetworkThread<String> createPackageActionNetworkThread(String urlSuffix, List<PackageActionModel> packageIds) {
        return new UpdatePackageActionWebserviceTask(mContext, urlSuffix, packageIds);
    }

    /**
     * Adds one row per package id. An id that already has a row with the same action type is
     * skipped, so repeated calls do not duplicate it. An SQL failure for one id is logged, and the
     * loop moves on to the next id.
     */
    public void addToPackageActionQueue(List<Long> packageIds, String actionType) {
        for (int i = 0; i < packageIds.size(); i++) {
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
            try {
                Dao<PackageActionModel, String> packageActionDao = databaseHelper.getDao(PackageActionModel.class);

                PackageActionModel packageActionModel = new PackageActionModel();
                packageActionModel.setPackageId(packageIds.get(i));
                packageActionModel.setActionType(actionType);

                // Every row for the package is fetched, and the action type is then compared in
                // Java.
                List<PackageActionModel> modelList = packageActionDao.queryBuilder().where().eq("package_id", packageIds.get(i)).query();
                boolean isUpdateRequired = true;
                for (int j = 0; j < modelList.size(); j++) {
                    String actType = modelList.get(j).getActionType();
                    if (actType.equals(actionType)) {
                        isUpdateRequired = false;
                        break;
                    }
                }

                if (isUpdateRequired)
                    packageActionDao.create(packageActionModel);

                // The DAO cache is cleared and its last iterator closed after each id.
                if (packageActionDao != null) {
                    packageActionDao.clearObjectCache();
                    packageActionDao.closeLastIterator();
                }
                Log.w("addToPackageActionQueue", packageIds.get(i)+" : "+actionType);
            } catch (SQLException sqlEx) {
                Log.e("ArtworkAction:Add:SQLException:P_ID:" + packageIds.get(i), "" + sqlEx.getMessage());
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Re-inserts each entry with its original queue id. createIfNotExists skips an entry whose id
     * is still present, so rows that were never removed are not doubled.
     */
    public void addAgainToPackageActionQueue(List<PackageActionModel> packageIds, String actionType) {
        for (int i = 0; i < packageIds.size(); i++) {
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
            try {
                Dao<PackageActionModel, String> packageActionDao = databaseHelper.getDao(PackageActionModel.class);

                PackageActionModel packageActionModel = new PackageActionModel();
                packageActionModel.setQueueId(packageIds.get(i).getQueueId());
                packageActionModel.setPackageId(packageIds.get(i).getPackageId());
                packageActionModel.setActionType(actionType);

                packageActionDao.createIfNotExists(packageActionModel);

                if (packageActionDao != null) {
                    packageActionDao.clearObjectCache();
                    packageActionDao.closeLastIterator();
                }
                Log.w("addToPackageActionQueue", packageIds.get(i)+" : "+actionType);
            } catch (SQLException sqlEx) {
                Log.e("ArtworkAction:Add:SQLException:P_ID:"+ packageIds.get(i), "" + sqlEx.getMessage());
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * A model holding each entry's queue id and package id is passed to the DAO delete. A
     * rowsRemoved of 0 means nothing matched.
     */
    private void removeFromPackageActionQueue(List<PackageActionModel> packageIds, String actionType) {
        for (int i = 0; i < packageIds.size(); i++) {
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
            try {
                Dao<PackageActionModel, String> packageActionDao = databaseHelper.getDao(PackageActionModel.class);

                PackageActionModel packageActionModel = new PackageActionModel();
                packageActionModel.setQueueId(packageIds.get(i).getQueueId());
                packageActionModel.setPackageId(packageIds.get(i).getPackageId());
                packageActionModel.setActionType(actionType);

                int rowsRemoved = packageActionDao.delete(packageActionModel);
                Log.e("removeFromPackageActionQueue", rowsRemoved + " removed");
                if (packageActionDao != null) {
                    packageActionDao.clearObjectCache();
                    packageActionDao.closeLastIterator();
                }
            } catch (SQLException sqlEx) {
                Log.e("ArtworkAction:Remove:SQLException:P_ID:"+ packageIds.get(i), "" + sqlEx.getMessage());
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Action types run as a chain: viewed, skipped, engaged, flipped, exit, then shared. Clearing
     * one type's flag starts the next type when a service is attached. "shared" ends by checking
     * whether the service can stop. Unknown types do nothing.
     */
    private void resetStatus(String actionType) {
        if(actionType.equals("viewed")) {
            PackageActionUpdateService.isViewedUpdating = false;
            if(mService!=null)
                mService.updateSkippedPackagesIfAny();
        }
        else if(actionType.equals("skipped")) {
            PackageActionUpdateService.isSkippedUpdating = false;
            if(mService!=null)
                mService.updateEngagedPackagesIfAny();
        }
        else if(actionType.equals("engaged")) {
            PackageActionUpdateService.isEngagedUpdating = false;
            if(mService!=null)
                mService.updateFlippedPackagesIfAny();
        }
        else if(actionType.equals("flipped")) {
            PackageActionUpdateService.isFlippedUpdating = false;
            if(mService!=null)
                mService.updateExitPackagesIfAny();
        }
        else if(actionType.equals("exit")) {
            PackageActionUpdateService.isExitedUpdating = false;
            if(mService!=null)
                mService.updateSharedPackagesIfAny();
        }
        else if(actionType.equals("shared")) {
            PackageActionUpdateService.isSharedUpdating = false;
            if(mService!=null)
                mService.checkAndStopService();
        }
    }
}
