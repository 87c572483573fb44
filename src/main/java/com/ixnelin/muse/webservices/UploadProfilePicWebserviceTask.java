/*
 * Uploads a profile picture as a multipart POST to users/profilepic/, authenticated by the current
 * session token in an X-Authorization header. doNetworkAction creates the connection, builds the
 * header and the multipart body with getMultipartInput, then turns the response string into a JSON
 * object that UploadProfilePicParser parses and stores; the parser's return value becomes the task
 * result. abort stops the task, and also the connection once doNetworkAction has assigned it.
 */
package com.ixnelin.muse.webservices;

import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.webservices.libraries.HttpPostConnection;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;
import com.ixnelin.muse.webservices.libraries.ServerConnectionUtil;
import com.ixnelin.muse.webservices.parsers.UploadProfilePicParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadProfilePicWebserviceTask extends NetworkAsyncTask<Void, Void, String>
{	
	private String profilePicImagePath = null;
	
	private HttpPostConnection httpConnection;
	
	public UploadProfilePicWebserviceTask(String profilePicImagePath)
	{
		this.profilePicImagePath = profilePicImagePath;
	}

	@Override
	public void abort()
	{
		super.abort();
		// The connection is created only inside doNetworkAction, so an abort before the task runs
		// finds null here and stops only the task itself.
		if(this.httpConnection != null) {
			this.httpConnection.abort();
		}
	}

	@Override
	protected String doNetworkAction() throws IOException, JSONException,
			Exception
	{
		
		this.httpConnection = new HttpPostConnection();
		Header[] headerarray = new Header[1];
		// getSession() is dereferenced without a check, so a session must exist before this task
		// runs.
		headerarray[0] = new BasicHeader("X-Authorization", ApplnSessionHolder
				.getInstance().getSession().getToken());
		
		HttpEntity input = this.getMultipartInput();
		
		String responseString = this.httpConnection.execute("users/profilepic/", headerarray, input);
		
		JSONObject responseJsonObject;
		
		// A connection-error string is wrapped under the "error" key so the parser still gets an
		// object; a normal body that does not parse as JSON makes the method return null without
		// calling the parser.
		if(ServerConnectionUtil.isErrorServerConnection(responseString)) {
			responseJsonObject = new JSONObject();
			responseJsonObject.put("error", responseString.toString().trim());
		} else {
			try
			{
				responseJsonObject = new JSONObject(responseString);
			}
			catch(Exception ex)
			{
				return null;
			}
		}
		
		return new UploadProfilePicParser().parseAndStoreResponse(responseJsonObject);
	}

	private HttpEntity getMultipartInput() throws Exception
	{
		String BOUNDARY = "--vksboundry--";
		
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		
		// Browser-compatible mode, a fixed boundary and the platform default charset together
		// decide how the part headers are written.
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		builder.setBoundary(BOUNDARY);
		
		builder.setCharset(Charset.defaultCharset());
		
		// The file is always sent under the part name "profile", as image/jpeg with the name
		// profile.jpg, whatever its real name or format.
		builder.addPart("profile", new FileBody(new File(profilePicImagePath), ContentType.create("image/jpeg"), "profile.jpg"));
		
		return builder.build();
	}

}
