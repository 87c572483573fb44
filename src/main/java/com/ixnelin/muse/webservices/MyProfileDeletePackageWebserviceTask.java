/*
 * Deletes a package from a page of the user's profile by posting PackageId and PageId to
 * delete_packages, with the session token in X-Authorization. The reply, or the connection error,
 * is wrapped in a JSON object. That object goes to UpdatePackageActionParser with the package id
 * and the action code 5, and the parser's string becomes the task result.
 */
package com.ixnelin.muse.webservices;

import android.app.Activity;

import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.holders.MyProfileHolder;
import com.ixnelin.muse.holders.SourcesHolder;
import com.ixnelin.muse.models.SessionModel;
import com.ixnelin.muse.utils.ApplicationContextProvider;
import com.ixnelin.muse.utils.ApplnSessionHelper;
import com.ixnelin.muse.webservices.libraries.HttpPostConnection;
import com.ixnelin.muse.webservices.libraries.NetworkThread;
import com.ixnelin.muse.webservices.libraries.ServerConnectionUtil;
import com.ixnelin.muse.webservices.parsers.UpdatePackageActionParser;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileDeletePackageWebserviceTask extends NetworkThread<String>{
	
	private long packageId,pageId;
	private HttpPostConnection httpConnection;
	
	public MyProfileDeletePackageWebserviceTask(Activity activity,long packageId, long pageId) {
		super(activity);
		this.packageId=packageId;
		this.pageId=pageId;
		// Both holders are flagged for a forced update when the task is built, whether or not the
		// deletion later succeeds.
		MyProfileHolder.getInstance().setForceUpdate(true);
		SourcesHolder.getInstance().setForceUpdate(true);
	}

	@Override
	public void abort(){
		super.abort();
		if(httpConnection!=null){
			httpConnection.abort();
		}
	}

	@Override
	protected String doNetworkAction() throws IOException,Exception {
		httpConnection=new HttpPostConnection();
		SessionModel session=ApplnSessionHolder.getInstance().getSession();
		// When the holder has no session, one is loaded through ApplnSessionHelper from the
		// application context.
		if(session==null){
			session=new ApplnSessionHelper().getSession(ApplicationContextProvider.getContext());
		}
		Header []headers={
				new BasicHeader("X-Authorization", session.getToken()),
				
		};
		String result=httpConnection.execute("delete_packages", headers,getInputJson());
		JSONObject responseJsonObject=new JSONObject();
		if(ServerConnectionUtil.isErrorServerConnection(result)){
			responseJsonObject.put("error", result.toString().trim());
		}else{
			// The raw reply is stored as a string under response rather than parsed, so any body
			// that is not an error is accepted at this step.
			responseJsonObject.put("response", result.toString());
		}
		return new UpdatePackageActionParser().parseAndStoreResponse(responseJsonObject,packageId,5);
		
	}
	
	private JSONObject getInputJson() throws JSONException,Exception{
	   	JSONObject inputJson=new JSONObject();
	   	inputJson.put("PackageId",packageId);
	   	inputJson.put("PageId", pageId);
		return inputJson;
   }

}
