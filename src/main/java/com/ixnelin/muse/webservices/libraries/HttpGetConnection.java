/*
 * Sends a GET to a path appended to the old_api_base_url string resource and returns the response
 * body as text. The caller's headers are applied first, then Content-type is forced to
 * application/json. A 200 yields the body; other statuses map to fixed messages that
 * ServerConnectionUtil recognises as errors. The request is stored so abort can cancel it.
 */
package com.ixnelin.muse.webservices.libraries;

import com.ixnelin.muse.R;
import com.ixnelin.muse.utils.ApplicationContextProvider;
import com.ixnelin.muse.utils.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpGetConnection {

	private HttpGet getRequest = null;

	/**
	 * Plain concatenation: relativeUrl must carry any separator the base URL lacks.
	 */
	private String getAbsoluteUrl(String relativeUrl) {
		final String BASE_URL = ApplicationContextProvider.getContext().getString(R.string.old_api_base_url);
		return BASE_URL + relativeUrl;
	}

	private HttpParams setHttpParams() throws Exception {

		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = Constants.kTIMEOUTFORCONNECTION;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		return httpParameters;
	}

	/**
	 * headers may be null. Exceptions from the client propagate to the caller after the connection
	 * manager is shut down in finally.
	 */
	public String execute(String serverUrl, Header[] headers) throws Exception {

		String response = "";
		getRequest = new HttpGet(getAbsoluteUrl(serverUrl));
		DefaultHttpClient httpClient = new DefaultHttpClient(setHttpParams());
		if(headers != null){
			for(int i = 0; i < headers.length; i++){
				getRequest.setHeader(headers[i]);
			}
		}
		// Set after the caller's headers, so it replaces any Content-type they supplied.
		getRequest.setHeader("Content-type", "application/json");
		try {
		HttpResponse httpResponse = httpClient.execute(getRequest);
		int statusCode = httpResponse.getStatusLine().getStatusCode();

		// For example, 401 returns "Unauthorized access"; 403 and any status not listed both
		// return "Unable to connect".
		switch (statusCode) {
			case HttpStatus.SC_OK:
				response = fetchResponse(httpResponse.getEntity().getContent());
				break;
			case HttpStatus.SC_ACCEPTED:
				response = "Server error";
				break;
			case HttpStatus.SC_NOT_FOUND:
				response = "Connection not found";
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				response = "Unauthorized access";
				break;
			case HttpStatus.SC_BAD_REQUEST:
				response = "Bad request";
				break;
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				response = "Internal server error";
				break;
			case HttpStatus.SC_FORBIDDEN:
				response = "Unable to connect";
				break;
			default:
				response = "Unable to connect";
		}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return response;
	}

	/**
	 * Reads UTF-8 text through an 8-char buffer and appends lines without their terminators, so a
	 * multi-line body comes back joined on one line.
	 */
	private String fetchResponse(InputStream httpResponse) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				httpResponse, "UTF-8"), 8);
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}

		return sb.toString();
	}

	/**
	 * Cancels only the request made by the latest execute; the abort call runs on a new thread and
	 * this method returns at once.
	 */
	public void abort() {

		if (getRequest != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					getRequest.abort();
				}
			}).start();
		}
	}
}
