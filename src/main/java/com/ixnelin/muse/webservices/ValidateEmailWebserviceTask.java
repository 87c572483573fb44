/*
 * Checks an email with the server by POSTing {"Email": email} to users/email/ with no headers, and
 * returns what ValidateUsernameEmailParser makes of the response. abort stops the task, and also
 * the connection once doNetworkAction has created it.
 */
package com.ixnelin.muse.webservices;

import com.ixnelin.muse.webservices.libraries.HttpPostConnection;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;
import com.ixnelin.muse.webservices.libraries.ServerConnectionUtil;
import com.ixnelin.muse.webservices.parsers.ValidateUsernameEmailParser;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateEmailWebserviceTask extends
		NetworkAsyncTask<Void, Void, String>
{
	private String email = null;

	private HttpPostConnection httpConnection;

	public ValidateEmailWebserviceTask(String email)
	{
		this.email = email;
	}

	@Override
	public void abort()
	{
		super.abort();
		if (this.httpConnection != null)
		{
			this.httpConnection.abort();
		}
	}

	@Override
	protected String doNetworkAction() throws IOException, JSONException,
			Exception
	{
		this.httpConnection = new HttpPostConnection();		
		String responseString = this.httpConnection.execute("users/email/", null, this.getInputJson());

		JSONObject responseJsonObject = new JSONObject();
		
		// Connection errors go under "error", and a body that is not valid JSON is kept raw under
		// "response". Either way the parser receives an object instead of the task failing on a
		// parse exception.
		if(ServerConnectionUtil.isErrorServerConnection(responseString)) {
			responseJsonObject.put("error", responseString.toString().trim());
		} else {
			try
			{
				responseJsonObject = new JSONObject(responseString);
			}
			catch(Exception ex)
			{
				responseJsonObject.put("response", responseString.toString());
			}		
		}

		return new ValidateUsernameEmailParser()
				.parseResponse(responseJsonObject);
	}

	private JSONObject getInputJson() throws JSONException, Exception
	{
		JSONObject inputJson = new JSONObject();
		// The key is "Email" with a capital E; a null email goes in with the key left out, since
		// JSONObject.put with null removes the key.
		inputJson.put("Email", this.email);
		return inputJson;
	}
}
