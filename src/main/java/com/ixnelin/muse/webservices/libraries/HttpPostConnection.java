/*
 * Sends POST requests to paths under the old_api_base_url resource. The body is either a JSON
 * object sent as a UTF-8 string or a caller-built HttpEntity sent as multipart/form-data. Both
 * execute overloads share the same timeouts, status-to-message mapping and line-joining body
 * reader, and return the body text only for status 200. Each call replaces the stored request that
 * abort cancels, and each shuts its client down in finally.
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
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class HttpPostConnection {

	private HttpPost postRequest = null;

	private String getAbsoluteUrl(String relativeUrl) {
		final String BASE_URL = ApplicationContextProvider.getContext().getString(R.string.old_api_base_url);
		return BASE_URL + relativeUrl;
	}

	/**
	 * Same timeouts as the GET helper: the connection timeout comes from Constants and the socket
	 * timeout is 30000 ms.
	 */
	private HttpParams setHttpParams() throws Exception {

		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = Constants.kTIMEOUTFORCONNECTION;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		return httpParameters;
	}

	public String execute(String serverUrl, Header[] headers,
			JSONObject inputJson) throws Exception {

		String response = "";
		postRequest = new HttpPost(getAbsoluteUrl(serverUrl));
		DefaultHttpClient httpClient = new DefaultHttpClient(setHttpParams());
		try {
		// inputJson must be non-null, since its toString is called here; headers may be null.
		StringEntity postEntity = new StringEntity(inputJson.toString(), "UTF-8");
		postRequest.setEntity(postEntity);

		if(headers != null){
			for(int i = 0; i < headers.length; i++){
				// setHeader replaces any earlier header of the same name, so for duplicate names
				// in the array only the last is sent.
				postRequest.setHeader(headers[i]);
			}
		}
		// Applied last, so it overrides a caller-supplied Content-type.
		postRequest.setHeader("Content-type", "application/json");

		HttpResponse httpResponse = httpClient.execute(postRequest);
		int statusCode = httpResponse.getStatusLine().getStatusCode();

		// For example, 400 gives "Bad request"; any status not listed, such as 503, gives "Unable
		// to connect".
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
	
	@SuppressWarnings("deprecation")
	public String execute(String serverUrl, Header[] headers, HttpEntity mpEntity) throws Exception
    {    
		String response = "";
    	postRequest = new HttpPost(getAbsoluteUrl(serverUrl));
    	DefaultHttpClient httpClient = new DefaultHttpClient(setHttpParams());
    	try {
        String BOUNDARY = "--vksboundry--";    
        
        if(headers != null){
			for(int i = 0; i < headers.length; i++){
				// Unlike the JSON overload, addHeader keeps duplicate names, so every array entry
				// is sent.
				postRequest.addHeader(headers[i]);
			}
		}
        // Set after the caller's headers, replacing any Content-Type they passed.
        postRequest.setHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        
        // mpEntity is sent as given; its content is not inspected here.
        postRequest.setEntity(mpEntity);
        
        HttpResponse httpResponse = httpClient.execute(postRequest);
		int statusCode = httpResponse.getStatusLine().getStatusCode();

		// Same mapping as the JSON overload: 200 yields the body, and every other status yields a
		// fixed message.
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
	 * Joins the body's UTF-8 lines with their terminators dropped, reading through an 8-char
	 * buffer.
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
	 * Cancels only the request of the latest execute call, from a new thread, and returns at once.
	 */
	public void abort() {

		if (postRequest != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					postRequest.abort();
				}
			}).start();
		}
	}
}
