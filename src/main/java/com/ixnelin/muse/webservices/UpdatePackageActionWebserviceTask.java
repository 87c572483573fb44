/*
 * Reports a batch of package actions to an endpoint chosen by the caller, sending only the package
 * ids as a JSON array and the session id in X-Authorization. The reply is wrapped as error or
 * response and handed to the one-argument UpdatePackageActionParser overload, whose string is the
 * result.
 */
package com.ixnelin.muse.webservices;

import android.content.Context;

import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.models.PackageActionModel;
import com.ixnelin.muse.models.SessionModel;
import com.ixnelin.muse.utils.ApplnSessionHelper;
import com.ixnelin.muse.webservices.libraries.HttpPostConnection;
import com.ixnelin.muse.webservices.libraries.NetworkThread;
import com.ixnelin.muse.webservices.libraries.ServerConnectionUtil;
import com.ixnelin.muse.webservices.parsers.UpdatePackageActionParser;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePackageActionWebserviceTask extends NetworkThread<String>{
	
	private List<PackageActionModel>packageIds;
	private HttpPostConnection httpConnection;
	private String urlSuffix=null;
	/**
	 * Used only to load a stored session when the holder has none.
	 */
	private Context mContext=null;;

	public UpdatePackageActionWebserviceTask(Context context,String url,List<PackageActionModel>packageIds) {
		super(null);
		mContext=context;
		urlSuffix=url;
		this.packageIds=packageIds;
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
		if(session==null){
			session=new ApplnSessionHelper().getSession(mContext);
		}
		Header []headers={
			new BasicHeader("X-Authorization", String.valueOf(session.getId())),	
		};
		// urlSuffix is used as given, so the caller decides which action the ids describe.
		String result=httpConnection.execute(urlSuffix, headers,getInputJson());
		// Unlike the login tasks, a reply that is not an error is kept as raw text under response
		// rather than parsed.
		JSONObject responseJsonObject=new JSONObject();
		if(ServerConnectionUtil.isErrorServerConnection(result)){
			responseJsonObject.put("error", result.toString().trim());
		}else{
			responseJsonObject.put("response", result.toString());
		}
		return new UpdatePackageActionParser().parseAndStoreResponse(responseJsonObject);
		
	}
	
	private JSONObject getInputJson() throws JSONException,Exception{
	   	JSONObject inputJson=new JSONObject();
	   	long packageId;
	   	
	   	JSONArray inputJsonArray=new JSONArray();
	   	// For models with ids 7 and 9 the body is {"Packages":[7,9]}; list order is kept, and an
	   	// empty list sends an empty array.
	   	for(int i=0;i<packageIds.size();i++){
	   		packageId=packageIds.get(i).getPackageId();
	   		inputJsonArray.put(packageId);
	   	}
	   	inputJson.put("Packages",inputJsonArray);
		return inputJson;
   }

}
