/*
 * Picks a lock-screen package from the ORMLite database, decodes its page images into bitmaps, and
 * keeps the package table stocked by moving shown packages into a standalone table and copying
 * them back. loadPackage asks getPackage for a fully downloaded package that is not in the current
 * id list, then loadPage and loadImage call each other once per page and report through the
 * callback after the last page. The cleanup methods first count fully downloaded packages and
 * delete only when enough would remain. When few remain, loadPackageFromStandalone copies the
 * least-used standalone package back on a background thread.
 */
package com.ixnelin.muse.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixnelin.muse.database.DatabaseHelper;
import com.ixnelin.muse.holders.LockScreenPackageHolder;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.PageModel;
import com.ixnelin.muse.models.StandalonePackageModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

public class LockScreenPackageHelper {
    /**
     * Cursor where getPage resumes scanning. Each getPage call moves it past every page it
     * examines, so it is shared state across calls on the same helper.
     */
    private int startIndexPage = 0;

    /**
     * Selects the mode. True targets named pages that still lack image bytes, and false targets
     * pages whose bytes are present. It also picks the log tags, and it decides whether a failed
     * decode in loadImage removes the package.
     */
    private boolean isDownloadManager = false;

    public interface OnPackageLoadingCompleteListener{
        void onPackageLoadingComplete(long packagesInDb, PackageModel packageModel);
        void onPackageLoadingFailed();
    }

    /**
     * May be null, because the one-argument constructor sets it so, which is why every use is
     * null-checked.
     */
    OnPackageLoadingCompleteListener mCallback;

    BitmapFactory.Options opts = new BitmapFactory.Options();

    /**
     * Count of fully downloaded packages found by the last getPackage call made with its own mode
     * argument false. loadPage passes it to onPackageLoadingComplete.
     */
    private long noOfPackages = 0;

    /**
     * Used for loading with progress reporting. startIndexPage seeds the cursor that getPage
     * advances.
     */
    public LockScreenPackageHelper(int startIndexPage, boolean isDownloadManager, OnPackageLoadingCompleteListener mCallback){
        this.startIndexPage = startIndexPage;
        this.isDownloadManager = isDownloadManager;
        this.mCallback = mCallback;
    }

    /**
     * Used for database work without reporting: the cursor starts at 0 and no callback ever fires.
     */
    public LockScreenPackageHelper(boolean isDownloadManager){
        this.startIndexPage = 0;
        this.isDownloadManager = isDownloadManager;
        this.mCallback = null;
    }

    /**
     * Reports through onPackageLoadingComplete after the last page is decoded, or through
     * onPackageLoadingFailed when no package is found or the lookup throws. With loadToSession,
     * the package and each decoded page also go into the LockScreenPackageHolder singleton, so the
     * holder is filled page by page rather than all at once.
     */
    public void loadPackage(Context context, List<Long> currPackageIds, boolean loadToSession){
        try {
            // Always asks for fully downloaded packages, because false is passed as getPackage's
            // own mode argument whatever this helper's isDownloadManager field holds.
            PackageModel packageModel = getPackage(context, currPackageIds, false);
            if(packageModel != null) {
                if(loadToSession){
                    LockScreenPackageHolder.getInstance().setPackage(packageModel);
                }
                // Passing -1 makes loadPage start at page 0, since it always works on pageIndex +
                // 1.
                loadPage(context, loadToSession, packageModel, -1);
            } else{
                // Null means getPackage found no package that qualifies, and this includes the
                // case where the package table does not exist.
                if(isDownloadManager) {
                    Log.e("DownloadManager:loadArtwork:", "ArtworkModel is null");
                } else{
                    Log.e("Not DownloadManager:loadArtwork:", "ArtworkModel is null");
                }
                if(mCallback != null) {
                    mCallback.onPackageLoadingFailed();
                }
            }
        } catch (SQLException e) {
            if(isDownloadManager) {
                Log.e("DownloadManager:loadArtwork: SQLException", "" + e.getMessage());
            } else{
                Log.e("Not DownloadManager:loadArtwork: SQLException", "" + e.getMessage());
            }
            if(mCallback != null) {
                mCallback.onPackageLoadingFailed();
            }
        } catch (Exception e) {
            if(isDownloadManager) {
                Log.e("DownloadManager:loadArtwork: Exception", "" + e.getMessage());
            } else{
                Log.e("Not DownloadManager:loadArtwork: Exception", "" + e.getMessage());
            }
            // Only exceptions other than SQLException also clear the cache before the failure is
            // reported.
            CacheCleaner  cacheCleaner = new CacheCleaner();
            cacheCleaner.clearCache();

            if(mCallback != null) {
                mCallback.onPackageLoadingFailed();
            }
        }
    }

