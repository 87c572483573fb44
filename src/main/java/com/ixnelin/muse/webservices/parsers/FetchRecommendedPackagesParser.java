/*
 * Loads the recommended package list into the local database: each item in "response" is parsed by
 * PackageHelper and stored, and outside the initial download a non-empty list first drops and
 * recreates the tables. A private routine removes every standalone package and its pages from the
 * database, one ORMLite delete per row. Returns null on success or the server's error text; any
 * reply without "error" is read as a list.
 */
package com.ixnelin.muse.webservices.parsers;

import android.util.Log;

import com.ixnelin.muse.database.DatabaseHelper;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.PageModel;
import com.ixnelin.muse.models.StandalonePackageModel;
import com.ixnelin.muse.utils.ApplicationContextProvider;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchRecommendedPackagesParser
{
    public String parseAndStoreResponse(JSONObject responseJsonObject, boolean isInitialDownload) throws JSONException, Exception
    {
        String responseMessage = null;

        if(!isInvalidResponse(responseJsonObject))
        {
            // getJSONArray throws JSONException if "response" is missing, and this happens before
            // any helper is taken.
            JSONArray responseJsonArray = responseJsonObject.getJSONArray("response");

            // One helper is held for the whole list, so the package and page stores below,
            // which take and release their own, do not close and reopen the database each time.
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(ApplicationContextProvider.getContext(), DatabaseHelper.class);
            try
            {
                // A new list replaces the stored one, so the tables are recreated first
                if(responseJsonArray.length() > 0 && !isInitialDownload)
                {
                    databaseHelper.dropTablesAfterNewImageListDownload();
                    databaseHelper.createTablesAfterNewImageListDownload();
                }

                // When the list is empty or this is the initial download, the tables are kept and
                // existing rows stay in place, so an empty reply wipes nothing.
                for (int i = 0 ; i < responseJsonArray.length() ; i++)
                {
                    JSONObject jsonObject = (JSONObject) responseJsonArray.get(i);

                    // Per-item failures are logged and the loop goes on, so one bad entry never
                    // stops the rest from being stored; once tables were recreated, a skipped item
                    // is simply absent.
                    try
                    {
                        PackageModel packageModel = null;
                        PackageHelper packageHelper = new PackageHelper();

                        // parsePackage is called with -1 and true here; a null result is skipped
                        // rather than stored.
                        packageModel = packageHelper.parsePackage(-1L, jsonObject, true);
                        if(packageModel != null)
                        {
                            packageHelper.storePackage(packageModel);
                        }
                    }
                    catch(SQLException e)
                    {
                        Log.e("SQLException - Artwork", ""+e.getMessage());
                    }
                    catch(Exception e)
                    {
                        Log.e("Exception - Artwork", ""+e.getMessage());
                    }
                }
            }
            finally
            {
                // Runs even if parsing throws, pairing the getHelper call above; that call sits
                // outside the try, so if it fails there is nothing to release.
                OpenHelperManager.releaseHelper();
            }
        }
        else
        {
            responseMessage = responseJsonObject.getString("error");
        }

        return responseMessage;
    }

    private boolean isInvalidResponse(JSONObject responseJsonObject) throws JSONException
    {
        boolean isInvalidResponse = false;

        if(responseJsonObject.has("error"))
        {
            isInvalidResponse = true;
        }

        return isInvalidResponse;
    }

    /**
     * Deletes every StandalonePackageModel and its pages. It first queries all packages under one
     * helper and releases it, then for each package deletes each page and then the package, each
     * delete under its own acquire and release pair. Failures are logged and the loops move on, so
     * one bad row does not stop the rest.
     */
    private void clearStandalonePackagesFromDb()
    {
        List<StandalonePackageModel> packages = null;

        DatabaseHelper helper = null;
        try
        {
            helper = OpenHelperManager.getHelper(ApplicationContextProvider.getContext(), DatabaseHelper.class);
            Dao<StandalonePackageModel, Object> packageDao = helper.getDao(StandalonePackageModel.class);

            // If this query throws, packages stays null and nothing below runs.
            packages = packageDao.queryForAll();

            if(packageDao != null)
            {
                packageDao.clearObjectCache();
                packageDao.closeLastIterator();
            }
        }
        catch(SQLException e)
        {
            Log.e("PackageListService:SQLException", ""+e.getMessage());
        }
        catch(Exception e)
        {
            Log.e("PackageListService:Exception", ""+e.getMessage());
        }
        finally
        {
            if(helper != null)
            {
                OpenHelperManager.releaseHelper();
            }
        }

        // The logged number is the count queried; it is written before any delete runs.
        if(packages != null)
        {
            Log.i("ClearingStandalonePackagesFromDb", packages.size()+" packages deleted");

            for(int index = 0; index < packages.size(); index++)
            {
                // Guards each package, so a failure with one package moves on to the next.
                try
                {
                    StandalonePackageModel packageModel = packages.get(index);
                    // Pages are deleted one by one before their package; a null page list goes
                    // straight to the package delete.
                    List<PageModel> pages = packageModel.getPages();

                    if(pages != null)
                    {
                        for(int pageIndex = 0; pageIndex < pages.size(); pageIndex++)
                        {
                            // Guards each page, so a failure with one page moves on to the next.
                            try
                            {
                                PageModel pageModel = pages.get(pageIndex);
                                // The image and thumbnail file references are cleared on the
                                // in-memory object just before its row is deleted.
                                pageModel.setImageBitmapFile(null);
                                pageModel.setThumbnailByteFile(null);

                                DatabaseHelper databaseHelper = null;
                                try
                                {
                                    databaseHelper = OpenHelperManager.getHelper(ApplicationContextProvider.getContext(), DatabaseHelper.class);
                                    Dao<PageModel, Object> pageDao = databaseHelper.getDao(PageModel.class);

                                    // delete matches the row by the model's id; a row already gone
                                    // deletes nothing.
                                    pageDao.delete(pageModel);

                                    if(pageDao != null)
                                    {
                                        pageDao.clearObjectCache();
                                        pageDao.closeLastIterator();
                                    }
                                }
                                catch(SQLException e)
                                {
                                    Log.e("PackageListService:SQLException", ""+e.getMessage());
                                }
                                catch(Exception e)
                                {
                                    Log.e("PackageListService:Exception", ""+e.getMessage());
                                }
                                finally
                                {
                                    if(databaseHelper != null)
                                    {
                                        OpenHelperManager.releaseHelper();
                                    }
                                }
                            }
                            catch(Exception e)
                            {
                                Log.e("PackageListService:Exception", ""+e.getMessage());
                            }

                        }
                    }

                    DatabaseHelper databaseHelper = null;
                    try
                    {
                        // The package's page list and function id are reset on the object before
                        // its row is deleted; its page rows were handled above.
                        packageModel.setPages(null);
                        packageModel.setFunctionId(StandalonePackageModel.PACKAGE_FUNCTION_ID_DEFAULT);

                        databaseHelper = OpenHelperManager.getHelper(ApplicationContextProvider.getContext(), DatabaseHelper.class);
                        Dao<StandalonePackageModel, Object> standalonePackageDao = databaseHelper.getDao(StandalonePackageModel.class);

                        standalonePackageDao.delete(packageModel);

                        if(standalonePackageDao != null)
                        {
                            standalonePackageDao.clearObjectCache();
                            standalonePackageDao.closeLastIterator();
                        }
                    }
                    catch(SQLException e)
                    {
                        Log.e("PackageListServiceSQLException", ""+e.getMessage());
                    }
                    catch(Exception e)
                    {
                        Log.e("PackageListService:Exception", ""+e.getMessage());
                    }
                    finally
                    {
                        if(databaseHelper != null)
                        {
                            OpenHelperManager.releaseHelper();
                        }
                    }
                }
                catch(Exception e)
                {
                    Log.e("PackageListService:Exception", ""+e.getMessage());
                }
            }
        }
    }
}
