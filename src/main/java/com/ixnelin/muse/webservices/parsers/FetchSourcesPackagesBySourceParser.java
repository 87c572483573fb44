/*
 * Parses one page of a package listing for the currently selected source and writes it into
 * whichever shared source list that source came from. The target list is chosen by the source type
 * string held in SourceHolder, and SourceHolder's position (plus SourceCategoryHolder's position
 * for category lists) picks the entry in it. An offset of zero marks the first page: it empties
 * the source's packages and SourceHolder's new-package list before parsing, replaces the package
 * list rather than appending to it, and takes the total package count from the first package
 * object. Each page's parsed packages are also stored in SourceHolder as the new packages.
 */
package com.ixnelin.muse.webservices.parsers;

import android.util.Log;

import com.ixnelin.muse.holders.SourceCategoryHolder;
import com.ixnelin.muse.holders.SourceHolder;
import com.ixnelin.muse.holders.SourcesHolder;
import com.ixnelin.muse.models.PackageModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSourcesPackagesBySourceParser {
	/**
	 * Read afresh at the start of every parse, so the reset step and the store step below always
	 * target the same list.
	 */
	private String sourceType = null;
	
	public String parseResponse(int offset, JSONObject responseJsonObject) throws JSONException, Exception
	{
		sourceType = SourceHolder.getInstance().getSourceType();
		
		// Offset 0 is the first page; any other offset appends to whatever earlier pages left in
		// the list.
		if (offset == 0)
		{
			// Set the Packages of the Source as null in its corresponding Sources list waiting for the next response data.
			if (sourceType.equals("MYPROFILE_ALL"))
			{
				SourceHolder.getInstance().getSource().setPackages(null);
			}
			else if (sourceType.equals("ALL"))
			{
				SourcesHolder.getInstance().getAllSources().get(SourceHolder.getInstance().getPosition()).setPackages(null);
			}
			else if (sourceType.equals("By Category"))
			{
				SourcesHolder.getInstance().getSourcesByCategory(SourceCategoryHolder.getInstance().getPosition()).get(SourceHolder.getInstance().getPosition()).setPackages(null);
			}
			else if (sourceType.equals("Search"))
			{
				SourcesHolder.getInstance().getSearchedSources().get(SourceHolder.getInstance().getPosition()).setPackages(null);
			}
			
			// Clear the newly downloaded packages, if any.
			SourceHolder.getInstance().clearNewPackages();
		}
		
		// An object with an "error" key skips parsing and returns that error text; the reset above
		// has already run by then on a first page. A successful parse returns null.
		if (!isInvalidResponse(responseJsonObject))
		{
			JSONObject packageJsonObject = null;
			JSONArray responseJsonArray = responseJsonObject.getJSONArray("response");
			List<PackageModel> packagesBySource = new ArrayList<PackageModel>();
			
			for (int i=0; i < responseJsonArray.length(); i++)
			{
				packageJsonObject = (JSONObject)responseJsonArray.get(i);
				
				try {
					PackageHelper packageHelper = new PackageHelper();
					
					// Passing false means pages are not written to the database; instead cover
					// thumbnails are queued for download by PackageHelper.
					PackageModel packageModel = packageHelper.parsePackage(-1l, packageJsonObject, false);
					
					if (packageModel != null)
					{
						// The total is taken only from the first element of the first page, and
						// only if that element parsed, so a failing first package leaves the
						// previous count in place.
						if ((offset == 0) && (i == 0))
						{
							SourceHolder.getInstance().setCountOfTotalPackages(packageJsonObject.getInt("Count"));
						}
						
						packagesBySource.add(packageModel);
					}
				}
				catch (Exception e) {
					Log.e("Exception - Package", ""+e.getMessage());
				}
			}
			
			// Assign the packages of the Source to its corresponding source list in accord to the request.
			if (sourceType.equals("MYPROFILE_ALL"))
			{
				if (offset == 0)
				{
					SourceHolder.getInstance().getSource().setPackages(packagesBySource);
				}
				else
				{
					SourceHolder.getInstance().getSource().addPackages(packagesBySource);
				}
			}
			else if (sourceType.equals("ALL"))
			{
				if (offset == 0)
				{
					SourcesHolder.getInstance().getAllSources().get(SourceHolder.getInstance().getPosition()).setPackages(packagesBySource);
				}
				else
				{
					SourcesHolder.getInstance().getAllSources().get(SourceHolder.getInstance().getPosition()).addPackages(packagesBySource);
				}
			}
			else if (sourceType.equals("By Category"))
			{
				if (offset == 0)
				{
					SourcesHolder.getInstance().getSourcesByCategory(SourceCategoryHolder.getInstance().getPosition()).get(SourceHolder.getInstance().getPosition()).setPackages(packagesBySource);
				}
				else
				{
					SourcesHolder.getInstance().getSourcesByCategory(SourceCategoryHolder.getInstance().getPosition()).get(SourceHolder.getInstance().getPosition()).addPackages(packagesBySource);
				}
			}
			else if (sourceType.equals("Search"))
			{
				if (offset == 0)
				{
					SourcesHolder.getInstance().getSearchedSources().get(SourceHolder.getInstance().getPosition()).setPackages(packagesBySource);
				}
				else
				{
					SourcesHolder.getInstance().getSearchedSources().get(SourceHolder.getInstance().getPosition()).addPackages(packagesBySource);
				}
			}
			
			
			// Store the newly downloaded packages for the current source.
			SourceHolder.getInstance().setNewPackages(packagesBySource);
		}
		else
		{
			return responseJsonObject.getString("error");
		}
		
		return null;
	}
	
	private boolean isInvalidResponse(JSONObject responseJsonObject) throws JSONException
	{
		if (responseJsonObject.has("error"))
		{
			return true;
		}
		
		return false;
	}
}
