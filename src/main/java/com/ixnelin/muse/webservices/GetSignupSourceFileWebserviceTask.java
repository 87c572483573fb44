/*
 * Fetches a signup source file's bytes from the CDN with the given token, on a NetworkThread tied
 * to an activity. A 403 triggers one address refresh through UpdateImageCdnUrlWebserviceTask,
 * followed by a single second download. abort raises a flag and cancels both connections.
 */
package com.ixnelin.muse.webservices;

import android.app.Activity;
import android.content.Context;

import com.ixnelin.muse.models.CdnImageResposneModel;
import com.ixnelin.muse.webservices.libraries.CdnImageUrlConnection;
import com.ixnelin.muse.webservices.libraries.NetworkThread;

import java.io.IOException;

import org.apache.http.HttpStatus;

public class GetSignupSourceFileWebserviceTask extends NetworkThread<byte[]>{
	
	private String name=null, uri=null, token=null;
	private UpdateImageCdnUrlWebserviceTask updateImageCdnUrl=null;
	private CdnImageUrlConnection urlConnection;
	/**
	 * Volatile so that a flag set by abort on another thread is seen by doNetworkAction after the
	 * refresh returns.
	 */
	private volatile boolean abortRequested=false;
	private Context mContext=null;
	
	public GetSignupSourceFileWebserviceTask(Activity activity, String name, String uri, String token) {
		super(activity);
		this.name=name;
		mContext=activity;
		this.uri=uri;
		this.token=token;
	}

	@Override
	public void abort(){
		abortRequested=true;
		super.abort();
		if(updateImageCdnUrl!=null){
			updateImageCdnUrl.abort();
		}
		if(urlConnection!=null){
			urlConnection.abort();
		}
	}

	@Override
	protected byte[] doNetworkAction() throws IOException, Exception {
		urlConnection = new CdnImageUrlConnection();
		CdnImageResposneModel imageResponseModel = urlConnection.execute(uri,token);
			
		if(imageResponseModel.getStatusCode() == HttpStatus.SC_OK){
			return imageResponseModel.getImageResponseBytes();
		}else if(imageResponseModel.getStatusCode() == HttpStatus.SC_FORBIDDEN){
			updateImageCdnUrl = new UpdateImageCdnUrlWebserviceTask(mContext, name);
			String url = updateImageCdnUrl.execute();
			if(url != null && !abortRequested){
				uri = url;
				return urlConnection.execute(uri,token).getImageResponseBytes();
			}
		}
		
		// Any other status, a refresh that returned no url, or an abort, yields null.
		return null;
	}

}
