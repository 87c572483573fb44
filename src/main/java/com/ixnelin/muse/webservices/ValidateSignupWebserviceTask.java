/*
 * Validates a username, email and auth id together by POSTing them as one JSON object to
 * users/validity with no headers. It returns what ValidateUsernameEmailParser makes of the
 * response. Responses are handled as in the single-field validation tasks: error strings go under
 * "error" and bodies that are not JSON go under "response". abort stops the task, and also the
 * connection if one has been opened.
 */
package com.ixnelin.muse.webservices;

import com.ixnelin.muse.webservices.libraries.HttpPostConnection;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;
import com.ixnelin.muse.webservices.libraries.ServerConnectionUtil;
import com.ixnelin.muse.webservices.parsers.ValidateUsernameEmailParser;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateSignupWebserviceTask extends NetworkAsyncTask<Void, Void, String>
{
		private String userName = null;

		private String email = null;

		private String authId = null;
		
		private HttpPostConnection httpConnection;

		public ValidateSignupWebserviceTask(String userName, String email,
				String authId)
		{
			this.userName = userName;
			this.email = email;
			this.authId = authId;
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
			String responseString = this.httpConnection.execute("users/validity", null, this.getInputJson());

			JSONObject responseJsonObject = new JSONObject();
			
			// Wrapping the error or the unparseable body keeps the parser as the only place that
			// turns a response into the returned message.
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
			inputJson.put("UserName", this.userName);
			// The auth id is sent under the key "Imeiid", not under a name taken from its field,
			// so the request key and the field name differ.
			inputJson.put("Imeiid", this.authId);
			inputJson.put("Email", this.email);
			return inputJson;
		}

}
