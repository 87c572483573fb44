/*
 * Extracts the Path string from the response to an image CDN URL update. The method returns null
 * whenever Path is absent, including when the response carries an "error" key.
 */
package com.ixnelin.muse.webservices.parsers;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateImageCdnUrlParser {
	public String parseAndStoreResponse(JSONObject responseJsonObject) throws JSONException, Exception
	{
		String path = null;
		
		if (isValidResponse(responseJsonObject))
		{
			path = responseJsonObject.getString("Path");
		}
		else if (isInvalidResponse(responseJsonObject))
		{
			
		}
		
		return path;
	}
	
	private boolean isValidResponse(JSONObject responseJsonObject)
	{
		if (responseJsonObject.has("Path"))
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
