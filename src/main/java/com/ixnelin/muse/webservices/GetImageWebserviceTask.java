/*
 * Downloads an image's bytes from a CDN address on a background NetworkThread, passing the token
 * to CdnImageUrlConnection. When a request that has a token is refused with 403 or 404, it asks
 * UpdateImageCdnUrlWebserviceTask for a fresh address by image name and downloads once more from
 * that address. abort stops whichever of the two connections exists.
 */
package com.ixnelin.muse.webservices;

import android.app.Activity;
import android.content.Context;

import com.ixnelin.muse.models.CdnImageResposneModel;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.utils.LockScreenPackageHelper;
import com.ixnelin.muse.webservices.libraries.CdnImageUrlConnection;
import com.ixnelin.muse.webservices.libraries.NetworkThread;

import java.io.IOException;

import org.apache.http.HttpStatus;

public class GetImageWebserviceTask extends NetworkThread<byte[]>{
	
	private String name=null, uri=null, token=null;
	private UpdateImageCdnUrlWebserviceTask updateImageCdnUrl=null;
	private CdnImageUrlConnection urlConnection;
	private Context mContext=null;
	/**
	 * Counts the refresh attempts already spent; callers pass it in through the six-argument
	 * constructor, so a chain of tasks stops refreshing once the count reaches 2.
	 */
	private int retryCount=0;
	private PackageModel mPackageModel=null;
	
	public GetImageWebserviceTask(Activity activity, String name, String uri, String token) {
		super(activity);
		mContext=activity;
		this.name=name;
		this.uri=uri;
		this.token=token;
		updateImageCdnUrl=null;
	}
	
	public GetImageWebserviceTask(Context context, String name, String uri, String token) {
		super(null);
		mContext=context;
		mPackageModel=null; 
		this.name=name;
		this.uri=uri;
		this.token=token;
		this.retryCount=0;
		updateImageCdnUrl=null;
	}
	
	public GetImageWebserviceTask(Context context, PackageModel packageModel, String name, String uri, String token, int currentCount) {
		super(null);
		mContext=context;
		mPackageModel=packageModel; 
		this.name=name;
		this.uri=uri;
		this.token=token;
		this.retryCount=currentCount;
		updateImageCdnUrl=null;
	}

	@Override
	public void abort(){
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
		
		urlConnection=new CdnImageUrlConnection();
		CdnImageResposneModel imageResponseModel=urlConnection.execute(uri,token);	
		if(imageResponseModel.getStatusCode()==HttpStatus.SC_OK){
			
			return imageResponseModel.getImageResponseBytes();
			
		}else if(token!=null && (imageResponseModel.getStatusCode() == HttpStatus.SC_FORBIDDEN || imageResponseModel.getStatusCode() == HttpStatus.SC_NOT_FOUND)){
			// With a count of 0 or 1 a refresh is tried; at 2 or more, the package, if one was
			// given, is removed through LockScreenPackageHelper instead.
			if(retryCount < 2){		
				updateImageCdnUrl = new UpdateImageCdnUrlWebserviceTask(mContext, name);
				String url = updateImageCdnUrl.execute();
				if(url != null){
					uri = url;
					retryCount++;
					// Only one refresh happens per call, and the bytes of this second response are
					// returned whatever its status.
					return urlConnection.execute(uri,token).getImageResponseBytes();
				}
			}else{
				if(mPackageModel != null){	
					new LockScreenPackageHelper(true).removePackageFromDb(mContext, mPackageModel);
				}
			}
		}
		
		return null;
	}
}
