/*
 * Saves a package from a page to the user's profile by posting PackageId and PageId to
 * saved_packages, with the session token as X-Authorization. It mirrors the delete task step for
 * step, except that the fallback session is read with the activity context and
 * UpdatePackageActionParser receives the action code 2.
 */
package com.ixnelin.muse.webservices;

import android.app.Activity;
import android.content.Context;

import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.holders.MyProfileHolder;
import com.ixnelin.muse.holders.SourcesHolder;
import com.ixnelin.muse.models.SessionModel;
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

public class MyProfileSavePackageWebserviceTask extends NetworkThread<String>{
	
	private long packageId,pageId;
	private HttpPostConnection httpConnection;
	private Context mContext;
	
	public MyProfileSavePackageWebserviceTask(Activity activity,long packageId, long pageId) {
		super(activity);
		mContext = activity;
		this.packageId=packageId;
		this.pageId=pageId;
		MyProfileHolder.getInstance().setForceUpdate(true);
		// The flags are set at construction, so they stay set even if the request is later aborted
		// or fails.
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
		// mContext is the activity given to the constructor; it supplies the stored session when
		// the holder has none.
		if(session==null){
			session=new ApplnSessionHelper().getSession(mContext);
		}
		Header []headers={
				new BasicHeader("X-Authorization", session.getToken()),
				
		};
		String result=httpConnection.execute("saved_packages", headers,getInputJson());
		JSONObject responseJsonObject=new JSONObject();
		// An error result goes under error, trimmed; anything else goes unchanged under response,
		// and the parser tells the two apart.
		if(ServerConnectionUtil.isErrorServerConnection(result)){
			responseJsonObject.put("error", result.toString().trim());
		}else{
			responseJsonObject.put("response", result.toString());
		}
		return new UpdatePackageActionParser().parseAndStoreResponse(responseJsonObject,packageId,2);
		
	}
	
	private JSONObject getInputJson() throws JSONException,Exception{
	   	JSONObject inputJson=new JSONObject();
	   	inputJson.put("PackageId",packageId);
	   	inputJson.put("PageId", pageId);
		return inputJson;
   }

}
