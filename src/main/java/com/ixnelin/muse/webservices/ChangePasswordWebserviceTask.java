/*
 * POSTs the old and new password as JSON to users/password, authorised by the current session
 * token in an X-Authorization header. The reply goes to ChangePasswordParser, whose string becomes
 * the task result. The passwords are fixed at construction, but the token is read only when
 * doNetworkAction runs, so a session must be stored by then. abort cancels the base task and, once
 * created, the connection.
 */
package com.ixnelin.muse.webservices;

import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.webservices.libraries.HttpPostConnection;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;
import com.ixnelin.muse.webservices.libraries.ServerConnectionUtil;
import com.ixnelin.muse.webservices.parsers.ChangePasswordParser;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordWebserviceTask extends NetworkAsyncTask<Void, Void, String> {

	private HttpPostConnection httpConnection;
	private String oldPassword;
	private String newPassword;

	public ChangePasswordWebserviceTask(String oldPassword, String newPassword) {
		super();
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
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

			httpConnection = new HttpPostConnection();
			Header[] headers = new Header[1];
			// Because the token is read at request time, a session replaced after construction is
			// the one used.
			headers[0] = new BasicHeader("X-Authorization", ApplnSessionHolder.getInstance().getSession().getToken());
			String response = httpConnection.execute("users/password", headers, getInputJson());
			// Error replies are wrapped under "error". Any other reply must parse as a JSON
			// object, or the JSONException ends the call before the parser runs.
			if (ServerConnectionUtil.isErrorServerConnection(response)) {
				jsonResponse = new JSONObject();
				jsonResponse.put("error", response.toString().trim());

			} else {
				jsonResponse = new JSONObject(response);
			}
			return new ChangePasswordParser().parseAndStoreResponse(jsonResponse);
		
	}

	private JSONObject getInputJson() throws JSONException, Exception  {
		JSONObject inputJson = new JSONObject();
		// The body becomes {"OldPassword": old, "NewPassword": new}, with the strings given to the
		// constructor.
		inputJson.put("OldPassword", oldPassword);
		inputJson.put("NewPassword", newPassword);
		return inputJson;
	}

}
