/*
 * Fetches one page of packages for the source held in SourceHolder, using a GET authorised by the
 * session token. The source id and page index both go into the URL. The reply is normalised into a
 * single JSONObject and passed with the index to FetchSourcesPackagesBySourceParser, whose string
 * is the task result. SourceHolder must hold a source before the task runs.
 */
package com.ixnelin.muse.webservices;

import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.holders.SourceHolder;
import com.ixnelin.muse.webservices.libraries.HttpGetConnection;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;
import com.ixnelin.muse.webservices.libraries.ServerConnectionUtil;
import com.ixnelin.muse.webservices.parsers.FetchSourcesPackagesBySourceParser;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSourcesPackagesBySourceWebserviceTask extends NetworkAsyncTask<Void, Void, String> {

	private HttpGetConnection httpConnection;
	private int index = 0;

	public FetchSourcesPackagesBySourceWebserviceTask(int index) {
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
			// The source id is read from SourceHolder at request time; for example, source 15 with
			// index 0 gives packages/sources/15?index=0.
			String response = httpConnection.execute("packages/sources/" + SourceHolder.getInstance().getSource().getId() + "?index=" + index, headers);
			
			// Error text is wrapped under "error" and an array body under "response". A non-array
			// body is parsed as an object, and the task fails if that parse also fails.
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
			
			
			// The parser receives the requested index along with the normalised reply.
			return new FetchSourcesPackagesBySourceParser().parseResponse(index, jsonResponse);

	}
	}
