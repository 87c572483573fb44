/*
 * Callback contract delivering a JSON array, raw file bytes, or a JSON error array.
 */
package com.ixnelin.muse.webservices.libraries;

import org.json.JSONArray;

public interface APIListener{

	void onResponseJsonReceived(JSONArray jsonResponse);
	void onResponseFileReceived(byte[] responseFileBytes);
	void onFailedToGetResponse(JSONArray errorMessage);
}
