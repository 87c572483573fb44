/*
 * Toggles the current brochure package between saved and unsaved on the server. The screen state
 * it works on is shared through a VirtualBrochureHelper. Each toggle flips the flag and the button
 * first, then runs a web-service task, and the failure listeners roll the flag and button back. On
 * success it updates the in-memory package held by LockScreenPackageHolder or PackageHolder. It
 * also writes the new function id (2 for save, 5 for unsave) to the local PackageModel and
 * StandalonePackageModel tables through ORMLite, and off the lock screen it clears
 * MyProfileHolder's cached packages, categories and sources. isConnectionActive is set to true
 * before each request and back to false in each of its listeners.
 */
package com.ixnelin.muse.utils;

import android.accounts.NetworkErrorException;
import android.database.SQLException;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.lockscreen.LockScreenActivity;
import com.ixnelin.muse.database.DatabaseHelper;
import com.ixnelin.muse.holders.LockScreenPackageHolder;
import com.ixnelin.muse.holders.MyProfileHolder;
import com.ixnelin.muse.holders.PackageHolder;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.StandalonePackageModel;
import com.ixnelin.muse.webservices.MyProfileDeletePackageWebserviceTask;
import com.ixnelin.muse.webservices.MyProfileSavePackageWebserviceTask;
import com.ixnelin.muse.webservices.libraries.NetworkThread;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.util.List;

public class VirtualBrochureSaveUnsaveHelper {
    /**
     * Shared screen state: it supplies the activity, the isSavedPackage flag, the current and
     * previous package ids, the lock-screen flag and the two button-switching methods this class
     * calls.
     */
    private VirtualBrochureHelper brochureHelper = null;
    /**
     * True from the moment savePackage or unsavePackage starts a request until one of that
     * request's listeners runs; public so other code can read whether a request is in flight.
     */
    public boolean isConnectionActive = false;

    public VirtualBrochureSaveUnsaveHelper(VirtualBrochureHelper brochureHelper) {
        this.brochureHelper = brochureHelper;
    }

    //region Save package

