/*
 * Parses one page of source search results into SourcesHolder's searched-source list. Offset 0
 * clears both the searched and new-searched lists, replaces the list, and reads the total from the
 * first result's Count; other offsets append. Each source is kept with its packages set to null,
 * and the page is also recorded as the new searched sources.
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

public class FetchSourcesSearchedParser {
	public String parseResponse(int offset, JSONObject responseJsonObject) throws JSONException, Exception
	{
		String errorMsg = null;
		
		if (offset == 0)
		{
			SourcesHolder.getInstance().clearSearchedSources();
			SourcesHolder.getInstance().clearNewSearchedSources();
		}
		
		if (!isInvalidResponse(responseJsonObject))
		{
			JSONObject sourceJsonObject = null;
			JSONArray responseJsonArray = responseJsonObject.getJSONArray("response");
			List<SourceModel> sourcesSearched = new ArrayList<SourceModel>();
			
			for (int i=0; i < responseJsonArray.length(); i++)
			{
				sourceJsonObject = (JSONObject)responseJsonArray.get(i);
				
				// An element is accepted only if it has both Id and Name; the first element
				// lacking them returns the unable-to-connect label at once, so nothing from this
				// page is stored and, on offset 0, the holder stays cleared.
				if (isValidResponse(sourceJsonObject))
				{
					SourceHelper sourceHelper = new SourceHelper();
					
					SourceModel sourceModel = sourceHelper.parseSource(sourceJsonObject, false);
					
					if ((offset == 0) && (i == 0))
					{
						SourcesHolder.getInstance().setCountOfTotalSearchedSources(sourceJsonObject.getInt("Count"));
					}
					
					// Clear the packages of the current source.
					sourceModel.setPackages(null);
					
					sourcesSearched.add(sourceModel);
				}
				else
				{
					return ApplicationContextProvider.getContext().getString(R.string.label_unable_to_connect);
				}
			}
			
			// An empty array on any page resets the total to zero, even when earlier pages had
			// results.
			if (responseJsonArray.length() <= 0)
			{
				SourcesHolder.getInstance().setCountOfTotalSearchedSources(0);
			}
			
			if (offset == 0)
			{
				SourcesHolder.getInstance().setSearchedSources(sourcesSearched);
			}
			else
			{
				SourcesHolder.getInstance().addSearchedSources(sourcesSearched);
			}
			
			// Store the newly downloaded searched sources.
			SourcesHolder.getInstance().setNewSearchedSources(sourcesSearched);
		}
		else
		{
			// The server's error text becomes the return value; a successful parse returns null.
			errorMsg = responseJsonObject.getString("error");
		}
		
		return errorMsg;
	}
	
	private boolean isValidResponse(JSONObject responseJsonObject)
	{
		if (responseJsonObject.has("Id") && responseJsonObject.has("Name"))
		{
			return true;
		}
		
		return false;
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