    /**
     * Moves to pageIndex + 1 and decodes that page, or reports completion once that index passes
     * the last page. For example, with 3 pages, calls with -1, 0 and 1 decode pages 0, 1 and 2,
     * and the call with 2 fires onPackageLoadingComplete. Because loadImage calls back into
     * loadPage, the call stack grows by two frames per page.
     */
    private void loadPage(final Context context, final boolean loadToSession, final PackageModel packageModel, final int pageIndex) {
        final int nextPageIndex = pageIndex + 1;
        if (nextPageIndex < packageModel.getPages().size()) {
            PageModel page = packageModel.getPages().get(nextPageIndex);
            loadImage(context, loadToSession, packageModel, page, nextPageIndex);

        } else{
            if(mCallback != null) {
                mCallback.onPackageLoadingComplete(noOfPackages, packageModel);
            }
        }
    }

    /**
     * Decodes one page and writes it back into the package's page list at the same index (and into
     * the holder with loadToSession), then continues the chain through loadPage. If a page fails
     * in download-manager mode, the chain stops with no callback and the package is deleted in the
     * background. In the other mode, the failure is only logged and the next page is still
     * attempted, leaving this page without a bitmap.
     */
    private void loadImage(final Context context, final boolean loadToSession, final PackageModel packageModel,
                           final PageModel pageModel, final int pageIndex) {

        Log.w("Page loading", "started image loading");
        try {
            Long before = System.currentTimeMillis();
            opts.inSampleSize = 1;//original resolution
            // A page with no stored bytes throws on .length here, and the catch below handles that
            // like a failed decode.
            opts.inBitmap = BitmapFactory.decodeByteArray(pageModel.getImageByteFile(), 0, pageModel.getImageByteFile().length);
            pageModel.setImageBitmapFile(opts.inBitmap);
            Log.v(Long.toString(System.currentTimeMillis() - before), "timeDifferenceBetweenGettingBitmapFromByte");

            packageModel.getPages().set(pageIndex, pageModel);

            if(loadToSession) {
                LockScreenPackageHolder.getInstance().setPage(pageModel, pageIndex);
            }

        } catch (Exception e) {
            Log.e("Exception in loadImage", "" + e.getMessage());
            if(isDownloadManager) {
                // This thread only starts removePackageFromDb, which starts its own thread for the
                // actual deletes.
                new Thread() {
                    @Override
                    public void run() {
                        new LockScreenPackageHelper(false).removePackageFromDb(context, packageModel);
                    }
                }.start();
                return;
            }
        }
        loadPage(context, loadToSession, packageModel, pageIndex);
    }

    public int getStartIndex(){
        return startIndexPage;
    }

    public void setStartIndex(int startIndex){
        this.startIndexPage = startIndex;
    }

