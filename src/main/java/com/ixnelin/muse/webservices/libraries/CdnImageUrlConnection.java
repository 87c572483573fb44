/*
 * Downloads an image with an HTTP GET that carries an access token header, and wraps the status
 * code and body bytes in a CdnImageResposneModel. execute builds the request and reads the whole
 * body only on status 200. It shuts the client's connection manager down afterward, including when
 * the request throws. The request is kept in a field so abort can cancel the most recent one from
 * another thread.
 */
package com.ixnelin.muse.webservices.libraries;

import android.util.Log;

import com.ixnelin.muse.models.CdnImageResposneModel;
import com.ixnelin.muse.utils.Constants;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CdnImageUrlConnection {

	private HttpGet getRequest = null;

	/**
	 * The connection timeout comes from Constants.kTIMEOUTFORCONNECTION; the socket read timeout
	 * is fixed at 30000 ms, so a stalled body read fails after 30 seconds.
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

	public CdnImageResposneModel execute(String serverUrl, String accessToken)
			throws Exception {

		getRequest = new HttpGet(serverUrl);
		DefaultHttpClient httpClient = new DefaultHttpClient(setHttpParams());

		// Set authorization and content-type headers
		getRequest.setHeader("X-Authorization", accessToken);
		getRequest.setHeader("Content-type", "text/plain");

		try {
		// Execute request
		HttpResponse response = httpClient.execute(getRequest);
		int statusCode = response.getStatusLine().getStatusCode();

		if(statusCode != HttpStatus.SC_OK) {
			Log.w("Image Download StatusCode", ""+statusCode);
		}

		// Any status other than 200, for example 404, is logged above and returns a model whose
		// byte array is null, so callers must check the status before using the bytes.
		switch (statusCode) {
			case HttpStatus.SC_OK:
				return getImageResponseFormat(statusCode, fetchResponse(response.getEntity().getContent()));
			default:
				return getImageResponseFormat(statusCode, null);
		}
		} finally {
			// The body is read inside the try, before this shutdown releases the connection.
			httpClient.getConnectionManager().shutdown();
		}
	}

	private CdnImageResposneModel getImageResponseFormat(int statusCode, byte[] responseByte) {

		CdnImageResposneModel cdnImageResponseModel = new CdnImageResposneModel();
		cdnImageResponseModel.setStatusCode(statusCode);
		cdnImageResponseModel.setImageResponseBytes(responseByte);

		return cdnImageResponseModel;
	}

	/**
	 * Copies the stream into memory in 1024-byte chunks until read returns -1; a 2500-byte body
	 * takes three reads of 1024, 1024 and 452.
	 */
	private byte[] fetchResponse(InputStream httpResponse) throws IOException {

		BufferedInputStream bis = new BufferedInputStream(httpResponse);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while((len = bis.read(buffer)) != -1) {
			baos.write(buffer, 0, len);
		}

		baos.close();
		bis.close();

		return baos.toByteArray();
	}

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
