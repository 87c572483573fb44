/*
 * Logs a user in by posting the email, password and screen resolution to users/login and handing
 * the reply to LoginParser, whose string becomes the task result.
 */
package com.ixnelin.muse.webservices;

import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.utils.DisplayHelper;
import com.ixnelin.muse.webservices.libraries.HttpPostConnection;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;
import com.ixnelin.muse.webservices.libraries.ServerConnectionUtil;
import com.ixnelin.muse.webservices.parsers.LoginParser;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginWebserviceTask extends NetworkAsyncTask<Void, Void, String>{
	
	private String email,password;
	private HttpPostConnection httpConnection;
			
	public LoginWebserviceTask(String email,String password) {
		this.email=email;
		this.password=password;
		// The held session is cleared as soon as the task is built, not when it runs.
		ApplnSessionHolder.getInstance().clearSession();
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
		String result=httpConnection.execute("users/login", null,getInputJson());
		JSONObject responseJsonObject;
		// A connection error string is wrapped as {"error": message}, so the parser gets a JSON
		// object either way; any other reply must itself be JSON, or the constructor throws
		// JSONException.
		if(ServerConnectionUtil.isErrorServerConnection(result)){
			responseJsonObject=new JSONObject();
			responseJsonObject.put("error", result.toString().trim());
		}else{
			responseJsonObject=new JSONObject(result);
		}
		// false here is the flag that SignupWebserviceTask passes as true to the same parser.
		return new LoginParser().parseAndStoreResponse(responseJsonObject,false);
		
	}

	private JSONObject getInputJson() throws JSONException,Exception{
	   	JSONObject inputJson=new JSONObject();
	   	inputJson.put("Email", email);
		inputJson.put("Password", password);
		String deviceRes= new DisplayHelper().getDisplayResolution();
		inputJson.put("Resolution", deviceRes);
		return inputJson;
		
   }

}