    /**
     * Returns the first package, in query order, that is not in currPackageIds and whose pages
     * pass the check for the given mode; it returns null when none does. The returned model has
     * its pages attached via setPages. A null currPackageIds excludes nothing. Query exceptions
     * are not caught here and reach the caller.
     */
    public PackageModel getPackage(Context context, List<Long> currPackageIds, boolean isDownloadManager) throws OutOfMemoryError,
            SQLException, Exception {
        Dao<PackageModel, Object> packageDao =
                OpenHelperManager.getHelper(context, DatabaseHelper.class).getDao(PackageModel.class);

        List<PackageModel> packages = null;
        PackageModel mPackageModel = null;

        // When the package table is missing, nothing is queried and null is returned.
        if(packageDao.isTableExists()) {
            if (isDownloadManager) {
                // The boolean column all_page_images_downloaded splits the rows: false rows still
                // need image downloads, and true rows can be shown.
                packages = packageDao.queryBuilder().where().eq("all_page_images_downloaded", false)
                        .query();
            } else {
                packages = packageDao.queryBuilder().where().eq("all_page_images_downloaded", true)
                        .query();
            }

            if(packageDao != null){
                packageDao.clearObjectCache();
                packageDao.closeLastIterator();
            }

            if (packages != null) {
                for (int i = 0; i < packages.size(); i++) {
                    // Reset at each package, so a package that fails the checks cannot carry an
                    // earlier candidate forward into the result.
                    mPackageModel = null;
                    PackageModel packageModel = packages.get(i);
                    boolean isPageComplete = false;
                    // Skips packages whose id is already in use by the caller, so the same package
                    // is not picked twice in a row.
                    if((currPackageIds == null || (currPackageIds != null && !currPackageIds.contains(packageModel.getId()))) && packageModel != null) {
                        //not current package so we can display it
                        List<PageModel> pages = getPages(context, packageModel);
                        // getPages returns null on any query error, and that package is then
                        // skipped.
                        if (pages != null) {
                            packageModel.setPages(pages);
                            packages.set(i, packageModel);
                            for (int j = 0; j < pages.size(); j++) {
                                PageModel pageModel = pages.get(j);
                                if (pageModel != null) {
                                    // Download mode stops at the first named page without bytes,
                                    // so a single such page is enough to choose the package.
                                    if (isDownloadManager) {
                                        if (isReadyToDownload(pageModel)) {
                                            isPageComplete = true;
                                            mPackageModel = packageModel;
                                            break;
                                        } else {
                                            isPageComplete = false;
                                            mPackageModel = null;
                                        }
                                    } else {
                                        // Load mode has no break, so each page overwrites the flag
                                        // and the last page decides. For example, pages that are
                                        // ready, ready and then not ready leave the package
                                        // unselected.
                                        if (isReadyToLoad(pageModel)) {
                                            isPageComplete = true;
                                            mPackageModel = packageModel;
                                        } else {
                                            isPageComplete = false;
                                            mPackageModel = null;
                                        }
                                    }
                                } else {//page doesn't exist
                                    // A null page ends the scan for this package as incomplete.
                                    isPageComplete = false;
                                    break;
                                }
                            }

                            // The first package that qualifies ends the outer loop, so any later
                            // packages keep their pages unloaded.
                            if(isPageComplete && mPackageModel != null) {
                               //got package
                                break;
                            }


                        }
                    }
                }
            }


            // In load mode only, this records the downloaded count and, at two or fewer, starts a
            // background refill from the standalone table. The refilled package is not part of
            // this call's result. For example, 2 rows trigger a refill and 3 do not.
            if (!isDownloadManager) {
                noOfPackages = packages == null ? 0 : packages.size();
                if (packages == null || packages.size() <= 2) {
                    loadPackageFromStandalone(context);
                }
            }
        } else{//table does not exists
            if(packageDao != null){
                packageDao.clearObjectCache();
                packageDao.closeLastIterator();
            }
        }

        // Pairs with the getHelper call above, because ORMLite counts helper acquisitions and
        // releases.
        OpenHelperManager.releaseHelper();
        Log.v(Long.toString(System.currentTimeMillis()), "timeReturnPackage");
        return mPackageModel;
    }

