/*
 * Parses one page of sources for the category at SourceCategoryHolder's position into that
 * category's slot in SourcesHolder. Page zero replaces the stored list and later pages append,
 * while the new list holds only this page. Returns null on success or the server's error text.
 */
package com.ixnelin.muse.webservices.parsers;

import android.util.Log;

import com.ixnelin.muse.holders.SourceCategoryHolder;
import com.ixnelin.muse.holders.SourcesHolder;
import com.ixnelin.muse.models.SourceModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSourcesByCategoryParser
{
    public String parseResponse(int pageCount, JSONObject responseJsonObject) throws JSONException, Exception
    {
        String responseMessage = null;

        if(pageCount == 0)
        {
            // The category position is read afresh on every holder call, so it must stay the same
            // for the whole parse or the page would be split across categories.
            SourcesHolder.getInstance().clearSourcesByCategory(SourceCategoryHolder.getInstance().getPosition());
            SourcesHolder.getInstance().clearNewSourcesByCategory(SourceCategoryHolder.getInstance().getPosition());
        }

        if(!isInvalidResponse(responseJsonObject))
        {
            JSONArray responseJsonArray = responseJsonObject.getJSONArray("response");
            List<SourceModel> sources = new ArrayList<SourceModel>();

            for (int i = 0 ; i < responseJsonArray.length() ; i++)
            {
                JSONObject jsonObject = (JSONObject) responseJsonArray.get(i);

                // A malformed item is logged and skipped; the others still load.
                try
                {
                    SourceHelper sourceHelper = new SourceHelper();
                    SourceModel sourceModel = sourceHelper.parseSource(jsonObject, false);
                    if(sourceModel != null)
                    {
                        if(pageCount == 0 && i == 0)
                        {
                            // Set only from item 0 of page zero and only if it parsed; if that
                            // item lacks "Count", getInt throws and the item is dropped too,
                            // leaving the total unset.
                            SourcesHolder.getInstance().setCountOfTotalSourcesByCategory(SourceCategoryHolder.getInstance().getPosition(), jsonObject.getInt("Count"));
                        }

                        sources.add(sourceModel);
                    }
                }
                catch(Exception e)
                {
                    Log.e("Exception - Artist", ""+e.getMessage());
                }
            }

            if(pageCount == 0)
            {
                SourcesHolder.getInstance().setSourcesByCategory(SourceCategoryHolder.getInstance().getPosition(), sources);
            }
            else
            {
                SourcesHolder.getInstance().addSourcesByCategory(SourceCategoryHolder.getInstance().getPosition(), sources);
            }

            // e.g. page 3 with 20 sources stores those 20 here and appends them to the category's
            // full list.
            SourcesHolder.getInstance().setNewSourcesByCategory(SourceCategoryHolder.getInstance().getPosition(), sources);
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
