/*
 * Updates the user's profile by posting only the fields that were given to users/profile,
 * authorized with the held session's token, and returns what UpdateProfileParser makes of the
 * reply.
 */
package com.ixnelin.muse.webservices;

import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.webservices.libraries.HttpPostConnection;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;
import com.ixnelin.muse.webservices.libraries.ServerConnectionUtil;
import com.ixnelin.muse.webservices.parsers.UpdateProfileParser;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileWebserviceTask extends NetworkAsyncTask<Void, Void, String>{
	
	private String username,name,email,gender,dob;
	private HttpPostConnection httpConnection;
			
	public UpdateProfileWebserviceTask(String username, String name, String email, String gender, String dob) {
		this.username = username;
		this.name = name;
		this.email = email;
		this.gender = gender; 
		this.dob = dob;
	}

	@Override
	public void abort(){
		super.abort();
		if(httpConnection!=null){
			httpConnection.abort();
		}
	}

	protected String doNetworkAction() throws IOException, JSONException, Exception {
		httpConnection=new HttpPostConnection();
		// The token comes straight from ApplnSessionHolder with no fallback lookup, so a session
		// must already be held when the task runs.
		Header []headers={
			new BasicHeader("X-Authorization", ApplnSessionHolder.getInstance().getSession().getToken()),
		};
		String result=httpConnection.execute("users/profile", headers,getInputJson());
		
		JSONObject responseJsonObject;
		if(ServerConnectionUtil.isErrorServerConnection(result)){
			responseJsonObject=new JSONObject();
			responseJsonObject.put("error", result.toString().trim());
		}else{
			responseJsonObject=new JSONObject(result);
		}
		return new UpdateProfileParser().parseAndStoreResponse(responseJsonObject);
		
	}

	private JSONObject getInputJson() throws JSONException,Exception{
	   	JSONObject inputJson=new JSONObject();
	   	// Each null argument is left out of the body; for example, passing only a new name and
	   	// email gives {"Name":..., "Email":...}.
	   	if(username != null)
	   		inputJson.put("UserName", username);
	   	if(name != null)
	   		inputJson.put("Name", name);
	   	if(email != null)
	   		inputJson.put("Email", email);
	   	if(gender != null)
	   		inputJson.put("Sex", gender);
	   	if(dob != null)
	   		inputJson.put("DOB", Integer.parseInt(dob));
		
		return inputJson;
		
   }

}
