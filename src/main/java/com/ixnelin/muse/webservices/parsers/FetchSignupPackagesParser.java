/*
 * Parses one page of signup thumbnails into SignupHolder, keeping each item's id and CDN URL.
 * Paging starts at 1, so position 1 replaces the stored list and higher positions append, while
 * the new list holds only this page. Returns null on success or the server's error text.
 */
package com.ixnelin.muse.webservices.parsers;

import android.util.Log;

import com.ixnelin.muse.holders.SignupHolder;
import com.ixnelin.muse.models.SignupPackageModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSignupPackagesParser
{
    public String parseResponse(int position, JSONObject responseJsonObject) throws JSONException, Exception
    {
        String responseMessage = null;

        if(position == 1)
        {
            // Cleared before the error check, so an error on the first page leaves the list empty.
            SignupHolder.getInstance().clearPackages();
        }

        if(!isInvalidResponse(responseJsonObject))
        {
            JSONArray responseJsonArray = responseJsonObject.getJSONArray("response");
            List<SignupPackageModel> packages = new ArrayList<SignupPackageModel>();

            packages.clear();

            for (int i = 0; i < responseJsonArray.length(); i++)
            {
                JSONObject jsonObject = (JSONObject) responseJsonArray.get(i);

                try
                {
                    SignupPackageModel packageModel = new SignupPackageModel();

                    // Both "Id" and "CDNUrl" are required; an item missing either is logged and
                    // skipped.
                    packageModel.setId(jsonObject.getLong("Id"));
                    packageModel.setThumbnailCdnUrl(jsonObject.getString("CDNUrl"));

                    if(position == 1 && i == 0)
                    {
                        // Only the first item of page 1 sets the total count and a starting
                        // position, which is 1 when "Position" is absent. If "Count" is missing,
                        // getInt throws, so the position is not set and that item is dropped.
                        SignupHolder.getInstance().setCountOfTotalPackages(jsonObject.getInt("Count"));
                        if(jsonObject.has("Position"))
                        {
                            SignupHolder.getInstance().setPosition(jsonObject.getInt("Position"));
                        }
                        else
                        {
                            SignupHolder.getInstance().setPosition(1);
                        }
                    }

                    packages.add(packageModel);
                }
                catch(Exception e)
                {
                    Log.e("Exception - SignupArtwork", ""+e.getMessage());
                }
            }

            if(position == 1)
            {
                SignupHolder.getInstance().setPackages(packages);
            }
            else
            {
                SignupHolder.getInstance().addPackages(packages);
            }

            // e.g. position 3 returning 12 items leaves exactly those 12 here.
            SignupHolder.getInstance().setNewPackages(packages);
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
