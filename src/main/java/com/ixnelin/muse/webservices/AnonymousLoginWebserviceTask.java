/*
 * POSTs an empty JSON body to android_token, with the device resolution as a query parameter, and
 * hands the reply to LoginParser. The parser's string becomes the task result. The constructor
 * clears the stored session, so no earlier token survives into the request. abort stops the base
 * task and, once the request has started, its connection.
 */
package com.ixnelin.muse.webservices;

import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.utils.DisplayHelper;
import com.ixnelin.muse.webservices.libraries.HttpPostConnection;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;
import com.ixnelin.muse.webservices.libraries.ServerConnectionUtil;
import com.ixnelin.muse.webservices.parsers.LoginParser;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AnonymousLoginWebserviceTask extends NetworkAsyncTask<Void, Void, String> {

	private HttpPostConnection httpConnection;

	public AnonymousLoginWebserviceTask() {
		super();
		// Clearing happens at construction, not when the request runs, so the session is emptied
		// even if the task is never executed.
		ApplnSessionHolder.getInstance().clearSession();
	}

	@Override
	public void abort() {
		super.abort();
		// httpConnection is only created inside doNetworkAction, so it is still null if abort
		// comes before the request starts.
		if (httpConnection != null) {
			httpConnection.abort();
		}
	}

	@Override
	protected String doNetworkAction() throws IOException, JSONException,
			Exception {
		JSONObject jsonResponse;

			httpConnection = new HttpPostConnection();
			String response = httpConnection.execute("android_token?res="
					+ getDeviceResolution(), null, getInputJson());
			// The parser always receives a JSONObject: an error reply's trimmed text goes under
			// "error", and any other reply is parsed as a JSON object.
			if (ServerConnectionUtil.isErrorServerConnection(response)) {
				jsonResponse = new JSONObject();
				jsonResponse.put("error", response.toString().trim());

			} else {
				jsonResponse = new JSONObject(response);
			}
			// The true flag is passed on to the parser unchanged.
			return new LoginParser().parseAndStoreResponse(jsonResponse, true);


	}

	private String getDeviceResolution() {
		return new DisplayHelper().getDisplayResolution();
	}

	/**
	 * The body is an empty JSON object; the only input travels in the query string.
	 */
	private JSONObject getInputJson() throws JSONException, Exception  {
		JSONObject inputJson = new JSONObject();
		return inputJson;
	}

}
