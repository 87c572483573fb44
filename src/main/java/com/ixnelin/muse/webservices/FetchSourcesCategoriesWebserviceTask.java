/*
 * Fetches a page of source categories with a GET to categories?index=..., authorised by the
 * session token. The reply is normalised into a single JSONObject and passed to
 * FetchSourceCategoriesParser, whose string is the task result. Unlike the other paged fetches,
 * the index is used only in the request; the parser receives just the JSON.
 */
package com.ixnelin.muse.webservices;

import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.webservices.libraries.HttpGetConnection;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;
import com.ixnelin.muse.webservices.libraries.ServerConnectionUtil;
import com.ixnelin.muse.webservices.parsers.FetchSourceCategoriesParser;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSourcesCategoriesWebserviceTask extends NetworkAsyncTask<Void, Void, String> {

	private HttpGetConnection httpConnection;
	/**
	 * This field is visible within the package; the constructor sets it and the request reads it.
	 */
	int index = 0;

	public FetchSourcesCategoriesWebserviceTask(int index) {
		// There is no explicit super() here; Java inserts the no-argument call anyway.
		this.index = index;
	}

	@Override
	public void abort() {
		super.abort();
		if (httpConnection != null) {
			httpConnection.abort();
		}
	}

	@Override
	protected String doNetworkAction() throws IOException, JSONException,
			Exception {
		JSONObject jsonResponse;

			httpConnection = new HttpGetConnection();
			Header[] headers = new Header[1];
			headers[0] = new BasicHeader("X-Authorization", ApplnSessionHolder.getInstance().getSession().getToken());
			// Integer.toString gives the same text as concatenation; for example, index 3 gives
			// categories?index=3.
			String response = httpConnection.execute("categories?index=" + Integer.toString(index), headers);
			// The reply becomes {"error": text}, {"response": [...]} for an array body, or the
			// body's own object.
			jsonResponse = new JSONObject();
			if (ServerConnectionUtil.isErrorServerConnection(response)) {
				jsonResponse.put("error", response.toString().trim());
			} else {
				try {
					JSONArray jsonArray =  new JSONArray(response);
					jsonResponse.put("response", jsonArray);
				} catch (Exception e) {
					jsonResponse = new JSONObject(response);
				}
			}
			return new FetchSourceCategoriesParser().parseResponse(jsonResponse);

	}

}
