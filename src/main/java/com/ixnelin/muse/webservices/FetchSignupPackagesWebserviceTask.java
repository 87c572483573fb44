/*
 * Fetches one page of the slideshow with a GET to slideshow?index=..., which sends no
 * authorization header. The reply is normalised into a single JSONObject and handed with the index
 * to FetchSignupPackagesParser. No session is read, so the task can run with no session stored.
 */
package com.ixnelin.muse.webservices;

import com.ixnelin.muse.webservices.libraries.HttpGetConnection;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;
import com.ixnelin.muse.webservices.libraries.ServerConnectionUtil;
import com.ixnelin.muse.webservices.parsers.FetchSignupPackagesParser;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSignupPackagesWebserviceTask extends NetworkAsyncTask<Void, Void, String> {

	private HttpGetConnection httpConnection;
	/**
	 * The field defaults to 1, but the only constructor overwrites it.
	 */
	private int index = 1;

	public FetchSignupPackagesWebserviceTask(int index) {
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
		// The headers are null, so no X-Authorization token is sent.
		String response = httpConnection.execute("slideshow?index=" + index, null);

		jsonResponse = new JSONObject();
		// For example, a reply of [{...},{...}] becomes {"response":[{...},{...}]}. An error reply
		// becomes {"error": text}, and any other body must parse as an object.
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
		return new FetchSignupPackagesParser().parseResponse(index, jsonResponse);
	}

}
