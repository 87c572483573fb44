/*
 * Shows one source's profile: a grid header with name, website, about text, category, rank,
 * package and view counts and a profile picture, and below it a paged grid of the source's
 * packages with cover thumbnails. Each resume rebuilds the header through initViews and
 * setStatistics; if the source's details are not yet downloaded, fetchSourceDetails runs first and
 * calls setStatistics again on success. The package list lives in shared singleton holders, chosen
 * by the source-type string: a null list starts a network fetch from page 0, an empty list shows a
 * message, and reaching the grid's end loads the next page. Thumbnails download one at a time,
 * each callback starting the next. Back and the home button drop the cached packages and finish
 * the screen.
 */
package com.ixnelin.muse.activities;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixnelin.muse.R;
import com.ixnelin.muse.adapters.ImagesGridViewAdapter;
import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.holders.PackageHolder;
import com.ixnelin.muse.holders.PageImageHolder;
import com.ixnelin.muse.holders.SourceCategoryHolder;
import com.ixnelin.muse.holders.SourceHolder;
import com.ixnelin.muse.holders.SourcesHolder;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.PageModel;
import com.ixnelin.muse.models.SourceModel;
import com.ixnelin.muse.utils.ApplicationContextProvider;
import com.ixnelin.muse.utils.CacheCleaner;
import com.ixnelin.muse.utils.CompatibilityUtil;
import com.ixnelin.muse.utils.SessionExpiredHelper;
import com.ixnelin.muse.utils.ViewUtil;
import com.ixnelin.muse.webservices.FetchSourceDetailsWebserviceTask;
import com.ixnelin.muse.webservices.FetchSourcesPackagesBySourceWebserviceTask;
import com.ixnelin.muse.webservices.GetImageWebserviceTask;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;
import com.ixnelin.muse.webservices.libraries.NetworkThread;

import java.util.List;

/**
 * Pull-to-refresh reaches onRefresh through the SwipeRefreshLayout listener, which reloads
 * packages from page 0.
 */
