/*
 * Parses one page of the profile's package list into MyProfileHolder. Page zero replaces the
 * stored list and later pages append to it, while the "new" list holds only the latest page.
 * Returns null on success or the server's error text.
 */
package com.ixnelin.muse.webservices.parsers;

import android.util.Log;

import com.ixnelin.muse.holders.MyProfileHolder;
import com.ixnelin.muse.models.PackageModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchMyProfileAllPackagesParser
{
    public String parseResponse(int pageCount, JSONObject responseJsonObject) throws JSONException, Exception
    {
        String responseMessage = null;

        if(pageCount == 0)
        {
            // Cleared before the error check, so a failing first page leaves both lists empty.
            MyProfileHolder.getInstance().clearAllPackages();
            MyProfileHolder.getInstance().clearNewAllPackages();
        }

        if(!isInvalidResponse(responseJsonObject))
        {
            JSONArray responseJsonArray = responseJsonObject.getJSONArray("response");
            List<PackageModel> packages = new ArrayList<PackageModel>();

            for (int i = 0 ; i < responseJsonArray.length() ; i++)
            {
                JSONObject jsonObject = (JSONObject) responseJsonArray.get(i);

                try
                {
                    PackageModel packageModel = null;

                    PackageHelper packageHelper = new PackageHelper();
                    // Each item is parsed with -1 and false; an item that returns null or throws
                    // is skipped and the rest still load.
                    packageModel = packageHelper.parsePackage(-1L, jsonObject, false);
                    if(packageModel != null)
                    {
                        packageModel.setFunctionId(2);

                        if(pageCount == 0 && i == 0)
                        {
                            // The total is read from the first item of the first page; if it lacks
                            // "Count", getInt throws and that item is dropped as well, since the
                            // add comes after.
                            MyProfileHolder.getInstance().setCountOfTotalAllPackages(jsonObject.getInt("Count"));
                        }

                        packages.add(packageModel);
                    }
                }
                catch(Exception e)
                {
                    Log.e("Exception - Artwork", ""+e.getMessage());
                }
            }

            if(pageCount == 0)
            {
                MyProfileHolder.getInstance().setAllPackages(packages);
            }
            else
            {
                MyProfileHolder.getInstance().addAllPackages(packages);
            }

            // Holds only this call's items, e.g. page 2 with 10 items leaves exactly those 10
            // here, however many pages came before.
            MyProfileHolder.getInstance().setNewAllPackages(packages);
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
}
