/*
 * Shows the current package's pages as a virtual brochure through VirtualBrochureHelper and
 * downloads the page images one at a time. Each download starts the next from its completion,
 * generic-error or network-error callback. PackageHolder supplies the package, and
 * ApplnSessionHolder supplies the token for each image request. On pause the activity finishes
 * itself unless the helper reports an active image share or source-profile navigation. The file
 * cache is cleared on a background thread on pause and on destroy.
 */
package com.ixnelin.muse.activities;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ixnelin.muse.R;
import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.holders.PackageHolder;
import com.ixnelin.muse.holders.SourcesHolder;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.PageModel;
import com.ixnelin.muse.utils.CacheCleaner;
import com.ixnelin.muse.utils.FileCacheHelper;
import com.ixnelin.muse.utils.ImageUtil;
import com.ixnelin.muse.utils.VirtualBrochureHelper;
import com.ixnelin.muse.views.HackyViewPagerContainer;
import com.ixnelin.muse.views.SlidingUpPanelLayout;
import com.ixnelin.muse.webservices.GetImageWebserviceTask;
import com.ixnelin.muse.webservices.libraries.NetworkThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the pages of the current package as a virtual brochure
 * and downloads the page images one after another.
 * The SlidingUpPanel is handled through VirtualBrochureHelper.
 *
 */
public class BrochureActivity extends Activity {

	public static final String TAG = BrochureActivity.class.getSimpleName();
	
	/**
	 * Holds only the request for the page currently being fetched; each new page replaces it, so
	 * back and destroy can abort that one request.
	 */
	private NetworkThread<byte[]> fetchPackageImagesNetworkThread;
	
