/*
 * Links a profile to an email and password by posting them, with the screen resolution, to
 * users/linkprofile and letting LoginParser store the reply. Unlike login, the request carries the
 * session id in X-Authorization. A session must therefore be readable when the task runs, either
 * from the holder or from ApplnSessionHelper.
 */
package com.ixnelin.muse.webservices;

import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.holders.SignupHolder;
import com.ixnelin.muse.models.SessionModel;
import com.ixnelin.muse.utils.ApplicationContextProvider;
import com.ixnelin.muse.utils.ApplnSessionHelper;
import com.ixnelin.muse.utils.DisplayHelper;
import com.ixnelin.muse.webservices.libraries.HttpPostConnection;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;
import com.ixnelin.muse.webservices.libraries.ServerConnectionUtil;
import com.ixnelin.muse.webservices.parsers.LoginParser;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupWebserviceTask extends NetworkAsyncTask<Void, Void, String>{

	/**
	 * Supplies the email and password when getInputJson builds the body; they are read at run
	 * time, not copied at construction.
	 */
	SignupHolder mHolder;
	
	private HttpPostConnection httpConnection;
			
	public SignupWebserviceTask(SignupHolder holder) {
		mHolder = holder;
		// The holder's session is cleared here, so whenever the holder is still empty at run time,
		// the run depends on the fallback lookup in doNetworkAction.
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
		SessionModel session=ApplnSessionHolder.getInstance().getSession();
		if(session==null){
			session=new ApplnSessionHelper().getSession(ApplicationContextProvider.getContext());
		}
		// The numeric session id, not the token, is sent, turned into text with String.valueOf.
		Header []headers={
			new BasicHeader("X-Authorization", String.valueOf(session.getId())),
		};
		String result=httpConnection.execute("users/linkprofile", headers,getInputJson());
		JSONObject responseJsonObject;
		if(ServerConnectionUtil.isErrorServerConnection(result)){
			responseJsonObject=new JSONObject();
			responseJsonObject.put("error", result.toString().trim());
		}else{
			responseJsonObject=new JSONObject(result);
		}
		// true here is the flag that LoginWebserviceTask passes as false.
		return new LoginParser().parseAndStoreResponse(responseJsonObject,true);
		
	}

	private JSONObject getInputJson() throws JSONException,Exception{
	   	JSONObject inputJson=new JSONObject();
	   	inputJson.put("Email", mHolder.getEmail());
		inputJson.put("Password", mHolder.getPassword());
		String deviceRes= new DisplayHelper().getDisplayResolution();
		inputJson.put("Resolution", deviceRes);
		return inputJson;
		
   }

}