    public void savePackage() throws Exception {
        // The UI is switched to "saved" before the request so the change shows at once; the error,
        // exception and no-network listeners below set the flag and button back.
        brochureHelper.isSavedPackage = true;
        brochureHelper.showSaveAsUnsaveButton();
        isConnectionActive = true;
        // The holder chosen for the activity must hold a package, because its id is read here; any
        // exception from building the task leaves savePackage, which declares throws Exception.
        NetworkThread<String> savePackageNetworkThread = createSavePackageNetworkThread();
        savePackageNetworkThread.setOnCompleteListener(new NetworkThread.OnCompleteListener<String>() {
            @Override
            public void onComplete(String err) {
                // Cleared first so the flag is false whatever the outcome.
                isConnectionActive = false;
                // A null err means the server accepted the save; any other value takes the
                // rollback branch below.
                if (err == null) {
                    // Local state is touched only when prevPackageId equals currPackageId;
                    // otherwise a success just leaves the button as it already is.
                    if (brochureHelper.prevPackageId == brochureHelper.currPackageId) {
                        if (brochureHelper.isLockScreen) {
                            PackageModel pkg = LockScreenPackageHolder.getInstance().getPackage();
                            // The id check keeps the write off a holder package that is no longer
                            // the one being shown.
                            if (pkg != null && pkg.getId() == brochureHelper.currPackageId) {
                                // Both the model and the holder's own function id are set to 2,
                                // then the whole model is written to the lock-screen table.
                                pkg.setFunctionId(2);
                                LockScreenPackageHolder.getInstance().setFunctionId(2);

                                //Store package changes to lockscreen db
                                storeSaveStatusInLockscreenDb(pkg);
                            }

                        } else {
                            PackageModel pkg = PackageHolder.getInstance().getPackage();
                            // PackageHolder may hold no package, hence the null check before the
                            // id comparison.
                            if (pkg != null && pkg.getId() == brochureHelper.currPackageId) {
                                pkg.setFunctionId(2);
                                PackageHolder.getInstance().getPackage().setFunctionId(2);
                                //Store package changes in lockscreen db if the package is there
                                storeSaveStatusInLockscreenDbIfAvail(pkg.getId());
                            }
                            // Within the matching-id branch above, these caches are cleared after
                            // every successful save off the lock screen, even when the holder's
                            // package did not match currPackageId.
                            MyProfileHolder.getInstance().clearAllPackages();
                            MyProfileHolder.getInstance().clearCategories();
                            MyProfileHolder.getInstance().clearSources();
                        }
                    }
                } else {
                    // A server error undoes the early switch, so the button offers "save" again.
                    brochureHelper.isSavedPackage = false;
                    brochureHelper.showUnsaveAsSaveButton();
                }
            }
        });

        savePackageNetworkThread.setOnSessionExpiredListener(new NetworkThread.OnSessionExpiredListener() {
            @Override
            public void onSessionExpired() {
                isConnectionActive = false;
                // Session expiry is handed to SessionExpiredHelper; isSavedPackage and the button
                // are left as they were switched at the start.
                SessionExpiredHelper.sessionExpired(brochureHelper.mActivity);
            }
        });
        savePackageNetworkThread.setOnGenericExceptionListener(new NetworkThread.OnExceptionListener() {
            @Override
            public void onException(Exception exception) {
                isConnectionActive = false;
                // Any other exception is treated like a server error: the saved state and button
                // are rolled back.
                brochureHelper.isSavedPackage = false;
                brochureHelper.showUnsaveAsSaveButton();
            }
        });
        savePackageNetworkThread.setOnNetworkUnavailableListener(new NetworkThread.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException exception) {
                isConnectionActive = false;
                // No network is handled the same way, rolling back to unsaved.
                brochureHelper.isSavedPackage = false;
                brochureHelper.showUnsaveAsSaveButton();
            }
        });
        // All four listeners are attached before execute starts the request.
        savePackageNetworkThread.execute();
    }

    private NetworkThread<String> createSavePackageNetworkThread() throws Exception {
        // The holder is chosen by the activity's exact class, not by brochureHelper.isLockScreen,
        // so a subclass of LockScreenActivity would take the PackageHolder branch; the third
        // argument is always 0L.
        return brochureHelper.mActivity.getClass() == LockScreenActivity.class ? new MyProfileSavePackageWebserviceTask(brochureHelper.mActivity, LockScreenPackageHolder.getInstance().getPackage().getId(), 0L) : new MyProfileSavePackageWebserviceTask(brochureHelper.mActivity, PackageHolder.getInstance().getPackage().getId(), 0L);
    }

    /**
     * Writes the given lock-screen package to the PackageModel table, then marks the
     * StandalonePackageModel row with the same id as saved; each half gets and releases its own
     * helper, so a failure in the first half still lets the second run.
     */
    private void storeSaveStatusInLockscreenDb(PackageModel pkg) {
        DatabaseHelper helper = null;
        try {
            helper = OpenHelperManager.getHelper(ApplicationContextProvider.getContext(), DatabaseHelper.class);
            Dao<PackageModel, Object> pkgDao = helper.getDao(PackageModel.class);
            // update writes the whole object by its id, so pkg must already carry function id 2
            // when this is called.
            pkgDao.update(pkg);
            // Dropping the DAO's object cache and last iterator before the helper is released
            // keeps later reads from seeing stale cached objects.
            if (pkgDao != null) {
                pkgDao.clearObjectCache();
                pkgDao.closeLastIterator();
            }
        } catch (SQLException sql) {
            // Errors are only logged; the caller gets nothing back, and the standalone update
            // below still runs.
            Log.e("Lockscreen:Save", "" + sql.getMessage());
        } catch (Exception e) {
            Log.e("Lockscreen:Save", "" + e.getMessage());
        } finally {
            if (helper != null) {
                // Release happens only when getHelper succeeded, keeping OpenHelperManager's
                // acquire and release calls paired.
                OpenHelperManager.releaseHelper();
            }
        }

        //Update the standalone copy of the package in local db
        DatabaseHelper standaloneHelper = null;
        try {
            standaloneHelper = OpenHelperManager.getHelper(ApplicationContextProvider.getContext(), DatabaseHelper.class);
            Dao<StandalonePackageModel, Object> pkgDao = standaloneHelper.getDao(StandalonePackageModel.class);
            //check if that package is available
            List<StandalonePackageModel> pkgRec = pkgDao.queryBuilder().where().eq("id", pkg.getId()).query();
            if (pkgRec != null && pkgRec.size() > 0) {
                // Only the first match is changed; any further row with the same id is left as it
                // was.
                StandalonePackageModel standPkg = pkgRec.get(0);
                if (standPkg != null) {
                    standPkg.setFunctionId(StandalonePackageModel.PACKAGE_FUNCTION_ID_SAVED);
                    int noOfRows = pkgDao.update(standPkg);
                    // update returns the count of rows changed, for example 1 for the matched row;
                    // it is logged at error level.
                    Log.e("Save:StandalonePackages", noOfRows + " updated");
                }
            }

            if (pkgDao != null) {
                pkgDao.clearObjectCache();
                pkgDao.closeLastIterator();
            }
        } catch (SQLException sql) {
            Log.e("Lockscreen:S:Save", "" + sql.getMessage());
        } catch (Exception e) {
            Log.e("Lockscreen:S:Save", "" + e.getMessage());
        } finally {
            if (standaloneHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Used off the lock screen, where only an id is known: it loads the lock-screen row for pkgId
     * and writes function id 2 only if such a row exists, then updates the standalone copy the
     * same way.
     */
    private void storeSaveStatusInLockscreenDbIfAvail(long pkgId) {
        DatabaseHelper helper = null;
        try {
            helper = OpenHelperManager.getHelper(ApplicationContextProvider.getContext(), DatabaseHelper.class);
            Dao<PackageModel, Object> pkgDao = helper.getDao(PackageModel.class);
            List<PackageModel> rec = pkgDao.queryBuilder().where().eq("id", pkgId).query();
            // An empty result means the package is not stored for the lock screen, so nothing is
            // written and the method moves on to the standalone table.
            if (rec != null && rec.size() > 0) {
                PackageModel pkg = rec.get(0);
                //SAVE - 2
                pkg.setFunctionId(2);
                pkgDao.update(pkg);
            }

            if (pkgDao != null) {
                pkgDao.clearObjectCache();
                pkgDao.closeLastIterator();
            }
        } catch (SQLException sql) {
            // As in the other store methods, failures are logged and swallowed.
            Log.e("Lockscreen:Save", "" + sql.getMessage());
        } catch (Exception e) {
            Log.e("Lockscreen:Save", "" + e.getMessage());
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        //Update the standalone copy of the package in local db
        DatabaseHelper standaloneHelper = null;
        try {
            standaloneHelper = OpenHelperManager.getHelper(ApplicationContextProvider.getContext(), DatabaseHelper.class);
            Dao<StandalonePackageModel, Object> pkgDao = standaloneHelper.getDao(StandalonePackageModel.class);
            //check if that package is available
            List<StandalonePackageModel> pkgRec = pkgDao.queryBuilder().where().eq("id", pkgId).query();
            if (pkgRec != null && pkgRec.size() > 0) {
                StandalonePackageModel standPkg = pkgRec.get(0);
                if (standPkg != null) {
                    standPkg.setFunctionId(StandalonePackageModel.PACKAGE_FUNCTION_ID_SAVED);
                    int noOfRows = pkgDao.update(standPkg);
                    Log.e("Save:StandalonePackages", noOfRows + " updated");
                }
            }

            if (pkgDao != null) {
                pkgDao.clearObjectCache();
                pkgDao.closeLastIterator();
            }
        } catch (SQLException sql) {
            Log.e("Lockscreen:S:Save", "" + sql.getMessage());
        } catch (Exception e) {
            Log.e("Lockscreen:S:Save", "" + e.getMessage());
        } finally {
            if (standaloneHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
    //endregion

    //region Unsave package

    public void unsavePackage() {
        // The save/unsave image view is disabled and hidden before the request starts; the view
        // must exist in the activity's layout or the cast result is null.
        final ImageView deletePackageImageView = (ImageView) brochureHelper.mActivity.findViewById(R.id.packageimage_details_save_unsave_imageview);
        deletePackageImageView.setEnabled(false);
        deletePackageImageView.setVisibility(View.INVISIBLE);

        // Mirror of savePackage: the button switches to "save" at once, and each failure listener
        // sets isSavedPackage back to true.
        brochureHelper.isSavedPackage = false;
        brochureHelper.showUnsaveAsSaveButton();
        isConnectionActive = true;
        NetworkThread<String> unsavePackageNetworkThread = createDeletePackageNetworkThread();

        unsavePackageNetworkThread.setOnCompleteListener(new NetworkThread.OnCompleteListener<String>() {
            @Override
            public void onComplete(String err) {
                isConnectionActive = false;
                // Unlike savePackage there is no prevPackageId check, so local state is updated
                // whenever the holder's package id equals currPackageId.
                if (err == null) {
                    if (brochureHelper.isLockScreen) {
                        PackageModel pkg = LockScreenPackageHolder.getInstance().getPackage();
                        if (pkg != null && pkg.getId() == brochureHelper.currPackageId) {
                            // 5 is the function id this class writes for an unsaved package, on
                            // both the model and the lock-screen holder.
                            pkg.setFunctionId(5);
                            LockScreenPackageHolder.getInstance().setFunctionId(5);
                            //Store package changes to lockscreen db
                            storeUnsaveStatusInLockscreenDb(pkg);
                        }

                    } else {
                        // The outer null check on PackageHolder's package makes the inner null
                        // check a repeat of it.
                        PackageModel pkg = null;
                        if (PackageHolder.getInstance().getPackage() != null) {
                            pkg = PackageHolder.getInstance().getPackage();
                            if (pkg != null && pkg.getId() == brochureHelper.currPackageId) {
                                pkg.setFunctionId(5);
                                PackageHolder.getInstance().getPackage().setFunctionId(5);
                                //Store package changes in lockscreen db if the package is there
                                storeUnsaveStatusInLockscreenDbIfAvail(pkg.getId());
                            }
                        }
                        // Cleared after every successful unsave off the lock screen, whether or
                        // not the ids matched.
                        MyProfileHolder.getInstance().clearAllPackages();
                        MyProfileHolder.getInstance().clearCategories();
                        MyProfileHolder.getInstance().clearSources();
                    }
                } else {
                    // A non-null err means the delete was not done, so the button is shown again,
                    // as "unsave", for a retry.
                    brochureHelper.isSavedPackage = true;
                    brochureHelper.showSaveAsUnsaveButton();
                }
            }
        });

        unsavePackageNetworkThread.setOnSessionExpiredListener(new NetworkThread.OnSessionExpiredListener() {
            @Override
            public void onSessionExpired() {
                isConnectionActive = false;
                // As for save, session expiry leaves the switched state in place and defers to
                // SessionExpiredHelper.
                SessionExpiredHelper.sessionExpired(brochureHelper.mActivity);
            }
        });
        unsavePackageNetworkThread.setOnGenericExceptionListener(new NetworkThread.OnExceptionListener() {
            @Override
            public void onException(Exception exception) {
                isConnectionActive = false;
                // An exception restores the saved state and the "unsave" button.
                brochureHelper.isSavedPackage = true;
                brochureHelper.showSaveAsUnsaveButton();
            }
        });
        unsavePackageNetworkThread.setOnNetworkUnavailableListener(new NetworkThread.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException exception) {
                isConnectionActive = false;
                // No network also restores the saved state and button.
                brochureHelper.isSavedPackage = true;
                brochureHelper.showSaveAsUnsaveButton();
            }
        });
        unsavePackageNetworkThread.execute();
    }

    private NetworkThread<String> createDeletePackageNetworkThread() {
        // Same activity-class choice and 0L argument as createSavePackageNetworkThread; unlike it,
        // this one declares no checked exception.
        return brochureHelper.mActivity.getClass() == LockScreenActivity.class ? new MyProfileDeletePackageWebserviceTask(brochureHelper.mActivity, LockScreenPackageHolder.getInstance().getPackage().getId(), 0L) : new MyProfileDeletePackageWebserviceTask(brochureHelper.mActivity, PackageHolder.getInstance().getPackage().getId(), 0L);
    }

    /**
     * Unsave counterpart of storeSaveStatusInLockscreenDb: writes pkg, already carrying function
     * id 5, then marks the standalone row PACKAGE_FUNCTION_ID_UNSAVED.
     */
    private void storeUnsaveStatusInLockscreenDb(PackageModel pkg) {
        DatabaseHelper helper = null;
        try {
            helper = OpenHelperManager.getHelper(ApplicationContextProvider.getContext(), DatabaseHelper.class);
            Dao<PackageModel, Object> pkgDao = helper.getDao(PackageModel.class);
            pkgDao.update(pkg);
            if (pkgDao != null) {
                pkgDao.clearObjectCache();
                pkgDao.closeLastIterator();
            }
        } catch (SQLException sql) {
            Log.e("Lockscreen:Unsave", "" + sql.getMessage());
        } catch (Exception e) {
            Log.e("Lockscreen:Unsave", "" + e.getMessage());
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        //Update the standalone copy of the package in local db
        DatabaseHelper standaloneHelper = null;
        try {
            standaloneHelper = OpenHelperManager.getHelper(ApplicationContextProvider.getContext(), DatabaseHelper.class);
            Dao<StandalonePackageModel, Object> pkgDao = standaloneHelper.getDao(StandalonePackageModel.class);
            //check if that package is available
            List<StandalonePackageModel> pkgRec = pkgDao.queryBuilder().where().eq("id", pkg.getId()).query();
            if (pkgRec != null && pkgRec.size() > 0) {
                StandalonePackageModel standPkg = pkgRec.get(0);
                if (standPkg != null) {
                    // The standalone table is set through its own constant rather than the literal
                    // 5 written to PackageModel.
                    standPkg.setFunctionId(StandalonePackageModel.PACKAGE_FUNCTION_ID_UNSAVED);
                    int noOfRows = pkgDao.update(standPkg);
                    Log.e("Unsave:StandalonePackages", noOfRows + " updated");
                }
            }

            if (pkgDao != null) {
                pkgDao.clearObjectCache();
                pkgDao.closeLastIterator();
            }
        } catch (SQLException sql) {
            Log.e("Lockscreen:S:Unsave", "" + sql.getMessage());
        } catch (Exception e) {
            Log.e("Lockscreen:S:Unsave", "" + e.getMessage());
        } finally {
            if (standaloneHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Unsave counterpart of storeSaveStatusInLockscreenDbIfAvail: writes 5 only when the
     * lock-screen table has a row for pkgId, then updates the standalone copy.
     */
    private void storeUnsaveStatusInLockscreenDbIfAvail(long pkgId) {
        DatabaseHelper helper = null;
        try {
            helper = OpenHelperManager.getHelper(ApplicationContextProvider.getContext(), DatabaseHelper.class);
            Dao<PackageModel, Object> pkgDao = helper.getDao(PackageModel.class);
            List<PackageModel> rec = pkgDao.queryBuilder().where().eq("id", pkgId).query();
            if (rec != null && rec.size() > 0) {
                PackageModel pkg = rec.get(0);
                //DELETE - 5
                pkg.setFunctionId(5);
                pkgDao.update(pkg);
            }

            if (pkgDao != null) {
                pkgDao.clearObjectCache();
                pkgDao.closeLastIterator();
            }
        } catch (SQLException sql) {
            // Errors in this unsave path are logged under the "Lockscreen:Save" and
            // "Lockscreen:S:Save" tags, so log searches for unsave failures need those tags too.
            Log.e("Lockscreen:Save", "" + sql.getMessage());
        } catch (Exception e) {
            Log.e("Lockscreen:Save", "" + e.getMessage());
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        //Update the standalone copy of the package in local db
        DatabaseHelper standaloneHelper = null;
        try {
            standaloneHelper = OpenHelperManager.getHelper(ApplicationContextProvider.getContext(), DatabaseHelper.class);
            Dao<StandalonePackageModel, Object> pkgDao = standaloneHelper.getDao(StandalonePackageModel.class);
            //check if that package is available
            List<StandalonePackageModel> pkgRec = pkgDao.queryBuilder().where().eq("id", pkgId).query();
            if (pkgRec != null && pkgRec.size() > 0) {
                StandalonePackageModel standPkg = pkgRec.get(0);
                if (standPkg != null) {
                    // The standalone row gets the unsaved constant whether or not a lock-screen
                    // row was found above.
                    standPkg.setFunctionId(StandalonePackageModel.PACKAGE_FUNCTION_ID_UNSAVED);
                    int noOfRows = pkgDao.update(standPkg);
                    Log.e("Unsave:StandalonePackages", noOfRows + " updated");
                }
            }

            if (pkgDao != null) {
                // Caches are dropped even when no row matched, since the query still ran through
                // this DAO.
                pkgDao.clearObjectCache();
                pkgDao.closeLastIterator();
            }
        } catch (SQLException sql) {
            Log.e("Lockscreen:S:Save", "" + sql.getMessage());
        } catch (Exception e) {
            Log.e("Lockscreen:S:Save", "" + e.getMessage());
        } finally {
            if (standaloneHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    //endregion
}
