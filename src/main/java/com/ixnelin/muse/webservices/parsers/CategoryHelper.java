/*
 * Turns one category JSON object into a CategoryModel, with required "Id" and "Name", an optional
 * icon URL, and, only when pageCount is zero, a total category count written into the shared
 * SourceHolder.
 */
package com.ixnelin.muse.webservices.parsers;

import com.ixnelin.muse.holders.SourceHolder;
import com.ixnelin.muse.models.CategoryModel;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryHelper
{
    public CategoryModel parseCategory(JSONObject categoryJsonObject, int pageCount) throws JSONException
    {
        CategoryModel categoryModel = new CategoryModel();

        categoryModel.setId(categoryJsonObject.getLong("Id"));
        categoryModel.setName(categoryJsonObject.getString("Name"));

        if(categoryJsonObject.has("CDNUrl"))
        {
            categoryModel.setIconUrl(categoryJsonObject.getString("CDNUrl"));
        }

        if(categoryJsonObject.has("Count") && pageCount == 0)
        {
            // "Count" arrives as a string, so Integer.parseInt throws NumberFormatException if it
            // is not numeric.
            SourceHolder.getInstance().setCountOfCategories(Integer.parseInt(categoryJsonObject.getString("Count")));
        }

        return categoryModel;
    }
}