	private VirtualBrochureHelper brochureHelper = null;
	/**
	 * Receives the bytes of each page that downloaded successfully, in completion order, so failed
	 * pages leave no entry and indices can differ from page positions.
	 */
	private List<byte[]> packageImages = new ArrayList<byte[]>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_virtualbrochure_layout);
		super.onCreate(savedInstanceState);

		
		/**
		 * A package with function id 2 is treated as a saved package
		 */
		if(PackageHolder.getInstance().getPackage() != null && PackageHolder.getInstance().getPackage().getFunctionId() == 2)
			brochureHelper = new VirtualBrochureHelper(BrochureActivity.this, false, true, null);
		else
			brochureHelper = new VirtualBrochureHelper(BrochureActivity.this, false, false, null);

		// The list is emptied so that a new activity instance starts with no images.
		packageImages.clear();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ImageUtil.ACTIVITY_REQUEST_CODE) {
			// Clearing the flag after the share flow returns lets the next onPause finish the
			// activity and clear the cache again.
			brochureHelper.shareImageActive = false;
		}
		super.onActivityResult(requestCode, resultCode, data);  
	}

	@Override
	protected void onResume() {

		/**
		 * A package with function id 2 is treated as a saved package
		 */
		if(PackageHolder.getInstance().getPackage() != null && PackageHolder.getInstance().getPackage().getFunctionId() == 2)
			brochureHelper.isSavedPackage = true;
		else
			brochureHelper.isSavedPackage = false;

		/**
		 * resetting the boolean after result from source profile
		 */
		brochureHelper.navigatedToSourceProfile = false;
		
		if(brochureHelper == null)
			brochureHelper = new VirtualBrochureHelper(BrochureActivity.this, false, (PackageHolder.getInstance().getPackage().getFunctionId() == 2) ? true : false, null);
		
		// Runs on every resume, so the panel, the brochure and the download chain starting at page
		// 0 are all set up again.
		initViews();
		super.onResume();
	}

	@Override
	protected void onPause() {

		/**
		 * Finishing and clearing the cache unless an image is being shared
		 * or the user navigates to the source profile screen
		 */
		if(!brochureHelper.shareImageActive && !brochureHelper.navigatedToSourceProfile) 
		{
			// Leaving this screen for anything other than sharing or the source profile ends it,
			// so the brochure is rebuilt on the next visit.
			finish();
			// Cache deletion runs off the main thread so onPause does not wait on file I/O.
			new Thread() 
			{
				public void run() 
				{
					new FileCacheHelper().clearCache();
				};
			}.start();
		}
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Any unfinished page request is aborted before the collected images are dropped.
		closeAllConnectionsIfOpen();
		packageImages.clear();
		/**
		 * Clearing the cache when user move from this screen  
		 */
		new Thread() 
		{
			public void run() 
			{
				new FileCacheHelper().clearCache();
			};
		}.start();
		super.onDestroy();
	}

	/**
	 * Hides the pane in landscape and shows it in portrait.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Landscape hides the pane and cancels panel auto-adjust, while portrait shows the pane
		// and turns auto-adjust back on; zoom is enabled in both cases.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			brochureHelper.hidePane();
			brochureHelper.virtualBrochureViewPagerAdapter.setZoomable(true);
			brochureHelper.virtualBrochureViewPagerAdapter.cancelAutoAdjustPanel();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			brochureHelper.showPane();
			brochureHelper.virtualBrochureViewPagerAdapter.setZoomable(true);
			brochureHelper.virtualBrochureViewPagerAdapter.setAutoAdjustPanel();
		}
	}

	private void closeAllConnectionsIfOpen() {
		// A request that has already completed is left as it is, and the field keeps referencing
		// it.
		if (fetchPackageImagesNetworkThread != null && !fetchPackageImagesNetworkThread.isComplete()) {
			fetchPackageImagesNetworkThread.abort();
			fetchPackageImagesNetworkThread = null;
		}
	}
	
	@Override
	public void onBackPressed() {
		closeAllConnectionsIfOpen();
		// While a save or unsave connection is still active, SourcesHolder is flagged to force an
		// update on the next load.
		if(brochureHelper.saveUnsaveHelper.isConnectionActive)
			SourcesHolder.getInstance().setForceUpdate(true);
		super.onBackPressed();
	}

	/**
	 * Initializes views.
	 * 
	 * 1. Shows the sliding panel layout
	 * 2. Sets CustomSlideUpPanel
	 * 3. Sets Virtual Brochure
	 * 4. Downloads PageImages
	 */
	private void initViews() {

		((SlidingUpPanelLayout)findViewById(R.id.packageviewer_details_sliding_layout)).setVisibility(View.VISIBLE);
		
		
		// The container is handed to the helper before the setup calls below.
		brochureHelper.mVirtualBrochureContainer = (HackyViewPagerContainer) findViewById(R.id.packageimage_pager_container);
		
		brochureHelper.setCustomSlideUpPanel();
		brochureHelper.setVirtualBrochure();
		// Starting at position 0 begins the chain; each finished page requests position + 1.
		downloadPageImages(0);
	}

	/**
	 * Downloads the image of the page at the given position and then
	 * continues with the next page, also after a failure.
	 */
	private void downloadPageImages(final int positionOfPage) {

		final PackageModel packageModel = PackageHolder.getInstance().getPackage();

		// Ends the chain: with three pages, positions 0, 1 and 2 download, and the call with 3
		// does nothing.
		if(positionOfPage < packageModel.getPages().size()){

			final PageModel pageModel = packageModel.getPages().get(positionOfPage);

			Log.i("PageImage Downloading", "" + pageModel.getName());
			// Aborts the previous request if it is still running, so only one page request stays
			// active.
			if (fetchPackageImagesNetworkThread != null && !fetchPackageImagesNetworkThread.isComplete()) 
				fetchPackageImagesNetworkThread.abort();

			fetchPackageImagesNetworkThread = createNetworkThread(pageModel);

			fetchPackageImagesNetworkThread.setOnCompleteListener(new NetworkThread.OnCompleteListener<byte[]>() {

				@Override
				public void onComplete(byte[] response) {

					// A CacheCleaner pass runs after every page response, whether or not the
					// response holds data.
					new CacheCleaner().clearCache();

					try {

						// A null response leaves this page without an image, but the chain still
						// moves on below.
						if(response != null) {

							Log.i("PageImage Downloaded", "" + pageModel.getName());

							packageImages.add(response);
							pageModel.setImageByteFile(response);
							// The page keeps both the raw bytes and the decoded bitmap; a decode
							// that runs out of memory is caught below and only logged.
							pageModel.setImageBitmapFile(ImageUtil.convertByteToBitmap(response));

							// Only this page's position is refreshed in the brochure.
							brochureHelper.updateView(positionOfPage, pageModel);
						}else 
							Log.w("DownloadBrochureImages - onComplete", "response is null");

					} catch (OutOfMemoryError outOfMemoryError) {
						Log.e("OutOfMemoryError in downloadImage", "" + outOfMemoryError.getMessage());	
					} catch (Exception e) {
						Log.e("Exception in downloadImage", "" + e.getMessage());
					}

					// Runs after both the success path and the caught errors, so one bad page
					// never stops the pages after it.
					downloadPageImages(positionOfPage + 1);
				}
			});

			fetchPackageImagesNetworkThread.setOnSessionExpiredListener(new NetworkThread.OnSessionExpiredListener() {

				@Override
				public void onSessionExpired() {
					// Unlike the other failure callbacks, this one does not request the next page,
					// so a session expiry ends the download chain here.
					Log.e("Session", "expired");
				}
			});

			fetchPackageImagesNetworkThread.setOnGenericExceptionListener(new NetworkThread.OnExceptionListener() {

				@Override
				public void onException(Exception exception) {
					Log.e("DownloadBrochureImages - Exception", ""
							+ exception.getMessage());

					// A generic failure skips this page and continues with the next.
					downloadPageImages(positionOfPage + 1);
				}
			});

			fetchPackageImagesNetworkThread
			.setOnNetworkUnavailableListener(new NetworkThread.OnNetworkUnavailableListener() {

				@Override
				public void onNetworkException(NetworkErrorException exception) {
					Log.e("DownloadBrochureImages - NetworkErrorException", ""
							+ exception.getMessage());

					// A network failure also skips this page and continues, so each remaining page
					// is tried in turn.
					downloadPageImages(positionOfPage + 1);
				}
			});

			fetchPackageImagesNetworkThread.execute();
		}
	}

	private NetworkThread<byte[]> createNetworkThread(PageModel page) throws OutOfMemoryError {
		// Each request carries the page name, its CDN URL and the current session token.
		return new GetImageWebserviceTask(this, page.getName(), page.getCdnUrl(), ApplnSessionHolder
				.getInstance().getSession().getToken());
	}
}
