/*
 * Builds a SourceModel from a source JSON object, where only Id is required and every other field
 * is set when present. Nested packages are parsed by PackageHelper with this source's id and the
 * insert flag passed through, so insert mode also writes their pages to the database. Ranks, views
 * and the artwork count are kept as strings, and every source starts unselected.
 */
package com.ixnelin.muse.webservices.parsers;

import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.SourceModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SourceHelper {
	public SourceModel parseSource(JSONObject responseJsonObject, boolean insert) throws JSONException, Exception
	{
		SourceModel sourceModel = new SourceModel();
		
		sourceModel.setId(responseJsonObject.getLong("Id"));
		
		if (responseJsonObject.has("Name"))
		{
			sourceModel.setName(responseJsonObject.getString("Name"));
		}
		
		if (responseJsonObject.has("Email"))
		{
			sourceModel.setEmail(responseJsonObject.getString("Email"));
		}
		
		if (responseJsonObject.has("WebSite"))
		{
			sourceModel.setWebsite(responseJsonObject.getString("WebSite"));
		}
		
		if (responseJsonObject.has("UserName"))
		{
			sourceModel.setUserName(responseJsonObject.getString("UserName"));
		}
		
		if (responseJsonObject.has("Profile"))
		{
			sourceModel.setProfilePicUrl(responseJsonObject.getString("Profile"));
		}
		
		if (responseJsonObject.has("Category"))
		{
			sourceModel.setCategoryId(responseJsonObject.getString("Category"));
		}
		
		if (responseJsonObject.has("CategoryDesc"))
		{
			sourceModel.setCategoryDesc(responseJsonObject.getString("CategoryDesc"));
		}
		
		if (responseJsonObject.has("Packages"))
		{
			// A JSON null gives a null package list, a missing key leaves the list untouched, and
			// an empty array gives an empty list.
			if (responseJsonObject.isNull("Packages"))
			{
				sourceModel.setPackages(null);
			}
			else
			{
				JSONArray packagesJsonArray = responseJsonObject.getJSONArray("Packages");
				
				if (packagesJsonArray != null)
				{
					PackageHelper packageHelper = null;
					List<PackageModel> packages = new ArrayList<PackageModel>();
					
					// Unlike the per-page parser, a package that fails here throws out of
					// parseSource, so the whole source is lost.
					for (int i=0; i < packagesJsonArray.length(); i++)
					{
						packageHelper = new PackageHelper();
						packages.add(packageHelper.parsePackage(sourceModel.getId(), (JSONObject)packagesJsonArray.get(i), insert));
					}
					
					sourceModel.setPackages(packages);
				}
				else
				{
					sourceModel.setPackages(null);
				}
			}
		}
		
		if (responseJsonObject.has("CategoryRank"))
		{
			sourceModel.setRankInCategory(responseJsonObject.getString("CategoryRank"));
		}
		
		if (responseJsonObject.has("MuseRank"))
		{
			sourceModel.setRankInMuse(responseJsonObject.getString("MuseRank"));
		}
		
		if (responseJsonObject.has("Views"))
		{
			sourceModel.setViewsCount(responseJsonObject.getString("Views"));
		}
		
		if (responseJsonObject.has("ArtWorks"))
		{
			// The ArtWorks value is stored as the source's package count.
			sourceModel.setPackagesCount(responseJsonObject.getString("ArtWorks"));
		}
		
		if (responseJsonObject.has("AboutMe"))
		{
			sourceModel.setAboutMe(responseJsonObject.getString("AboutMe"));
		}
		
		sourceModel.setSelected(false);
		
		return sourceModel;
	}
}
