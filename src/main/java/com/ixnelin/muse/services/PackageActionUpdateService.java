package com.ixnelin.muse.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ixnelin.muse.database.DatabaseHelper;
import com.ixnelin.muse.models.PackageActionModel;
import com.ixnelin.muse.utils.PackageActionHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends stored package actions grouped by type, in the order viewed, skipped, engaged, flipped,
 * exit, shared. An empty group passes straight to the next one. A non-empty group is handed to
 * PackageActionHelper and the chain halts there. The later steps are public so they can be called
 * from outside this class.
 */
public class PackageActionUpdateService extends Service {

    /**
     * Static flags are set when a group is handed off and cleared only in onDestroy.
     * checkAndStopService will not stop the service while any of them is true.
     */
    public static boolean isViewedUpdating;
    public static boolean isSkippedUpdating;
    public static boolean isEngagedUpdating;
    public static boolean isFlippedUpdating;
    public static boolean isSharedUpdating;
    public static boolean isExitedUpdating;

    private PackageActionHelper packageActionHelper = null;

    private final List<PackageActionModel> packagesViewed = new ArrayList<PackageActionModel>();
    private final List<PackageActionModel> packagesSkipped = new ArrayList<PackageActionModel>();
    private final List<PackageActionModel> packagesEngaged = new ArrayList<PackageActionModel>();
    private final List<PackageActionModel> packagesFlipped = new ArrayList<PackageActionModel>();
    private final List<PackageActionModel> packagesShared = new ArrayList<PackageActionModel>();
    private final List<PackageActionModel> packagesExited = new ArrayList<PackageActionModel>();

    /**
     * These per-run flags record which group was started in the current loadPackages pass.
     */
    private boolean viewStatus=false;
    private boolean skipStatus=false;
    private boolean engageStatus=false;
    private boolean flipStatus=false;
    private boolean shareStatus=false;
    private boolean exitStatus=false;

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
        Log.w("Muse", "PackageActionUpdateService refreshed");

        // Runs on a background thread because loadPackages queries the database. Any exception it
        // throws, including a null action type, ends here.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    loadPackages();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        isViewedUpdating=false;
        isSkippedUpdating=false;
        isEngagedUpdating=false;
        isFlippedUpdating=false;
        isSharedUpdating=false;
        isExitedUpdating=false;