    /**
     * Fetches every PageModel row whose package_id equals the package's id. It returns null after
     * any error, since all listed throwables are caught and only logged or ignored. The helper is
     * released in finally only if it was actually obtained.
     */
    private List<PageModel> getPages(Context context, PackageModel packageModel){
        List<PageModel> pages = null;
        DatabaseHelper databaseHelper = null;
        try{
            databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            Dao<PageModel, Object> pageDao =
                    databaseHelper.getDao(PageModel.class);
            pages = pageDao.queryForEq("package_id", packageModel.getId());
            if(pageDao != null){
                pageDao.clearObjectCache();
                pageDao.closeLastIterator();
            }
        } catch (StackOverflowError oE){
            oE.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            //some other error
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return pages;

    }

    //to get page of current package to be loaded or to be downloaded
    public PageModel getPage(PackageModel packageModel) throws OutOfMemoryError {
        // Returns the next page at or after startIndexPage that passes the check for this helper's
        // mode, or null. For example, with 4 pages and the cursor at 0, if page 0 fails and page 1
        // passes, page 1 is returned and the cursor ends at 2. If no page passes, the cursor ends
        // at pages.size(), and later calls return null until setStartIndex resets it.
        List<PageModel> pages = packageModel.getPages();
        PageModel mPageModel = null;
        if(pages != null && pages.size() > 0 && startIndexPage < pages.size()) {
            for (int i = startIndexPage; i < pages.size(); i++) {
                PageModel pageModel = pages.get(i);
                startIndexPage = startIndexPage + 1;
                if(isDownloadManager) {
                    if (isReadyToDownload(pageModel)) {
                        mPageModel = pageModel;
                        break;
                    }
                } else{
                    if (isReadyToLoad(pageModel)) {
                        mPageModel = pageModel;
                        break;
                    }
                }
            }
        }
        return mPageModel;
    }

    /**
     * Both checks require a non-null name, so a page that has bytes but no name is neither ready
     * to download nor ready to load.
     */
    private boolean isReadyToDownload(PageModel pageModel){
        // named page whose image is not downloaded yet
        if (pageModel.getName() != null
                && pageModel.getImageByteFile() == null) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isReadyToLoad(PageModel pageModel){
        // named page whose image is already downloaded
        if (pageModel.getName() != null
                && pageModel.getImageByteFile() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Retires the package held in LockScreenPackageHolder, running on the caller's thread. If more
     * than one fully downloaded package exists, it clears the holder, upserts the package into the
     * standalone table and deletes it from the package table by getPackageId. Otherwise it deletes
     * nothing, and in load mode it starts the standalone refill instead. For example, a count of 1
     * refills and keeps the holder, and a count of 2 deletes.
     */
    public void clearCurrentPackageFromDb(Context context){
        List<PackageModel> packages = null;
        long noOfPackages = 0;
        DatabaseHelper databaseHelper = null;
        try{
            databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            Dao<PackageModel, Object> packageDao =
                    databaseHelper.getDao(PackageModel.class);

            packages = packageDao.queryBuilder().where().eq("all_page_images_downloaded", true)
                    .query();
            if(packageDao != null){
                packageDao.clearObjectCache();
                packageDao.closeLastIterator();
            }

        } catch (SQLException e) {
            // If the count query fails, packages stays null and the count is 0, which blocks the
            // delete.
            Log.e("LockScreenActivity:SQLException",""+e.getMessage());
        }
        catch (Exception e){
            Log.e("LockScreenActivity:Exception",""+e.getMessage());
        }
        finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        if(packages != null){
            noOfPackages = packages.size();
        }

        Log.w("Artworks ready for LockScreen", (noOfPackages)+" artworks available");
        if (!this.isDownloadManager  && noOfPackages <= 1) {
            loadPackageFromStandalone(context);
        }

        if(noOfPackages > 1) {
            PackageModel packageModel = LockScreenPackageHolder.getInstance().getPackage();
            // The holder is cleared before the null check, so it ends up empty even when it held
            // no package.
            LockScreenPackageHolder.getInstance().clearPackage();
            Log.w("LockScreenActivity:", "ArtworkHolder cleared");
            if (packageModel != null) {
                DatabaseHelper standaloneHelper = null;
                try {
                    //add before delete
                    if(packageModel != null) {

                        standaloneHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                        Dao<StandalonePackageModel, Object> standalonePackageDao =
                                standaloneHelper.getDao(StandalonePackageModel.class);

                        // The copy is written before the delete so the package survives in the
                        // standalone table; a lookup by id chooses between create and update.
                        StandalonePackageModel standalonePackageModel = new StandalonePackageModel();
                        standalonePackageModel.setPackageModel(packageModel);
                        int noOfRows = standalonePackageDao.queryBuilder().where().eq("id", standalonePackageModel.getId()).query().size();
                        if (noOfRows == 0) {
                            standalonePackageDao.create(standalonePackageModel);
                        } else {
                            standalonePackageDao.update(standalonePackageModel);
                        }

                        if(standalonePackageDao != null) {
                            standalonePackageDao.clearObjectCache();
                            standalonePackageDao.closeLastIterator();
                        }

                        Dao<PackageModel, Object> packageDao =
                                standaloneHelper.getDao(PackageModel.class);

                        int numberOfRows = packageDao.deleteById(packageModel.getPackageId());
                        Log.i("ClearCurrentArtworkFromDb/ScreenOff", numberOfRows + " Artwork: deleted");

                        if (packageDao != null) {
                            packageDao.clearObjectCache();
                            packageDao.closeLastIterator();
                        }
                    }
                } catch (SQLException e) {
                    Log.e("LockScreenActivity:SQLException", ""+e.getMessage());
                }
                catch (Exception e){
                    Log.e("LockScreenActivity:Exception",""+e.getMessage());
                }
                finally {
                    if (standaloneHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }
        } else{
            Log.e("LockScreenActivitiy:Artwork Delete Cancelled", "No. of artworks: " + (noOfPackages)
                    + ". Not enough Artworks available");
        }


    }

    //to clear a single corrupted package from db
    public void removePackageFromDb(final Context context, final PackageModel packageModel) {
        // A null model does nothing. Both deletes run on a new thread with one helper acquisition.
        // The package row is removed by getPackageId, and standalone rows are matched on column id
        // against getId.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(packageModel != null) {
                    DatabaseHelper databaseHelper = null;
                    try {
                        databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                        Dao<PackageModel, Object> packageDao =
                                databaseHelper.getDao(PackageModel.class);
                        int noOfRows = packageDao.deleteById(packageModel.getPackageId());
                        Log.i("RemoveCorruptedArtworkFromPackageDb", noOfRows + " Artwork: deleted");
                        if (packageDao != null) {
                            packageDao.clearObjectCache();
                            packageDao.closeLastIterator();
                        }

                        //delete from standalone too
                        Dao<StandalonePackageModel, Object> standalonePackageDao =
                                databaseHelper.getDao(StandalonePackageModel.class);

                        DeleteBuilder<StandalonePackageModel, Object> standalone = standalonePackageDao.deleteBuilder();
                        standalone.where().eq("id", packageModel.getId());
                        int numberOfRows = standalone.delete();
                        Log.i("RemoveCorruptedArtworkFromStandaloneDb", numberOfRows + " Artwork: deleted");

                        if (standalonePackageDao != null) {
                            standalonePackageDao.clearObjectCache();
                            standalonePackageDao.closeLastIterator();
                        }

                    } catch (SQLException e) {
                        Log.e("LockScreenActivity:SQLException", "" + e.getMessage());
                    } catch (Exception e) {
                        Log.e("LockScreenActivity:Exception", "" + e.getMessage());
                    } finally {
                        if (databaseHelper != null) {
                            OpenHelperManager.releaseHelper();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * On a new thread, gated by the count, copies the package to standalone and then deletes it
     * from the package table.
     */
    public void clearCurrentPackageFromDb(final Context context, final PackageModel packageModel) {
        // Unlike the one-argument overload, the holder is untouched, and no standalone refill
        // starts when the count is too low.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<PackageModel> packages = null;
                long noOfPackages = 0;
                DatabaseHelper databaseHelper = null;
                try {
                    databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                    Dao<PackageModel, Object> packageDao =
                            databaseHelper.getDao(PackageModel.class);

                    packages = packageDao.queryBuilder().where().eq("all_page_images_downloaded", true)
                            .query();
                    if(packageDao != null){
                        packageDao.clearObjectCache();
                        packageDao.closeLastIterator();
                    }
                } catch (SQLException e) {
                    Log.e("LockScreenActivity:SQLException", "" + e.getMessage());
                } catch (Exception e) {
                    Log.e("LockScreenActivity:Exception", "" + e.getMessage());
                } finally {
                    if (databaseHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }

                if (packages != null) {
                    noOfPackages = packages.size();
                }

                Log.w("Artworks ready for LockScreen", (noOfPackages) + " artworks available");

                // At least two fully downloaded packages are needed so one remains after the
                // delete; for example, a count of 1 only logs.
                if (noOfPackages > 1) {
                    if (packageModel != null) {
                        DatabaseHelper standaloneHelper = null;
                        try {
                            //add before delete
                            if (packageModel != null) {
                                standaloneHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                                Dao<StandalonePackageModel, Object> standalonePackageDao =
                                        standaloneHelper.getDao(StandalonePackageModel.class);

                                StandalonePackageModel standalonePackageModel = new StandalonePackageModel();
                                standalonePackageModel.setPackageModel(packageModel);
                                int noOfRows = standalonePackageDao.queryBuilder().where().eq("id", standalonePackageModel.getId()).query().size();
                                if (noOfRows == 0) {
                                    standalonePackageDao.create(standalonePackageModel);
                                } else {
                                    standalonePackageDao.update(standalonePackageModel);
                                }

                                if (standalonePackageDao != null) {
                                    standalonePackageDao.clearObjectCache();
                                    standalonePackageDao.closeLastIterator();
                                }

                                Dao<PackageModel, Object> packageDao =
                                        standaloneHelper.getDao(PackageModel.class);

                                int numberOfRows = packageDao.deleteById(packageModel.getPackageId());

                                Log.i("ClearCurrentArtworkFromDb", numberOfRows + " Artwork: deleted");

                                if (packageDao != null) {
                                    packageDao.clearObjectCache();
                                    packageDao.closeLastIterator();
                                }
                            }
                        } catch (SQLException e) {
                            Log.e("LockScreenActivity:SQLException", "" + e.getMessage());
                        } catch (Exception e) {
                            Log.e("LockScreenActivity:Exception", "" + e.getMessage());
                        } finally {
                            if (standaloneHelper != null) {
                                OpenHelperManager.releaseHelper();
                            }
                        }
                    }
                } else {
                    Log.e("LockScreenActivitiy:Artwork Delete Cancelled", "No. of artworks: " + (noOfPackages)
                            + ". Not enough Artworks available");
                }
            }}
        ).start();
    }


    //clear all packages specified in list, so that we have at least 1 remaining
    public void clearPackagesFromDb(Context context, List<PackageModel> packagesToDelete) {
        // Deletes each listed package's page rows by getPageId, then its package row by
        // getPackageId. Each delete has its own helper acquisition, release and try block, so a
        // failure is logged and the remaining deletes continue. The in-memory models are also
        // stripped: page bitmaps and thumbnails are set to null, pages are set to null and the
        // function id is set to 0.
        List<PackageModel> packages = null;
        long noOfPackages = 0;
        DatabaseHelper databaseHelper = null;
        try {
            databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            Dao<PackageModel, Object> packageDao =
                    databaseHelper.getDao(PackageModel.class);

            packages = packageDao.queryBuilder().where().eq("all_page_images_downloaded", true)
                    .query();
            if(packageDao != null){
                packageDao.clearObjectCache();
                packageDao.closeLastIterator();
            }
        } catch (SQLException e) {
            Log.e("LockScreenActivity:SQLException", "" + e.getMessage());
        } catch (Exception e) {
            Log.e("LockScreenActivity:Exception", "" + e.getMessage());
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        if (packages != null) {
            noOfPackages = packages.size();
        }

        Log.w("Artworks ready for LockScreen", (noOfPackages) + " artworks available");
        // The downloaded count must exceed the list size. For example, 3 downloaded with 2 listed
        // proceeds, while 2 with 2 deletes nothing. A failed count query gives 0, so nothing is
        // deleted.
        if (noOfPackages > packagesToDelete.size()) {
            for (int j = 0; j < packagesToDelete.size(); j++) {
                PackageModel packageModel = packagesToDelete.get(j);
                if (packageModel != null) {
                    // Each listed package must have its pages list set, because this loop sits
                    // outside any try block.
                    for (int i = 0; i < packageModel.getPages().size(); i++) {
                        DatabaseHelper pageHelper = null;
                        try {
                            PageModel page = packageModel.getPages().get(i);
                            page.setImageBitmapFile(null);
                            page.setThumbnailByteFile(null);

                            pageHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                            Dao<PageModel, Object> pageDao =
                                    pageHelper.getDao(PageModel.class);
                            // will delete pages from db
                            pageDao.deleteById(page.getPageId());

                            if (pageDao != null) {
                                pageDao.clearObjectCache();
                                pageDao.closeLastIterator();
                            }

                        } catch (SQLException e) {
                            Log.e("LockScreenActivity:SQLException", "" + e.getMessage());
                        } catch (Exception e) {
                            Log.e("LockScreenActivity:Exception", "" + e.getMessage());
                        } finally {
                            if (pageHelper != null) {
                                OpenHelperManager.releaseHelper();
                            }
                        }
                    }

                    DatabaseHelper packageHelper = null;
                    try {
                        packageModel.setPages(null);
                        packageModel.setFunctionId(0);
                        packageHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                        Dao<PackageModel, Object> packageDao =
                                packageHelper.getDao(PackageModel.class);

                        // will delete package from db
                        packageDao.deleteById(packageModel.getPackageId());

                        if (packageDao != null) {
                            packageDao.clearObjectCache();
                            packageDao.closeLastIterator();
                        }
                    } catch (SQLException e) {
                        Log.e("LockScreenActivity:SQLException", "" + e.getMessage());
                    } catch (Exception e) {
                        Log.e("LockScreenActivity:Exception", "" + e.getMessage());
                    } finally {
                        if (packageHelper != null) {
                            OpenHelperManager.releaseHelper();
                        }
                    }
                }
            }
        }
    }

    /**
     * On a background thread, copies one standalone package back into the package table,
     * preferring the lowest use_count, and then bumps that entry's use count so repeated refills
     * rotate through the entries.
     */
    private void loadPackageFromStandalone(final Context context){
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper databaseHelper = null;
                try {
                    databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                    Dao<StandalonePackageModel, Object> standalonePackageDao =
                            databaseHelper.getDao(StandalonePackageModel.class);

                    if (standalonePackageDao.isTableExists()) {
                        List<StandalonePackageModel> allPackages = standalonePackageDao.queryBuilder()
                                .orderBy("use_count", true)
                                .where().eq("all_page_images_downloaded", true)
                                .query();

                        // An empty or missing result leaves both tables unchanged.
                        if (allPackages != null && allPackages.size() > 0) {
                            //get least used count
                            int leastCount = allPackages.get(0).getUseCount();

                            //get all packages with above count
                            List<StandalonePackageModel> packages = standalonePackageDao.queryBuilder().where().eq("use_count", leastCount)
                                    .query();

                            if (packages != null && packages.size() > 0) {
                                //choose a random one from these packages
                                int index = 0;
                                // A single candidate uses index 0 without a random draw.
                                if (packages.size() > 1) {
                                    index = PackageUtil.getRandomPackageIndex(0, packages.size());
                                    // If the first draw reaches or passes the list size, a second
                                    // draw with an upper bound one lower is used.
                                    if (index >= packages.size()) {
                                        index = PackageUtil.getRandomPackageIndex(0, packages.size() - 1);
                                    }
                                }


                                StandalonePackageModel standalonePackageModel = packages.get(index);
                                PackageModel packageModel = standalonePackageModel.getPackageModel();

                                if (packageModel != null) {

                                    Dao<PackageModel, Object> packageDao =
                                            databaseHelper.getDao(PackageModel.class);

                                    // The package is upserted by id: it is created when absent and
                                    // updated when present.
                                    int noOfRows = packageDao.queryBuilder().where().eq("id", packageModel.getId()).query().size();
                                    if (noOfRows == 0) {
                                        packageDao.create(packageModel);
                                    } else {
                                        packageDao.update(packageModel);
                                    }
                                }

                                //increment count, do it always
                                int useCount = standalonePackageModel.getUseCount() + 1;
                                standalonePackageModel.setUseCount(useCount);
                                standalonePackageDao.update(standalonePackageModel);

                            }
                        }
                        Log.v(Long.toString(System.currentTimeMillis()), "timeLoadAfetrStandalone");
                    }

                    if(standalonePackageDao != null) {
                        standalonePackageDao.clearObjectCache();
                        standalonePackageDao.closeLastIterator();
                    }

                } catch (SQLException e) {
                    Log.e("LockScreenActivity-S:", ""+e.getMessage());
                }
                catch (Exception e){
                    Log.e("LockScreenActivity-S:", ""+e.getMessage());
                }
                finally {
                    if (databaseHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }


            }
        }).start();


    }
}
