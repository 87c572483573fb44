/*
 * Parses one page of all sources into SourcesHolder: page zero replaces the stored list and later
 * pages append, while the new list holds only this page. Each source is stored with its packages
 * cleared. Returns null on success, the server's error text, or a generic message when an item
 * lacks an id or name.
 */
package com.ixnelin.muse.webservices.parsers;

import com.ixnelin.muse.R;
import com.ixnelin.muse.holders.SourcesHolder;
import com.ixnelin.muse.models.SourceModel;
import com.ixnelin.muse.utils.ApplicationContextProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSourcesAllParser
{
    public String parseResponse(int pageCount, JSONObject responseJsonObject) throws JSONException, Exception
    {
        String responseMessage = null;

        if(pageCount == 0)
        {
            // Cleared before the error check, so a failing first page leaves both lists empty.
            SourcesHolder.getInstance().clearAllSources();
            SourcesHolder.getInstance().clearNewAllSources();
        }

        if(!isInvalidResponse(responseJsonObject))
        {
            JSONArray responseJsonArray = responseJsonObject.getJSONArray("response");
            List<SourceModel> sources = new ArrayList<SourceModel>();

            sources.clear();

            for (int i = 0; i < responseJsonArray.length(); i++)
            {
                JSONObject jsonObject = (JSONObject) responseJsonArray.get(i);

                // One item without "Id" or "Name" ends the whole page at once: nothing from this
                // page is stored, and on page zero the lists stay cleared.
                if(!isValidResponse(jsonObject))
                {
                    return ApplicationContextProvider.getContext().getString(R.string.label_unable_to_connect);
                }

                SourceHelper sourceHelper = new SourceHelper();
                // There is no per-item catch here, so a parse failure, or a first item of page
                // zero without "Count", throws out of the method.
                SourceModel sourceModel = sourceHelper.parseSource(jsonObject, false);

                if(pageCount == 0 && i == 0)
                {
                    SourcesHolder.getInstance().setCountOfTotalAllSources(jsonObject.getInt("Count"));
                }

                if(sourceModel != null)
                {
                    // Each listed source is stored with no packages attached.
                    sourceModel.setPackages(null);
                    sources.add(sourceModel);
                }
            }

            if(pageCount == 0)
            {
                SourcesHolder.getInstance().setAllSources(sources);
            }
            else
            {
                SourcesHolder.getInstance().addAllSources(sources);
            }

            SourcesHolder.getInstance().setNewAllSources(sources);
        }
        else
        {
            responseMessage = responseJsonObject.getString("error");
        }

        return responseMessage;
    }

    private boolean isValidResponse(JSONObject responseJsonObject)
    {
        boolean isValidResponse = false;

        if(responseJsonObject.has("Id") && responseJsonObject.has("Name"))
        {
            isValidResponse = true;
        }

        return isValidResponse;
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