        super.onDestroy();
    }

    private void loadPackages() {
        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        try {
            Dao<PackageActionModel, Object> packageActionModelDao = databaseHelper.getDao(PackageActionModel.class);
            List<PackageActionModel> packages = packageActionModelDao.queryForAll();

            if (packages != null) {
                packageActionHelper = new PackageActionHelper(this, true);

                // Lists and flags are reset on every start, so a repeated start does not resend
                // actions collected in an earlier run.
                packagesViewed.clear();
                packagesSkipped.clear();
                packagesEngaged.clear();
                packagesFlipped.clear();
                packagesShared.clear();
                packagesExited.clear();

                viewStatus=false;
                skipStatus=false;
                engageStatus=false;
                flipStatus=false;
                shareStatus=false;
                exitStatus=false;

                // Action types other than the six listed strings are dropped. A null action type
                // throws NullPointerException out of this loop.
                for(int i=0;i<packages.size();i++) {
                    if(packages.get(i).getActionType().equals("viewed")) {
                        packagesViewed.add(packages.get(i));
                    } else if(packages.get(i).getActionType().equals("skipped")) {
                        packagesSkipped.add(packages.get(i));
                    } else if(packages.get(i).getActionType().equals("engaged")) {
                        packagesEngaged.add(packages.get(i));
                    } else if(packages.get(i).getActionType().equals("flipped")) {
                        packagesFlipped.add(packages.get(i));
                    } else if(packages.get(i).getActionType().equals("shared")) {
                        packagesShared.add(packages.get(i));
                    } else if(packages.get(i).getActionType().equals("exit")) {
                        packagesExited.add(packages.get(i));
                    }
                }
                // Only the first step is called directly; each later step runs only when the step
                // before it had nothing to send.
                updateViewedPackagesIfAny();
            }
        } catch (SQLException se) {
            Log.e("SQLException - Session", "" + se.getMessage());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    private void updateViewedPackagesIfAny() {
        viewStatus=false;
        if(packagesViewed.size()>0) {
            viewStatus = updateViewedPackages(packagesViewed);
        } else {
            updateSkippedPackagesIfAny();
        }
    }

    public void updateSkippedPackagesIfAny() {
        skipStatus=false;
        if(packagesSkipped.size()>0) {
            skipStatus = updateSkippedPackages(packagesSkipped);
        } else {
            updateEngagedPackagesIfAny();
        }
    }

    public void updateEngagedPackagesIfAny() {
        engageStatus=false;
        if(packagesEngaged.size()>0) {
            engageStatus = updateEngagedPackages(packagesEngaged);
        } else {
            updateFlippedPackagesIfAny();
        }
    }

    public void updateFlippedPackagesIfAny() {
        flipStatus=false;
        if(packagesFlipped.size()>0){
            flipStatus = updateFlippedPackages(packagesFlipped);
        } else {
            // Exit actions are handled before shared ones, unlike the field order.
            updateExitPackagesIfAny();
        }
    }


    public void updateSharedPackagesIfAny() {
        shareStatus=false;
        if(packagesShared.size()>0) {
            shareStatus = updateSharedPackages(packagesShared);
        } else {
            // This is the last step of the chain, so it is the only point where the chain itself
            // tries to stop the service.
            checkAndStopService();
        }
    }

    public void updateExitPackagesIfAny() {
        exitStatus=false;
        if(packagesExited.size()>0) {
            exitStatus = updateExitPackages(packagesExited);
        } else {
            updateSharedPackagesIfAny();
        }
    }

    /**
     * Stops only when no static updating flag is still set, that is when no group is being sent.
     */
    public void checkAndStopService() {
        if(!isViewedUpdating && !isSkippedUpdating && !isEngagedUpdating && !isFlippedUpdating
                && !isSharedUpdating && !isExitedUpdating) {
            stopSelf();
        }
    }

    private boolean updateViewedPackages(List<PackageActionModel> packageIds) {
        isViewedUpdating=true;
        // This step reuses the helper built in loadPackages; every other step builds its own.
        packageActionHelper.updatePackageAction("viewed_packages", packageIds, "viewed");
        // Always returns true, so the matching status flag records that this group was handed off.
        return true;
    }

    private boolean updateSkippedPackages(List<PackageActionModel> packageIds) {
        isSkippedUpdating=true;
        PackageActionHelper packageActionHelper = new PackageActionHelper(this, true);
        packageActionHelper.updatePackageAction("skipped_packages",packageIds,"skipped");
        return true;
    }

    private boolean updateEngagedPackages(List<PackageActionModel> packageIds) {
        isEngagedUpdating=true;
        PackageActionHelper packageActionHelper=new PackageActionHelper(this, true);
        packageActionHelper.updatePackageAction("engaged_packages",packageIds,"engaged");
        return true;
    }

    private boolean updateFlippedPackages(List<PackageActionModel> packageIds) {
        isFlippedUpdating=true;
        PackageActionHelper packageActionHelper=new PackageActionHelper(this, true);
        packageActionHelper.updatePackageAction("flip",packageIds,"flipped");
        return true;
    }

    private boolean updateSharedPackages(List<PackageActionModel> packageIds) {
        isSharedUpdating=true;
        PackageActionHelper packageActionHelper=new PackageActionHelper(this, true);
        packageActionHelper.updatePackageAction("shared_packages",packageIds,"shared");
        return true;
    }

    private boolean updateExitPackages(List<PackageActionModel> packageIds) {
        isExitedUpdating=true;
        PackageActionHelper packageActionHelper = new PackageActionHelper(this, true);
        packageActionHelper.updatePackageAction("exit_packages", packageIds, "exit");
        return true;
    }
}