public class SourceProfileActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
	
	private static String TAG = SourceProfileActivity.class.getSimpleName();
	/**
	 * Intent extra key read in onCreate; when it is true, a tablet in landscape keeps this screen
	 * open instead of backing out.
	 */
	private static String IS_FROM_BROCHURE_SCREEN = "from_brochure_screen";
	private ViewUtil viewUtil = null;
	/**
	 * Each task is replaced on every request; an unfinished one is aborted before its field is
	 * reassigned.
	 */
	private NetworkAsyncTask<Void, Void, String> fetchSourceDetailsNetworkTask, fetchPackagesBySourceNetworkTask;
	/**
	 * Only one thumbnail download runs at a time; downloadThumbnailPageImage starts a new thread
	 * only when this is null or complete.
	 */
	private NetworkThread<byte[]> fetchPackageImagesNetworkThread;
	
	private ImagesGridViewAdapter packageImagesAdapter = null;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Page number sent to the packages web service: 0 for the first page, raised by
	 * loadMorePackages and reset by fetchPackagesBySource. It also decides which loading indicator
	 * a callback hides: the dialog and swipe spinner for page 0, the bottom loader for later
	 * pages.
	 */
	private int packageIndex = 0;
	/**
	 * While either flag is true, scrolling to the end of the grid does not request another page;
	 * every packages callback clears both.
	 */
	private boolean loadingInitial = true, loadingMore = true;
	/**
	 * Replaced by a newly inflated view on each setStatistics call; isGridAtTop and the website
	 * click listener read the current one.
	 */
	private View headerView = null;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the views already exist while the base
		// class's onCreate runs.
		setContentView(R.layout.activity_source_profile_layout);
		super.onCreate(savedInstanceState);
		
		// On a tablet in landscape the screen backs out at once unless the brochure screen opened
		// it; onBackPressed runs clearAll, which finishes the activity.
		if (CompatibilityUtil.isTablet(this)) {
			Configuration config = getResources().getConfiguration();
			boolean fromBrochureScreen = getIntent().getBooleanExtra(IS_FROM_BROCHURE_SCREEN, false);
	        if (config.orientation==Configuration.ORIENTATION_LANDSCAPE && !fromBrochureScreen) {
	        	onBackPressed();
	        }
		}
	}
	
	@Override
	protected void onResume() {
		// Flags are cleared and the whole view is rebuilt on every resume, so returning from the
		// brochure screen redraws the header and rebinds the packages from the holder cache.
		loadingInitial = false;
		loadingMore = false;
		setActionBar();
		initViews();
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// clearAll already calls finish(); the default back handling then runs as usual.
		clearAll();
		super.onBackPressed();
	}
    
    @Override
	protected void onPause() {
		// In-flight requests are aborted so their callbacks do not touch the UI while paused; both
		// flags are cleared so the next resume starts idle.
		closeAllConnectionsIfOpen();
		closeImageDownloadConnectionsIfOpen();
		loadingInitial = false;
		loadingMore = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		closeAllConnectionsIfOpen();
		closeImageDownloadConnectionsIfOpen();
		loadingInitial = false;
		loadingMore = false;
		super.onDestroy();
	}
    
    /**
     * Only unfinished tasks are aborted and nulled; a completed task stays in its field, and later
     * isComplete checks treat it as idle.
     */
    private void closeAllConnectionsIfOpen() {
    	if (fetchSourceDetailsNetworkTask != null && !fetchSourceDetailsNetworkTask.isComplete()) {
			fetchSourceDetailsNetworkTask.abort();
			fetchSourceDetailsNetworkTask = null;
		}
    	if (fetchPackagesBySourceNetworkTask != null && !fetchPackagesBySourceNetworkTask.isComplete()) {
    		fetchPackagesBySourceNetworkTask.abort();
    		fetchPackagesBySourceNetworkTask = null;
		}
    }
    
    /**
     * Same rule as closeAllConnectionsIfOpen, applied to the single thumbnail thread.
     */
    private void closeImageDownloadConnectionsIfOpen() {
    	if (fetchPackageImagesNetworkThread != null && !fetchPackageImagesNetworkThread.isComplete()) {
    		fetchPackageImagesNetworkThread.abort();
    		fetchPackageImagesNetworkThread = null;
		}
	}
    
    /**
     * Run on back or home: aborts data requests, drops this source's cached packages and the
     * shared page-image state, empties the grid and finishes the activity. The scroll listener is
     * removed and loadingInitial set to true first, so emptying the adapter cannot start a
     * load-more.
     */
    private void clearAll() {
    	closeAllConnectionsIfOpen();
    	loadingInitial = true;
		loadingMore = false;
		GridView gridview = (GridView) findViewById(R.id.images_list_gridview);
		if (gridview != null) {
			gridview.setOnScrollListener(null);
		}
		
		// The source-type string picks where this source lives: "MYPROFILE_ALL" is the holder's
		// own source, and "By Category" is the category list at SourceCategoryHolder's position,
		// then the entry at SourceHolder's position. Any failure, such as a null type or an index
		// out of range, is only logged.
		try {
			String sourceType = SourceHolder.getInstance().getSourceType();
			if (sourceType.equals("MYPROFILE_ALL")) {
				SourceHolder.getInstance().getSource().setPackages(null);
			}else if (sourceType.equals("ALL")) {
				SourcesHolder.getInstance().getAllSources().get(SourceHolder.getInstance().getPosition()).setPackages(null);
			}else if (sourceType.equals("By Category")) {
				SourcesHolder.getInstance().getSourcesByCategory(SourceCategoryHolder.getInstance().getPosition()).get(SourceHolder.getInstance().getPosition()).setPackages(null);
			}else if (sourceType.equals("Search")) {
				SourcesHolder.getInstance().getSearchedSources().get(SourceHolder.getInstance().getPosition()).setPackages(null);
			}
		}catch(Exception e) {
			Log.e("Exception", ""+e.getMessage());
		}
		// Resets the thumbnail download queue and its stored images, so the next screen starts a
		// fresh sequence.
		PageImageHolder.getInstance().resetPageIndex();
		PageImageHolder.getInstance().clearAllImages();
		hidePackageList();
		finish();
    }
    
    /**
     * Called on every resume and again after a successful details fetch, so the title shows the
     * newly fetched user name. With no source only the styling is applied.
     */
    private void setActionBar() {
  		getActionBar().setDisplayHomeAsUpEnabled(true);
  		getActionBar().setHomeButtonEnabled(true);
  		
  		getActionBar().setBackgroundDrawable(getResources().getDrawable(android.R.color.white));
  		getActionBar().setCustomView(R.layout.action_bar_layout);
  		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
  		getActionBar().setIcon(R.drawable.ac_ic_launcher);
  		getActionBar().setLogo(R.drawable.ac_ic_launcher);
  		
  		SourceModel source = SourceHolder.getInstance().getSource();
  		if (source == null) {
  			return;
  		}
  		getActionBar().setTitle(source.getUserName());
  		// The custom title view is shown because DISPLAY_SHOW_CUSTOM is set, so it gets the same
  		// name as the standard title.
  		TextView titleTV = (TextView) getActionBar().getCustomView().findViewById(R.id.action_bar_title_textview);
  		titleTV.setText(source.getUserName());
  	}
  	
  	@Override
  	public boolean onOptionsItemSelected(final MenuItem item) {
  		switch (item.getItemId()) {
  			// The up button behaves like back: clearAll drops the cache and finishes.
  			case android.R.id.home:
  				clearAll();
  				return true;
  			default:
  				return super.onOptionsItemSelected(item);
  		}
  	}
  	
  	/**
  	 * Wires up the swipe layout (left disabled until the grid is at its top) and then builds the
  	 * header. A missing source or source type shows a toast and finishes before any view work.
  	 */
  	private void initViews(){
  		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
  		initSwipeOptions();
  		
		SourceModel source = SourceHolder.getInstance().getSource();
		if (source == null) {
			ViewUtil.showToastMessage(this, getString(R.string.label_unable_to_load_source_profile), Toast.LENGTH_SHORT);
			finish();
			return;
		}
		
		String sourceType = SourceHolder.getInstance().getSourceType();
		if (sourceType == null) {
			ViewUtil.showToastMessage(this, getString(R.string.label_unable_to_load_source_profile), Toast.LENGTH_SHORT);
			finish();
			return;
		}
		// setStatistics starts the package load itself when details are already downloaded, so the
		// details fetch below runs only for a source that has never been loaded.
		setStatistics();
		initializeListeners();
		
		if (!SourceHolder.getInstance().getSource().isDetailsDownloaded()) {
			fetchSourceDetails();
		}
  	}
  	
  	/**
  	 * Inflates a new header on every call, fills it from the current source, swaps it into the
  	 * grid, starts the profile picture load and, if the details are present, the package load.
  	 * Called from initViews and after a successful details fetch.
  	 */
  	private void setStatistics() {
  		SourceModel source = SourceHolder.getInstance().getSource();
  		
  		headerView = View.inflate(SourceProfileActivity.this, R.layout.source_profile_details_layout, null);

		
  		if (source != null) {
  			TextView sourceNameTV = (TextView) headerView.findViewById(R.id.source_name_textview);
  			sourceNameTV.setText(getTextCapitalized(source.getName()));
  			TextView sourceWebsiteTV = (TextView) headerView.findViewById(R.id.source_website_textview);
  			sourceWebsiteTV.setText(source.getWebsite());
  			TextView sourceAboutMeTV = (TextView) headerView.findViewById(R.id.source_aboutme_textview);
  			sourceAboutMeTV.setText(source.getAboutMe());
  			TextView sourceCategoryNameTV = (TextView) headerView.findViewById(R.id.source_category_name_textview);
  			sourceCategoryNameTV.setText(source.getCategoryDesc());
  			
  			// The rank is shown only when it parses to a positive integer: "12" shows "#12" with
  			// the in-muse label, while "0" or "-3" clears it. Text that does not parse, such as
  			// "N/A", lands in the catch and is still shown, as "#N/A".
  			if (source.getRankInMuse() != null && source.getRankInMuse().toString().trim().length() > 0) {
  				try {
  					if (Integer.parseInt(source.getRankInMuse().toString().trim()) > 0) {
  						TextView rankInMuseTV = (TextView) headerView.findViewById(R.id.rank_in_muse_textview);
  						rankInMuseTV.setText("#"+source.getRankInMuse());
  						((TextView) headerView.findViewById(R.id.rank_in_muse_textview)).setVisibility(View.VISIBLE);
  						((TextView) headerView.findViewById(R.id.rank_in_muse_text_textview)).setText(getString(R.string.label_source_profile_in_muse));
  					}else {
  						clearRankInMuse(headerView);
					}
  				}catch (Exception e) {
  					TextView rankInMuseTV = (TextView) headerView.findViewById(R.id.rank_in_muse_textview);
  					rankInMuseTV.setText("#"+source.getRankInMuse());
  					((TextView) headerView.findViewById(R.id.rank_in_muse_textview)).setVisibility(View.VISIBLE);
  					((TextView) headerView.findViewById(R.id.rank_in_muse_text_textview)).setText(getString(R.string.label_source_profile_in_muse));
				}
  			}else {
  				clearRankInMuse(headerView);
			}
  			
  			// Packages count: "0" or "1" gets the singular label and "5" the plural. Non-numeric
  			// text is shown with the plural label by the catch, and null or blank clears the
  			// field.
  			if (source.getPackagesCount() != null && source.getPackagesCount().toString().trim().length() > 0) {
  				try {
  					TextView packagesCountTV = (TextView) headerView.findViewById(R.id.packages_count_textview);
  					packagesCountTV.setText(""+source.getPackagesCount());
  					((TextView) headerView.findViewById(R.id.packages_count_textview)).setVisibility(View.VISIBLE);
  					if (Integer.parseInt(source.getPackagesCount().toString().trim()) <= 1) {
  						((TextView) headerView.findViewById(R.id.packages_count_text_textview)).setText(getString(R.string.label_source_profile_package));
  					}else {
  						((TextView) headerView.findViewById(R.id.packages_count_text_textview)).setText(getString(R.string.label_source_profile_packages));
					}
  				}catch (Exception e) {
  					TextView packagesCountTV = (TextView) headerView.findViewById(R.id.packages_count_textview);
  					packagesCountTV.setText(""+source.getPackagesCount());
  					((TextView) headerView.findViewById(R.id.packages_count_textview)).setVisibility(View.VISIBLE);
  					((TextView) headerView.findViewById(R.id.packages_count_text_textview)).setText(getString(R.string.label_source_profile_packages));
				}
  			}else {
  				clearPackagesCount(headerView);
			}
  			
  			// Views count follows the same rules as the packages count: at most 1 is singular,
  			// other numbers or non-numeric text are plural, and null or blank clears.
  			if (source.getViewsCount() != null && source.getViewsCount().toString().trim().length() > 0) {
  				try {
  					TextView viewsCountTV = (TextView) headerView.findViewById(R.id.views_count_textview);
  					viewsCountTV.setText(""+source.getViewsCount());
  					((TextView) headerView.findViewById(R.id.views_count_textview)).setVisibility(View.VISIBLE);
  					if (Integer.parseInt(source.getViewsCount().toString().trim()) <= 1) {
  						((TextView) headerView.findViewById(R.id.views_count_text_textview)).setText(getString(R.string.label_source_profile_view));
  					}else {
  						((TextView) headerView.findViewById(R.id.views_count_text_textview)).setText(getString(R.string.label_source_profile_views));
					}
  				}catch (Exception e) {
  					TextView viewsCountTV = (TextView) headerView.findViewById(R.id.views_count_textview);
  					viewsCountTV.setText(""+source.getViewsCount());
  					((TextView) headerView.findViewById(R.id.views_count_textview)).setVisibility(View.VISIBLE);
  					((TextView) headerView.findViewById(R.id.views_count_text_textview)).setText(getString(R.string.label_source_profile_views));
				}
  			}else {
  				clearViewsCount(headerView);
			}
  		}else {
			clearRankInMuse(headerView);
  			clearPackagesCount(headerView);
			clearViewsCount(headerView);
		}
  		
  		// The grid is cast to the header-capable type so the profile header scrolls with it;
  		// tablets get 5 columns and phones 3.
  		com.munix.gridviewheader.GridView gridViewHeader = (com.munix.gridviewheader.GridView) findViewById(R.id.images_list_gridview);
    	
    	boolean isTablet = CompatibilityUtil.isTablet(this);
    	gridViewHeader.setNumColumns(isTablet?5:3);
    	
    	// The previous header is removed before the new one is added, since setStatistics runs
    	// more than once for the same grid.
    	gridViewHeader.removeHeaderView();
    	
		gridViewHeader.addHeaderView(headerView);
		
		initializeListeners();
		
		// A failure loading the picture is only logged, so the rest of the header and the packages
		// still load.
		try {
			downloadSourceProfilePic();
		}catch (Exception e) {
			Log.w("Exception in ArtistProfilePic Download", ""+e.getMessage());
		}
		
		// If source/artist details are already loaded...
		if (SourceHolder.getInstance().getSource().isDetailsDownloaded()) {
			initiatePackagesBySource();
		}
		
  	}
  	
  	/**
  	 * Looks up this source's cached package list by source type. Null means not fetched yet and
  	 * starts a network fetch, an empty list shows the no-packages message, and a non-empty list is
  	 * bound straight to the grid. A failed lookup leaves the list null and so also fetches.
  	 */
  	private void initiatePackagesBySource() {
  		List<PackageModel>packagesBySource = null;
  		try {
			String sourceType = SourceHolder.getInstance().getSourceType();
			if (sourceType.equals("MYPROFILE_ALL")) {
				packagesBySource = SourceHolder.getInstance().getSource().getPackages();
			}else if (sourceType.equals("ALL")) {
				packagesBySource = SourcesHolder.getInstance().getAllSources().get(SourceHolder.getInstance().getPosition()).getPackages();
			}else if (sourceType.equals("By Category")) {
				packagesBySource = SourcesHolder.getInstance().getSourcesByCategory(SourceCategoryHolder.getInstance().getPosition()).get(SourceHolder.getInstance().getPosition()).getPackages();
			}else if (sourceType.equals("Search")) {
				packagesBySource = SourcesHolder.getInstance().getSearchedSources().get(SourceHolder.getInstance().getPosition()).getPackages();
			}
		}catch(Exception e) {
			Log.e("Exception", ""+e.getMessage());
		}
  		
  		// The page-image index is reset before either path, so thumbnail downloads start from the
  		// beginning of the queue.
  		PageImageHolder.getInstance().resetPageIndex();
  		if (packagesBySource == null) {
			fetchPackagesBySource();
		}else if (packagesBySource.size() == 0) {
			showMessage(getString(R.string.label_no_packages_found));
		}else {
			setPackagesBySource(packagesBySource);
		}
	}
  	
  	/**
  	 * Hides the value and restores the default label; the counts helpers below do the same for
  	 * their own fields.
  	 */
  	private void clearRankInMuse(final View headerView) {
  		((TextView) headerView.findViewById(R.id.rank_in_muse_textview)).setText("");
		((TextView) headerView.findViewById(R.id.rank_in_muse_textview)).setVisibility(View.GONE);
		((TextView) headerView.findViewById(R.id.rank_in_muse_text_textview)).setText(R.string.label_source_profile_rank_in_muse);
  	}
  	
  	private void clearPackagesCount(final View headerView) {
  		((TextView) headerView.findViewById(R.id.packages_count_textview)).setText("");
		((TextView) headerView.findViewById(R.id.packages_count_textview)).setVisibility(View.GONE);
		((TextView) headerView.findViewById(R.id.packages_count_text_textview)).setText(R.string.label_source_profile_no_of_artworks);
  	}
  	
  	private void clearViewsCount(final View headerView) {
  		((TextView) headerView.findViewById(R.id.views_count_textview)).setText("");
		((TextView) headerView.findViewById(R.id.views_count_textview)).setVisibility(View.GONE);
		((TextView) headerView.findViewById(R.id.views_count_text_textview)).setText(R.string.label_source_profile_no_of_views);
  	}
  	
  	@SuppressLint("DefaultLocale")
  	private String getTextCapitalized(final String name) {
  		if (name == null || name.length() == 0) {
			return name;
		}else {
			return name.substring(0, 1).toUpperCase() + name.substring(1);
		}
  	}
  	
	/**
	 * The message panel doubles as a retry button: tapping it aborts data requests and fetches
	 * details again, which in turn reloads packages.
	 */
	private void initializeListeners() {
		
		LinearLayout footerView = (LinearLayout) findViewById(R.id.packages_by_source_message_layout);
		footerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				closeAllConnectionsIfOpen();
				fetchSourceDetails();
			}
		});
		
		if (headerView != null) {
			TextView sourceWebsiteTV = (TextView) headerView.findViewById(R.id.source_website_textview);
			sourceWebsiteTV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					try{
						TextView sourceWebsiteTV = null;
						
						// The text view is looked up again from the current header at click time,
						// because setStatistics may have replaced the header since the listener
						// was set. If that fails, the activity's own hierarchy is searched.
						if (headerView != null) {
							sourceWebsiteTV = (TextView) headerView.findViewById(R.id.source_website_textview);
						}
						
						if (sourceWebsiteTV == null) {
							sourceWebsiteTV = (TextView) findViewById(R.id.source_website_textview);
						}
						
						if (sourceWebsiteTV == null) {
							return;
						}
						
						String url = sourceWebsiteTV.getText().toString().trim();
						if ((url != null && url.length() > 0) && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("www"))) {
							if (url.startsWith("www")) {
								url = "http://" + url;
							}
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							startActivity(intent);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	private void hideMessage() {
		((LinearLayout) findViewById(R.id.packages_by_source_message_layout)).setVisibility(View.GONE);
	}
	
	/**
	 * The grid is emptied before the message panel is shown, so the message replaces the package
	 * list rather than sitting beside it.
	 */
	private void showMessage(final String message) {
		hidePackageList();
		TextView messageTV = (TextView) findViewById(R.id.packages_by_source_message_textview);
		messageTV.setText(""+message);
		((LinearLayout) findViewById(R.id.packages_by_source_message_layout)).setVisibility(View.VISIBLE);
	}
	
	private void hidePackageList() {
		if (packageImagesAdapter != null) {
			packageImagesAdapter.setPackages(null);
			packageImagesAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * A progress dialog is shown unless the swipe spinner is already showing. Cancelling it aborts
	 * both data tasks and shows the cancelled message.
	 */
	private void fetchSourceDetails() {
		if (viewUtil == null) {
			viewUtil = new ViewUtil();
		}
		if (!isRefreshing()) {
			viewUtil.showProgressDialog(this, new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(final DialogInterface dialog) {
					dialog.dismiss();
					if (viewUtil != null && viewUtil.isProgressDialogShowing()) {
						viewUtil.dismissProgressDialog();
					}

					if (fetchSourceDetailsNetworkTask != null && !fetchSourceDetailsNetworkTask.isComplete()) {
						fetchSourceDetailsNetworkTask.abort();
					}
					if (fetchPackagesBySourceNetworkTask != null && !fetchPackagesBySourceNetworkTask.isComplete()) {
						fetchPackagesBySourceNetworkTask.abort();
					}
					showMessage(getString(R.string.label_connection_cancelled));
				}
			});
		}
		loadSourceDetails();
	}

	/**
	 * A null result means success (see the callback), and any non-null string is an error text. On
	 * error the packages are still attempted, from the cache or the network, so the grid can fill
	 * even without fresh details.
	 */
	private void loadSourceDetails() {
		if (fetchSourceDetailsNetworkTask != null && !fetchSourceDetailsNetworkTask.isComplete()) {
			fetchSourceDetailsNetworkTask.abort();
		}
		fetchSourceDetailsNetworkTask = createSourceDetailsNetworkTask();
		fetchSourceDetailsNetworkTask.setOnCompleteListener(new NetworkAsyncTask.OnCompleteListener<String>() {

			@Override
			public void onComplete(final String result) {
				// If no exception occurs...
				if (result == null) {
					viewUtil.dismissProgressDialog();
					// setStatistics rebuilds the header from the fetched details and, since the
					// details now count as downloaded, starts the package load.
					setStatistics();
					setActionBar();
				} else {
					viewUtil.dismissProgressDialog();
					Log.w("ArtistProfile", "" + result);
					showMessage(getString(R.string.label_unable_to_connect));
					initiatePackagesBySource();
				}
			}
		});
		fetchSourceDetailsNetworkTask.setOnSessionExpiredListener(new NetworkAsyncTask.OnSessionExpiredListener() {

			@Override
			public void onSessionExpired() {
				// Session expiry only closes the dialog and hands over to SessionExpiredHelper; no
				// package load follows.
				viewUtil.dismissProgressDialog();
				SessionExpiredHelper.sessionExpired(SourceProfileActivity.this);
			}
		});
		fetchSourceDetailsNetworkTask.setOnGenericExceptionListener(new NetworkAsyncTask.OnExceptionListener() {

			@Override
			public void onException(final Exception exception) {
				viewUtil.dismissProgressDialog();
				Log.e("ArtistProfile", "" + exception.getMessage());
				showMessage(getString(R.string.label_unable_to_connect));
				initiatePackagesBySource();
			}
		});
		fetchSourceDetailsNetworkTask.setOnNetworkUnavailableListener(new NetworkAsyncTask.OnNetworkUnavailableListener() {

			@Override
			public void onNetworkException(final NetworkErrorException exception) {
				// Without a network only the message is shown; unlike the other failure paths, the
				// package load is not attempted.
				viewUtil.dismissProgressDialog();
				showMessage(getString(R.string.label_no_network));
			}
		});
		fetchSourceDetailsNetworkTask.execute();
	}

	private NetworkAsyncTask<Void, Void, String> createSourceDetailsNetworkTask() {
		return new FetchSourceDetailsWebserviceTask();
	}
	
	/**
	 * Full reload from page 0: the cached list for this source and the new-packages list are
	 * cleared, flags reset, and the bottom loader and message hidden. loadingInitial stays true
	 * until a callback clears it, which blocks scroll-triggered loads meanwhile.
	 */
	private void fetchPackagesBySource() {
		String sourceType = SourceHolder.getInstance().getSourceType();
		if (sourceType.equals("MYPROFILE_ALL")) {
			SourceHolder.getInstance().getSource().setPackages(null);
		}else if (sourceType.equals("ALL")) {
			SourcesHolder.getInstance().getAllSources().get(SourceHolder.getInstance().getPosition()).setPackages(null);
		}else if (sourceType.equals("By Category")) {
			SourcesHolder.getInstance().getSourcesByCategory(SourceCategoryHolder.getInstance().getPosition()).get(SourceHolder.getInstance().getPosition()).setPackages(null);
		}else if (sourceType.equals("Search")) {
			SourcesHolder.getInstance().getSearchedSources().get(SourceHolder.getInstance().getPosition()).setPackages(null);
		}

		SourceHolder.getInstance().clearNewPackages();
		packageIndex = 0;
		loadingInitial = true;
		loadingMore = false;
		LinearLayout bottomLoadingLayout = (LinearLayout) findViewById(R.id.bottom_loading_layout);
		bottomLoadingLayout.setVisibility(View.GONE);
		hideMessage();
		if (viewUtil == null) {
			viewUtil = new ViewUtil();
		}
		if (!isRefreshing()) {
			// A dialog may already be open from the details fetch, so a second one is not stacked
			// over it.
			if (!viewUtil.isProgressDialogShowing()) {
				viewUtil.showProgressDialog(this, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialog) {
						dialog.dismiss();
						if (viewUtil != null && viewUtil.isProgressDialogShowing()) {
							viewUtil.dismissProgressDialog();
						}

						if (fetchPackagesBySourceNetworkTask != null && !fetchPackagesBySourceNetworkTask.isComplete()) {
							fetchPackagesBySourceNetworkTask.abort();
						}
						showMessage(getString(R.string.label_connection_cancelled));
					}
				});
			}
		}
		loadPackages();
	}

	/**
	 * A page is requested only while the holder's source has fewer packages than the total count.
	 * For example, 30 of 45 loaded moves packageIndex from 1 to 2 and shows the bottom loader;
	 * with 45 of 45 nothing happens.
	 */
	private void loadMorePackages() {
		if (SourceHolder.getInstance().getSource().getPackages().size() < SourceHolder.getInstance().countOfTotalPackages()) {
			packageIndex += 1;
			loadingInitial = false;
			loadingMore = true;
			hideMessage();
			LinearLayout bottomLoadingLayout = (LinearLayout) findViewById(R.id.bottom_loading_layout);
			bottomLoadingLayout.setVisibility(View.VISIBLE);
			loadPackages();
		}
	}

	/**
	 * Any unfinished packages task is aborted, then a new one is built for the current
	 * packageIndex. On success the full list is re-read from the holder by source type, and the
	 * page's own packages come from getNewPackages.
	 */
	private void loadPackages() {
		if (fetchPackagesBySourceNetworkTask != null && !fetchPackagesBySourceNetworkTask.isComplete()) {
			fetchPackagesBySourceNetworkTask.abort();
		}
		fetchPackagesBySourceNetworkTask = createPackagesNetworkTask();
		fetchPackagesBySourceNetworkTask.setOnCompleteListener(new NetworkAsyncTask.OnCompleteListener<String>() {

			@Override
			public void onComplete(final String result) {
				// If no exception occurs...
				if (result == null) {
					List<PackageModel> packagesBySource = null;
					
					String sourceType = SourceHolder.getInstance().getSourceType();
					if (sourceType.equals("MYPROFILE_ALL")) {
						packagesBySource = SourceHolder.getInstance().getSource().getPackages();
					}else if (sourceType.equals("ALL")) {
						packagesBySource = SourcesHolder.getInstance().getAllSources().get(SourceHolder.getInstance().getPosition()).getPackages();
					}else if (sourceType.equals("By Category")) {
						packagesBySource = SourcesHolder.getInstance().getSourcesByCategory(SourceCategoryHolder.getInstance().getPosition()).get(SourceHolder.getInstance().getPosition()).getPackages();
					}else if (sourceType.equals("Search")) {
						packagesBySource = SourcesHolder.getInstance().getSearchedSources().get(SourceHolder.getInstance().getPosition()).getPackages();
					}
					
					List<PackageModel> newPackages = SourceHolder.getInstance().getNewPackages();
					if (newPackages != null && newPackages.size() > 0) {
						Log.i("SourceProfile ArtworksByArtist Download", newPackages.size() + " new artworks downloaded");
					}
					if (packagesBySource != null && packagesBySource.size() > 0) {
						Log.i("ArtistProfile ArtworksByArtist Download", packagesBySource.size() + " artworks downloaded");
					} else {
						showMessage(getString(R.string.label_no_packages_found));
					}
					// For a later page with a bound adapter, only the adapter is refreshed and
					// thumbnails are queued for the new packages. For page 0, or when no adapter
					// exists yet, the new packages are bound as a fresh grid.
					if (packageIndex != 0 && packageImagesAdapter != null) {
						packageImagesAdapter.notifyDataSetChanged();
						try {
							downloadThumbnailPageImage(newPackages);
						}catch (Exception e) {
							Log.w("Exception in Thumbnail Download", ""+e.getMessage());
						}
					} else if (newPackages != null && newPackages.size() > 0) {
						setPackagesBySource(newPackages);
					}
				} else {
					Log.w("ArtistProfile", "" + result);
					showMessage(getString(R.string.label_unable_to_connect));
				}
				// Page 0 loads show the dialog or swipe spinner, while later pages show the bottom
				// loader, so each path hides the indicator it used.
				if (packageIndex == 0) {
					hideSwipeProgress();
					viewUtil.dismissProgressDialog();
				} else {
					LinearLayout bottomLoadingLayout = (LinearLayout) findViewById(R.id.bottom_loading_layout);
					bottomLoadingLayout.setVisibility(View.GONE);
				}
				// Clearing both flags re-arms the scroll listener, so reaching the end can request
				// the next page.
				loadingInitial = false;
				loadingMore = false;
			}
		});
		fetchPackagesBySourceNetworkTask.setOnSessionExpiredListener(new NetworkAsyncTask.OnSessionExpiredListener() {

			@Override
			public void onSessionExpired() {
				if (packageIndex == 0) {
					hideSwipeProgress();
					viewUtil.dismissProgressDialog();
				} else {
					LinearLayout bottomLoadingLayout = (LinearLayout) findViewById(R.id.bottom_loading_layout);
					bottomLoadingLayout.setVisibility(View.GONE);
				}
				loadingInitial = false;
				loadingMore = false;
				SessionExpiredHelper.sessionExpired(SourceProfileActivity.this);
			}
		});
		fetchPackagesBySourceNetworkTask.setOnGenericExceptionListener(new NetworkAsyncTask.OnExceptionListener() {

			@Override
			public void onException(final Exception exception) {
				if (packageIndex == 0) {
					hideSwipeProgress();
					viewUtil.dismissProgressDialog();
				} else {
					LinearLayout bottomLoadingLayout = (LinearLayout) findViewById(R.id.bottom_loading_layout);
					bottomLoadingLayout.setVisibility(View.GONE);
				}
				loadingInitial = false;
				loadingMore = false;
				Log.e("ArtistProfile", "" + exception.getMessage());
				showMessage(getString(R.string.label_unable_to_connect));
			}
		});
		fetchPackagesBySourceNetworkTask.setOnNetworkUnavailableListener(new NetworkAsyncTask.OnNetworkUnavailableListener() {

			@Override
			public void onNetworkException(final NetworkErrorException exception) {
				if (packageIndex == 0) {
					hideSwipeProgress();
					viewUtil.dismissProgressDialog();
				} else {
					LinearLayout bottomLoadingLayout = (LinearLayout) findViewById(R.id.bottom_loading_layout);
					bottomLoadingLayout.setVisibility(View.GONE);
				}
				loadingInitial = false;
				loadingMore = false;
				showMessage(getString(R.string.label_no_network));
			}
		});
		fetchPackagesBySourceNetworkTask.execute();
	}

	/**
	 * The task captures packageIndex when it is built, so any increment or reset has to happen
	 * before loadPackages is called.
	 */
	private NetworkAsyncTask<Void, Void, String> createPackagesNetworkTask() {
		return new FetchSourcesPackagesBySourceWebserviceTask(packageIndex);
	}
	
	/**
	 * Builds a new adapter for the given list and restores the selection saved in PackageHolder.
	 * It also sets the click and scroll listeners and starts the thumbnail downloads.
	 */
	private void setPackagesBySource(final List<PackageModel>packagesBySource){
		GridView gridview = (GridView) findViewById(R.id.images_list_gridview);
		gridview.setSelector(R.drawable.listview_listselector);
		
		packageImagesAdapter = new ImagesGridViewAdapter(this, packagesBySource);
		gridview.setAdapter(packageImagesAdapter);
		int position = PackageHolder.getInstance().getPosition();
		if (packageImagesAdapter.getCount() > 0 && position >= 0) {
			gridview.setSelection(position);
		}
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
				// Taps are ignored while a swipe refresh runs. The chosen package and its position
				// go into PackageHolder for the brochure screen, and the position restores the
				// grid's selection on return.
				if (!isRefreshing()) {
					closeAllConnectionsIfOpen();
					PackageHolder.getInstance().setPackage(packageImagesAdapter.getItem(position), false);
					PackageHolder.getInstance().setPosition(position);
					Intent intent = new Intent(SourceProfileActivity.this, BrochureActivity.class);
					// Reorder-to-front brings an existing brochure instance forward instead of
					// stacking a new one.
					intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			}
		});
		
		try {
			if (packagesBySource.size() > 0) {
				gridview.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(final AbsListView view, final int scrollState) {}

					@Override
					public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
						// Swipe is enabled only when the first item is visible and the header sits
						// at the top, so pulling down mid-list scrolls rather than refreshing.
						if (isGridAtTop() && firstVisibleItem == 0) {
							enableSwipe();
						} else {
							disableSwipe();
						}

						// For example, with first 12, visible 9 and total 21, lastInScreen is 21,
						// which equals the total, so the next page is requested if no load is
						// running; other data tasks are aborted first.
						int lastInScreen = firstVisibleItem + visibleItemCount;
						if ((lastInScreen == totalItemCount) && !(loadingInitial || loadingMore)) {
							closeAllConnectionsIfOpen();
							loadMorePackages();
						}
					}
				});
			}
		}catch(Exception e) {
			Log.w("Exception in GridView ScrollListener", ""+e.getMessage());
		}
		
		try {
			downloadThumbnailPageImage(packagesBySource);
		}catch (Exception e) {
			Log.w("Exception in Thumbnail Download", ""+e.getMessage());
		}
	}
	
	// The grid is at its top when the second hook's on-screen offset from the first equals its layout position.
	private boolean isGridAtTop() {
		// Without a header the grid is treated as not at its top, so swipe stays disabled.
		if (headerView == null) {
			return false;
		}
		
		Rect visibleFrame= new Rect();
		Window window= getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		// The top of the visible display frame gives the status bar height.
		int statusBarHeight= visibleFrame.top;
		int contentViewTop= window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
		int contentOffset= contentViewTop - statusBarHeight;
	
		LinearLayout hookLayout=(LinearLayout)headerView.findViewById(R.id.hookLayout);
		LinearLayout hookLayout2=(LinearLayout)headerView.findViewById(R.id.hookLayout2);
		
		final int[] location = new int[2];
		// getLocationOnScreen fills x at index 0 and y at index 1; only y is compared.
		hookLayout.getLocationOnScreen(location);
		int[] location2 = new int[2];
		int hookLayoutHeight=hookLayout.getHeight();
		
		hookLayout2.getLocationOnScreen(location2);
		int hookLayout2Y=(int)hookLayout2.getY();
		
		// For example, hooks at screen y 300 and 420 give an offset of 120; if hookLayout2's
		// getY() in its parent is also 120, the grid counts as at its top.
		int hookOffsetOnScreen=(location2[1]-location[1]);
		return hookOffsetOnScreen==hookLayout2Y;
	}

	// Loads the source profile pic onto the image view.
	private void downloadSourceProfilePic() throws OutOfMemoryError, Exception {

        SourceModel source = SourceHolder.getInstance().getSource();

		// With no source nothing loads; loadSourceProfilePic checks the source again itself.
		if (source != null) {
			loadSourceProfilePic();
		}
	}
	
	/**
	 * Used when the download queue is empty. For each page of each package, it finds a stored page
	 * image with the same thumbnail in PageImageHolder and pushes its bytes into the grid. Only
	 * entries with thumbnail, CDN URL and bytes all present are applied.
	 */
	private void loadThumbnailPageImage(final List<PackageModel>packages) {
		for (int i = 0; i < packages.size(); i++) {
			for (int j = 0; j < packages.get(i).getPages().size(); j++) {
				PageModel pageModel = packages.get(i).getPages().get(j);
				
				List<PageModel> pageImages = PageImageHolder.getInstance().getAllPageImages();
				PageModel pageImage = null;
				for (int k = 0; k < pageImages.size(); k++) {
					// A page with a null thumbnail throws here; the caller catches and logs it.
					if (pageModel.getThumbnail().equals(pageImages.get(k).getThumbnail())) {
						pageImage = pageImages.get(k);
						break;
					}
				}
				
				if (pageImage != null && pageImage.getThumbnail() != null && pageImage.getThumbnailCdnUrl() != null && pageImage.getThumbnailByteFile() != null) {
					setThumbnailImagesToPage(pageImage);
				}
			}
		}
	}
	
	/**
	 * Takes the next page from PageImageHolder's queue; a null means nothing is left to download,
	 * so stored images are applied instead. Every complete, error and no-network callback calls
	 * this method again, so thumbnails download one after another until the queue is empty. If a
	 * thread is still running, the call returns without starting another.
	 */
	private void downloadThumbnailPageImage(final List<PackageModel>packages) throws OutOfMemoryError, Exception {
		PageModel pageModel = PageImageHolder.getInstance().getPageThumbnailImage();
		if (pageModel == null) {
			loadThumbnailPageImage(packages);
			return;
		}else {
			Log.i("Thumbnail Downloading", ""+pageModel.getThumbnail());
		}
		
		if (fetchPackageImagesNetworkThread == null || fetchPackageImagesNetworkThread.isComplete()) {
			fetchPackageImagesNetworkThread = createNetworkThread(pageModel);
			fetchPackageImagesNetworkThread.setOnCompleteListener(new NetworkThread.OnCompleteListener<byte[]>() {
				
				@Override
				public void onComplete(final byte[] response) {
					// CacheCleaner runs on each callback, before the downloaded bytes are handled.
					new CacheCleaner().clearCache();
					try{
						// If no exception occurs...
						if (response != null) {
							Log.i("Thumbnail Downloaded", ""+pageModel.getThumbnail());
							// The bytes are stored back into the holder at this page's position
							// and then copied into the grid's matching cover pages.
							int position = PageImageHolder.getInstance().getPageImagePosition(pageModel);
							pageModel.setThumbnailByteFile(response);
							PageImageHolder.getInstance().setPageImage(position, pageModel);
							setThumbnailImagesToPage(pageModel);
						}else {
							Log.w("DownloadThumbnailImages - onComplete", "response is null");
						}
					} catch (OutOfMemoryError e) {
						Log.w("OutOfMemoryError in downloadImage", ""+e.getMessage());
					}catch (Exception e) {
						Log.w("Exception in downloadImage", ""+e.getMessage());
					}
					
					try {
						downloadThumbnailPageImage(packages);
					}catch (Exception e) {
						Log.w("Exception in Thumbnail Download", ""+e.getMessage());
					}
				}
			});
			fetchPackageImagesNetworkThread.setOnSessionExpiredListener(new NetworkThread.OnSessionExpiredListener() {
				
				@Override
				public void onSessionExpired() {
					// Session expiry only logs and, unlike the other callbacks, does not continue
					// the queue, so downloading stops there.
					Log.e("Session", "expired");
				}
			});
			fetchPackageImagesNetworkThread.setOnGenericExceptionListener(new NetworkThread.OnExceptionListener() {
				
				@Override
				public void onException(final Exception exception) {
					Log.w("DownloadThumbnailImages - Exception", ""+exception.getMessage());

					try {
						downloadThumbnailPageImage(packages);
					}catch (Exception e) {
						Log.w("Exception in Thumbnail Download", ""+e.getMessage());
					}
				}
			});
			fetchPackageImagesNetworkThread.setOnNetworkUnavailableListener(new NetworkThread.OnNetworkUnavailableListener() {
				
				@Override
				public void onNetworkException(final NetworkErrorException exception) {
					Log.w("DownloadThumbnailImages - NetworkErrorException", ""+exception.getMessage());
					try {
						downloadThumbnailPageImage(packages);
					}catch (Exception e) {
						Log.w("Exception in Thumbnail Download", ""+e.getMessage());
					}
				}
			});
			fetchPackageImagesNetworkThread.execute();
		}
	}
	
	/**
	 * The request takes the page's thumbnail and CDN URL and the current session token from
	 * ApplnSessionHolder.
	 */
	private NetworkThread<byte[]> createNetworkThread(final PageModel page) throws OutOfMemoryError, Exception {
		return new GetImageWebserviceTask(this, page.getThumbnail(), page.getThumbnailCdnUrl(), 
				ApplnSessionHolder.getInstance().getSession().getToken());
	}

	/**
	 * In each package the first COVER page with a matching thumbnail gets the bytes; the break
	 * ends only the inner loop, so other packages sharing that thumbnail are updated too. The
	 * adapter is notified once per match, and it must already be set.
	 */
	private void setThumbnailImagesToPage(final PageModel pageModel){
		List<PackageModel> packages = packageImagesAdapter.getPackages();
		for(int i = 0; i < packages.size(); i++){
			if (packages.get(i).getPages() != null) {
				for(int j = 0; j < packages.get(i).getPages().size(); j++){
					PageModel page = packages.get(i).getPages().get(j);
					if (page.getType().equals("COVER") && pageModel.getThumbnail().equals(page.getThumbnail())) {
						page.setThumbnailByteFile(pageModel.getThumbnailByteFile());
						packageImagesAdapter.setPage(i, j, page);
						packageImagesAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}
	
	// Loader for the source profile pic.
		private void loadSourceProfilePic(){
			ImageView profilePicIV = (ImageView) findViewById(R.id.profile_pic_imageview);
			// The placeholder is set first, so it stays in place if the URL is missing or the load
			// fails.
			profilePicIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_contact_picture));
			
			SourceModel source = SourceHolder.getInstance().getSource();

            if (source!=null && source.getProfilePicUrl()!=null) {

				// Volley's ImageLoader may call onResponse at once with a null bitmap when the
				// image is not cached yet, hence the null check before setting it.
				ImageLoader imageLoader = ((ApplicationContextProvider) ApplicationContextProvider.getContext()).getImageLoader();

				imageLoader.get(source.getProfilePicUrl(), new ImageLoader.ImageListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "Image Load Error: " + error.getMessage());
					}

					@Override
					public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
						// load image into imageview
						if (response.getBitmap() != null) {
							profilePicIV.setImageBitmap(response.getBitmap());
						}
					}
				});
			}
		}
	
	/**
	 * Swipe starts disabled; the grid's scroll listener enables it only when the header is at the
	 * top.
	 */
	private void initSwipeOptions(){
		swipeRefreshLayout.setOnRefreshListener(this);
		setAppearance();
		disableSwipe();
	}
	
	private void setAppearance(){
		swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
	}
	
	private void showSwipeProgress(){
		swipeRefreshLayout.setRefreshing(true);
	}
	
	private void hideSwipeProgress(){
		swipeRefreshLayout.setRefreshing(false);
	}
	
	private void enableSwipe(){
		swipeRefreshLayout.setEnabled(true);
	}
	
	private void disableSwipe(){
		swipeRefreshLayout.setEnabled(false);
	}
	
	/**
	 * When the swipe spinner is already showing progress, the fetch methods skip their own dialog.
	 */
	private boolean isRefreshing(){
		return swipeRefreshLayout.isRefreshing();
	}
	
	@Override
	public void onRefresh() {
		closeAllConnectionsIfOpen();
		fetchPackagesBySource();
	}

}
