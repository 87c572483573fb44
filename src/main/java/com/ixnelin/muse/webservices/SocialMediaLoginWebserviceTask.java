/*
 * Logs in through a social account by posting the account's email, name, resolution and social id
 * to users/google or users/fb. FacebookLoginParser then builds the result from the reply and the
 * same SessionModel. That model is read to build the body and, on the Facebook path, is also
 * changed before the request is sent.
 */
package com.ixnelin.muse.webservices;

import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.models.SessionModel;
import com.ixnelin.muse.utils.DisplayHelper;
import com.ixnelin.muse.webservices.libraries.HttpPostConnection;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;
import com.ixnelin.muse.webservices.libraries.ServerConnectionUtil;
import com.ixnelin.muse.webservices.parsers.FacebookLoginParser;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialMediaLoginWebserviceTask extends NetworkAsyncTask<Void, Void, String>{
	private static String TAG_GOOGLE = "GOOGLE";
	private static String TAG_FB = "FB";
	private SessionModel sessionModel;
	private HttpPostConnection httpConnection;
	private String mSocialMediaType;
			
	public SocialMediaLoginWebserviceTask(SessionModel sessionModel, String socialMediaType) {
		this.sessionModel = sessionModel;
		this.mSocialMediaType = socialMediaType;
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
		String url = "";
		// Any type other than exactly GOOGLE, including a different case such as google, goes to
		// the Facebook endpoint.
		if(mSocialMediaType.equals(TAG_GOOGLE)){
			url = "users/google";
		}else
			url = "users/fb";
		String result=httpConnection.execute(url, null, getInputJson());
		JSONObject responseJsonObject;
		if(ServerConnectionUtil.isErrorServerConnection(result)){
			responseJsonObject=new JSONObject();
			responseJsonObject.put("error", result.toString().trim());
		}else{
			responseJsonObject=new JSONObject(result);
		}
		return new FacebookLoginParser().parseAndStoreResponse(responseJsonObject,sessionModel);
		
	}

	private JSONObject getInputJson() throws JSONException,Exception{
	   	JSONObject inputJson=new JSONObject();
	   	inputJson.put("Email", sessionModel.getEmail());
	   	inputJson.put("Name", sessionModel.getName());
		String deviceRes= new DisplayHelper().getDisplayResolution();
		inputJson.put("Resolution", deviceRes);
		
		if(mSocialMediaType.equals(TAG_GOOGLE)){
			
			// The Google id is sent as text, together with the account's own user name.
			inputJson.put("GoogleId", sessionModel.getSocialId());
		   	inputJson.put("UserName", sessionModel.getUserName());
		}else{
			// The Facebook id must be decimal digits, since Long.valueOf throws
			// NumberFormatException otherwise. The name doubles as the user name and is written
			// back into sessionModel, which the parser later receives.
			inputJson.put("FbId", Long.valueOf(sessionModel.getSocialId()));
			inputJson.put("UserName", sessionModel.getName());
			sessionModel.setUserName(sessionModel.getName());
		}
		return inputJson;
   }

}
