/*
 * Parses a list of categories through CategoryHelper and appends them to SourcesHolder, or
 * installs them as its list when none exists yet. Returns null on success or the server's error
 * text.
 */
package com.ixnelin.muse.webservices.parsers;

import android.util.Log;

import com.ixnelin.muse.holders.SourcesHolder;
import com.ixnelin.muse.models.CategoryModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSourceCategoriesParser
{
    public String parseResponse(JSONObject responseJsonObject) throws JSONException, Exception
    {
        String responseMessage = null;

        if(!isInvalidResponse(responseJsonObject))
        {
            JSONArray responseJsonArray = responseJsonObject.getJSONArray("response");
            List<CategoryModel> categories = new ArrayList<CategoryModel>();

            for (int i = 0 ; i < responseJsonArray.length() ; i++)
            {
                JSONObject jsonObject = (JSONObject) responseJsonArray.get(i);

                try
                {
                    CategoryHelper categoryHelper = new CategoryHelper();
                    CategoryModel categoryModel = null;

                    // The loop index is passed as CategoryHelper's pageCount, so only the first
                    // item's "Count" is recorded as the total category count.
                    categoryModel = categoryHelper.parseCategory(jsonObject, i);
                    if(categoryModel != null)
                    {
                        categories.add(categoryModel);
                    }
                }
                catch(Exception e)
                {
                    // A malformed item is logged and skipped; the others still load.
                    Log.e("Exception - Category", ""+e.getMessage());
                }
            }

            List<CategoryModel> categoriesFromHolder = SourcesHolder.getInstance().getCategories();
            if(categoriesFromHolder == null)
            {
                SourcesHolder.getInstance().setCategories(categories);
            }
            else
            {
                // Nothing here clears the held categories, so each successful call adds to what
                // earlier calls stored; an empty response with an existing list changes nothing.
                SourcesHolder.getInstance().getCategories().addAll(categories);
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
}
