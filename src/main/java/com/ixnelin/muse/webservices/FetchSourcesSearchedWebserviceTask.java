/*
 * Searches sources by text with a GET that puts the escaped search text in the path and the page
 * index in the query, authorised by the session token. Both values are fixed at construction. The
 * reply is normalised into a single JSONObject and handed with the index to
 * FetchSourcesSearchedParser, whose string becomes the task result. abort stops the base task and,
 * once created, the connection.
 */
package com.ixnelin.muse.webservices;

import android.net.Uri;

import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.webservices.libraries.HttpGetConnection;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;
import com.ixnelin.muse.webservices.libraries.ServerConnectionUtil;
import com.ixnelin.muse.webservices.parsers.FetchSourcesSearchedParser;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSourcesSearchedWebserviceTask extends NetworkAsyncTask<Void, Void, String> {

	private HttpGetConnection httpConnection;
	private int index = 0;
	/**
	 * This holds the raw search text; Uri.encode escapes it only at request time, so "world news"
	 * is sent as world%20news and a slash is sent as %2F.
	 */
	private String searchText;

	public FetchSourcesSearchedWebserviceTask(String searchText, int index) {
		super();
		this.searchText = searchText;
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
			// searchText becomes one encoded path segment. For example, "news" with index 0 gives
			// "sources/news?index=0".
			String response = httpConnection.execute("sources/" + Uri.encode(searchText) + "?index=" + index, headers);
			
			// A JSON array body is wrapped under "response" and an error reply under "error". Any
			// other body must parse as a JSON object, or the exception ends the call.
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
			
			
			// The parser gets the same index that was sent, together with the normalised reply.
			return new FetchSourcesSearchedParser().parseResponse(index, jsonResponse);

	}

}
