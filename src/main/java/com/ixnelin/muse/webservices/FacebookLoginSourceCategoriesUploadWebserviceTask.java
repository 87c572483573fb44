/*
 * Uploads the packages selected in SignupHolder to fb/sources. The body carries the session id and
 * an array of the selected package ids, and the request carries the session token in
 * X-Authorization. The reply, or a wrapped error, goes to FacebookLoginParser together with the
 * current session, and the parser's string becomes the task result. SignupHolder must hold the
 * selection before the task runs, since the body is built only inside doNetworkAction.
 */
package com.ixnelin.muse.webservices;

import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.holders.SignupHolder;
import com.ixnelin.muse.webservices.libraries.HttpPostConnection;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;
import com.ixnelin.muse.webservices.libraries.ServerConnectionUtil;
import com.ixnelin.muse.webservices.parsers.FacebookLoginParser;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginSourceCategoriesUploadWebserviceTask extends
		NetworkAsyncTask<Void, Void, String> {

	private HttpPostConnection httpConnection;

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

			httpConnection = new HttpPostConnection();
			Header[] headers = new Header[1];
			headers[0] = new BasicHeader("X-Authorization", ApplnSessionHolder.getInstance().getSession().getToken());
			String response = httpConnection.execute("fb/sources", headers, getInputJson());
			if (ServerConnectionUtil.isErrorServerConnection(response)) {
				jsonResponse = new JSONObject();
				jsonResponse.put("error", response.toString().trim());

			} else {
				jsonResponse = new JSONObject(response);
			}
			// The parser receives the same held session whose token and id built the request.
			return new FacebookLoginParser().parseAndStoreResponse(jsonResponse, ApplnSessionHolder.getInstance().getSession());
			

	}

	private JSONObject getInputJson() throws JSONException, Exception  {
		JSONObject inputJson = new JSONObject();
		// "Id" is the held session's id, read at request time like the token.
		inputJson.put("Id", ApplnSessionHolder.getInstance().getSession().getId());
		inputJson.put("Packages", getPackages());
		return inputJson;
	}
	
	/**
	 * Only ids are sent, in selection order. For example, selected packages with ids 4 and 9 give
	 * [4, 9], and an empty selection gives an empty array. The holder is queried again on every
	 * pass, so each iteration re-reads the list's size.
	 */
	private JSONArray getPackages() {
		JSONArray packages = new JSONArray();
		
		for (int i = 0; i < SignupHolder.getInstance().getSelectedPackages().size(); i++) {
			packages.put(SignupHolder.getInstance().getSelectedPackages().get(i).getId());
		}
		return packages;
	}

}
