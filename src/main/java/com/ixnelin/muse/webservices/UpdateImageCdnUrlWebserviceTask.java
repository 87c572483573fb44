/*
 * Asks the server for a current CDN address for an image path by posting {"Path": name} to image,
 * with the session token in X-Authorization, and returns what UpdateImageCdnUrlParser makes of the
 * reply. It is not a thread: execute blocks the caller, and the two download tasks call it from
 * inside their own background work.
 */
package com.ixnelin.muse.webservices;

import android.content.Context;

import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.models.SessionModel;
import com.ixnelin.muse.utils.ApplnSessionHelper;
import com.ixnelin.muse.webservices.libraries.HttpPostConnection;
import com.ixnelin.muse.webservices.libraries.ServerConnectionUtil;
import com.ixnelin.muse.webservices.parsers.UpdateImageCdnUrlParser;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateImageCdnUrlWebserviceTask{
	
	private Context mContext=null;
	private String name;
	private HttpPostConnection httpConnection;

	public UpdateImageCdnUrlWebserviceTask(Context context, String name) {
		mContext=context;
		this.name=name;
	}

	/**
	 * Has an effect only once execute has created the connection; before that there is nothing to
	 * cancel.
	 */
	public void abort(){
		if(httpConnection!=null){
			httpConnection.abort();
		}
	}

	public String execute() throws IOException, JSONException, Exception{
		
		httpConnection=new HttpPostConnection();
		SessionModel session=ApplnSessionHolder.getInstance().getSession();
		if(session==null){
			session=new ApplnSessionHelper().getSession(mContext);
		}
		Header []headers={
				new BasicHeader("X-Authorization",session.getToken()),
				
		};
		String result=httpConnection.execute("image", headers,getInputJson());
		JSONObject responseJsonObject;
		if(ServerConnectionUtil.isErrorServerConnection(result)){
			responseJsonObject=new JSONObject();
			responseJsonObject.put("error", result.toString().trim());
		}else{
			responseJsonObject=new JSONObject(result);
		}
		// The download tasks treat a null return as no new address and give up.
		return new UpdateImageCdnUrlParser().parseAndStoreResponse(responseJsonObject);
		
	}
	
	private JSONObject getInputJson() throws JSONException,Exception{
	   	JSONObject inputJson=new JSONObject();
	   	inputJson.put("Path", name);
		return inputJson;
		
   }

}
