/*
 * Fetches the profile of the source held in SourceHolder with a GET that carries the session
 * token. The endpoint depends on SourceHolder's source type: MYPROFILE_ALL uses
 * source/profile_details, and any other type uses source/profile, each with the source's id as the
 * id parameter. The reply, or a wrapped error, goes to FetchSourceDetailsParser, whose string is
 * the task result.
 */
package com.ixnelin.muse.webservices;

import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.holders.SourceHolder;
import com.ixnelin.muse.webservices.libraries.HttpGetConnection;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;
import com.ixnelin.muse.webservices.libraries.ServerConnectionUtil;
import com.ixnelin.muse.webservices.parsers.FetchSourceDetailsParser;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSourceDetailsWebserviceTask extends NetworkAsyncTask<Void, Void, String> {

	private HttpGetConnection httpConnection;
	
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
			String type;
			// equals is called on the stored type, so SourceHolder must hold a non-null source
			// type, and a source, before the task runs.
			if (SourceHolder.getInstance().getSourceType().equals("MYPROFILE_ALL")) {
				type = "source/profile_details?id=";
			} else {
				type = "source/profile?id=";
			}
			
			String response = httpConnection.execute(type + SourceHolder.getInstance().getSource().getId(), headers);
			
			jsonResponse = new JSONObject();
			
				// Unlike the list tasks, a successful reply is parsed directly as a JSON object; a
				// JSON array body would throw here.
				if (ServerConnectionUtil.isErrorServerConnection(response)) {
					jsonResponse.put("error", response.toString().trim());
				} else {
					jsonResponse = new JSONObject(response);
				}
			
			
			return new FetchSourceDetailsParser().parseResponse(jsonResponse);

	}
	}
