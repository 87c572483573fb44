/*
 * Fetches one page of saved packages with a GET to saved_packages. The request passes the page
 * index given at construction and the session token in X-Authorization. The reply is normalised
 * into a single JSONObject, and FetchMyProfileAllPackagesParser reads it together with the same
 * index. The parser's string is the task result.
 */
package com.ixnelin.muse.webservices;

import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.webservices.libraries.HttpGetConnection;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;
import com.ixnelin.muse.webservices.libraries.ServerConnectionUtil;
import com.ixnelin.muse.webservices.parsers.FetchMyProfileAllPackagesParser;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchMyProfileAllPackagesWebserviceTask extends NetworkAsyncTask<Void, Void, String> {

	private HttpGetConnection httpConnection;
	/**
	 * The page index is sent as the index query parameter and also handed to the parser.
	 */
	private int index = 0;

	public FetchMyProfileAllPackagesWebserviceTask(int index) {
		super();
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

			
			String response = httpConnection.execute("saved_packages?index=" + index, headers);
			
			// The reply takes one of three shapes: {"error": text} for an error reply,
			// {"response": [...]} when the body is a JSON array, or the body's own object
			// otherwise.
			jsonResponse = new JSONObject();
			if (ServerConnectionUtil.isErrorServerConnection(response)) {
				jsonResponse.put("error", response.toString().trim());
			} else {
				try {
					JSONArray jsonArray =  new JSONArray(response);
					jsonResponse.put("response", jsonArray);
				} catch (Exception e) {
					// If the body is neither an array nor an object, this second parse throws and
					// the task fails without reaching the parser.
					jsonResponse = new JSONObject(response);
				}
			}
			return new FetchMyProfileAllPackagesParser().parseResponse(index, jsonResponse);

	}
}
