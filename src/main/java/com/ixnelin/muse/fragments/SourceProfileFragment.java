/*
 * Shows one source's profile: a header with its name, website, description, rank, package and view
 * counts, and picture, placed on top of a grid of its packages that loads one page at a time.
 * onResume calls initViews, which builds the header through setStatistics and, if the details are
 * still missing, runs a details request whose success calls setStatistics again. Once details
 * exist, initiatePackagesBySource either shows the package list already cached in the shared
 * holders or fetches page 0. Scrolling to the end then requests further pages through
 * loadMorePackages. The package list is read from one of four holder lists chosen by the
 * source-type string, and a retained fragment carries the scroll position and page index across
 * recreation.
 */
package com.ixnelin.muse.fragments;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.BrochureActivity;
import com.ixnelin.muse.adapters.ImagesGridViewAdapter;
import com.ixnelin.muse.holders.PackageHolder;
import com.ixnelin.muse.holders.PageImageHolder;
import com.ixnelin.muse.holders.SourceCategoryHolder;
import com.ixnelin.muse.holders.SourceHolder;
import com.ixnelin.muse.holders.SourcesHolder;
import com.ixnelin.muse.holders.fragments.MyProfileAllPackagesRetainedFragment;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.SourceModel;
import com.ixnelin.muse.utils.ApplicationContextProvider;
import com.ixnelin.muse.utils.CompatibilityUtil;
import com.ixnelin.muse.utils.SessionExpiredHelper;
import com.ixnelin.muse.utils.ViewUtil;
import com.ixnelin.muse.webservices.FetchSourceDetailsWebserviceTask;
import com.ixnelin.muse.webservices.FetchSourcesPackagesBySourceWebserviceTask;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;
import com.ixnelin.muse.webservices.libraries.NetworkThread;
import com.munix.gridviewheader.GridView;

import java.util.List;

public class SourceProfileFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Log tag used when the profile picture fails to load.
	 */
	private static String TAG = SourceProfileFragment.class.getSimpleName();
	/**
	 * Tag for the retained fragment in the activity's FragmentManager; lookup and add must use the
	 * same string so a recreated instance finds the earlier one.
	 */
	private static String TAG_SOURCE_PROFILE_FRAGMENT = "source_profile_fragment";
	
	/**
	 * Request handles are kept in fields so they can be aborted on pause, refresh, item click or a
	 * new request.
	 */
	private NetworkAsyncTask<Void, Void, String> fetchSourceDetailsNetworkTask;
	private NetworkAsyncTask<Void, Void, String> fetchPackagesBySourceNetworkTask = null;
	private NetworkThread<byte[]> fetchPackageImagesNetworkThread = null;
	/**
	 * Created lazily before the first fetch; the request callbacks dismiss its progress dialog.
	 */
	private ViewUtil viewUtil = null;
	ProgressBar mProgressbar;
	/**
	 * Replaced by each setPackagesBySource call; hidePackageList empties it without detaching it.
	 */
	private ImagesGridViewAdapter packageImagesAdapter = null;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Zero-based page number passed to the packages request. Callbacks use 0 to choose between
	 * hiding the swipe spinner and hiding the bottom spinner.
	 */
	private int packageIndex = 0;
	
	/**
	 * Holds scroll position and page index across recreation; onDestroy writes them and
	 * checkAndAddRetainedFragment reads them back.
	 */
	private MyProfileAllPackagesRetainedFragment dataFragment;
	
	/**
	 * The scroll listener asks for another page only while both loading flags are false; each
	 * request callback clears them again.
	 */
	private boolean loadingInitial = true;
	private boolean loadingMore = true;
	
	GridView gridview;
	private View headerView = null;
	/**
	 * -1 means no position is pending. A value comes from the retained fragment, an item click or
	 * onDestroy, and setPackagesBySource applies it once and resets it.
	 */
	private int gridViewScrollStatePosition = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.activity_source_profile_layout,
				container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Must run once an activity exists, because the retained fragment is looked up in the
		// activity's FragmentManager.
		checkAndAddRetainedFragment();
	}
	
	private void checkAndAddRetainedFragment()
	{
		// Check to see if we have retained the worker fragment.
		FragmentManager fm = getActivity().getFragmentManager();
		// Non-null only when an earlier instance of this screen added the fragment under the same
		// tag.
		dataFragment = (MyProfileAllPackagesRetainedFragment) fm
				.findFragmentByTag(TAG_SOURCE_PROFILE_FRAGMENT);
		// If not retained (or first time running), we need to create and add
		// it.
		if (dataFragment == null)
		{
			dataFragment = new MyProfileAllPackagesRetainedFragment();
			// The instance is kept in the field, so later calls use it without waiting for the
			// transaction to commit.
			fm.beginTransaction().add(dataFragment, TAG_SOURCE_PROFILE_FRAGMENT)
					.commit();
		}
		else
		{
			// Restore state here
			gridViewScrollStatePosition = dataFragment
					.getGridViewScrollStatePosition();
			// The restored page index is also what loadMorePackages compares against, so a page
			// already requested before recreation is not requested twice.
			packageIndex = dataFragment.getPackageIndex();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Resuming clears both loading flags so paging can start again; initViews then rebuilds
		// the header and listeners on every resume.
		loadingInitial = false;
		loadingMore = false;
		initViews();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Aborting here keeps request callbacks from touching this fragment's views after it is
		// paused.
		closeAllConnectionsIfOpen();
		closeImageDownloadConnectionsIfOpen();
		loadingInitial = false;
		loadingMore = false;
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		clearAll();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// A position is captured only when none is pending, so a position recorded by an item
		// click takes priority over the current scroll.
		if (gridViewScrollStatePosition == -1 && gridview != null)
		{
			gridViewScrollStatePosition = gridview.getFirstVisiblePosition();
		}
		
		// Saved into the retained fragment so a recreated fragment can restore scroll and paging.
		dataFragment
				.setGridViewScrollStatePosition(gridViewScrollStatePosition);
		dataFragment.setPackageIndex(packageIndex);
		clearAll();
	}
	
	/**
	 * Resets the screen so the next visit starts from scratch: aborts requests, stops paging,
	 * drops the current source's cached package list and empties the grid.
	 */
	private void clearAll()
	{
		closeAllConnectionsIfOpen();
		// loadingInitial is left true so no page is requested until onResume clears it.
		loadingInitial = true;
		loadingMore = false;
		
		if (getView() != null)
		{
			gridview = (GridView) getView().findViewById(
					R.id.images_list_gridview);
			this.setNumberOfColumnsForGridView(gridview);
			if (gridview != null)
			{
				// Without the scroll listener, loadMorePackages can no longer be triggered from
				// scrolling.
				gridview.setOnScrollListener(null);
			}
		}
		
		// Each branch clears the packages of the current source in the list it was opened from:
		// own profile, all sources, a category (picked by category position) or search results.
		// Any failed lookup, such as a null type or a bad index, is only logged, and the rest of
		// the cleanup still runs.
		try
		{
			String sourceType = SourceHolder.getInstance().getSourceType();
			if (sourceType.equals("MYPROFILE_ALL"))
			{
				SourceHolder.getInstance().getSource().setPackages(null);
			}
			else if (sourceType.equals("ALL"))
			{
				SourcesHolder.getInstance().getAllSources()
						.get(SourceHolder.getInstance().getPosition())
						.setPackages(null);
			}
			else if (sourceType
					.equals("By Category"))
			{
				SourcesHolder
						.getInstance()
						.getSourcesByCategory(
								SourceCategoryHolder.getInstance()
										.getPosition())
						.get(SourceHolder.getInstance().getPosition())
						.setPackages(null);
			}
			else if (sourceType.equals("Search"))
			{
				SourcesHolder.getInstance().getSearchedSources()
						.get(SourceHolder.getInstance().getPosition())
						.setPackages(null);
			}
		}
		catch (Exception e)
		{
			Log.e("Exception", "" + e.getMessage());
		}
		
		// Shared page-image state is reset along with the package list.
		PageImageHolder.getInstance().resetPageIndex();
		PageImageHolder.getInstance().clearAllImages();
		
		// Empties the adapter so stale packages are not shown when the view returns.
		hidePackageList();
	}
	
	private void closeAllConnectionsIfOpen()
	{
		// Only unfinished tasks are aborted and dropped; a completed task stays in its field.
		if (fetchSourceDetailsNetworkTask != null
				&& !fetchSourceDetailsNetworkTask.isComplete())
		{
			fetchSourceDetailsNetworkTask.abort();
			fetchSourceDetailsNetworkTask = null;
		}
		if (fetchPackagesBySourceNetworkTask != null
				&& !fetchPackagesBySourceNetworkTask.isComplete())
		{
			fetchPackagesBySourceNetworkTask.abort();
			fetchPackagesBySourceNetworkTask = null;
		}
	}
	
	private void closeImageDownloadConnectionsIfOpen()
	{
		if (fetchPackageImagesNetworkThread != null
				&& !fetchPackageImagesNetworkThread.isComplete())
		{
			fetchPackageImagesNetworkThread.abort();
			fetchPackageImagesNetworkThread = null;
		}
	}
	
	/**
	 * This method is called from onResume() to reload the data. Also it can be
	 * called to reinitialise or update the data in views
	 */
	private void initViews()
	{
		// findViews must run first because initSwipeOptions uses the SwipeRefreshLayout it looks
		// up.
		findViews();
		initSwipeOptions();
		
		SourceModel source = SourceHolder.getInstance().getSource();
		// With no source or no source type there is nothing to show, so a toast is shown and the
		// views stay as they are.
		if (source == null)
		{
			ViewUtil.showToastMessage(getActivity(), getString(
					R.string.label_unable_to_load_source_profile),
					Toast.LENGTH_SHORT);
			return;
		}
		
		String sourceType = SourceHolder.getInstance().getSourceType();
		if (sourceType == null)
		{
			ViewUtil.showToastMessage(getActivity(), getString(
					R.string.label_unable_to_load_source_profile),
					Toast.LENGTH_SHORT);
			return;
		}
		// setStatistics also starts package loading when details are already present; otherwise
		// the details request below ends by calling setStatistics again.
		setStatistics();
		initializeListeners();
		
		if (!SourceHolder.getInstance().getSource().isDetailsDownloaded())
		{
			fetchSourceDetails();
		}
	}
	
	private void findViews()
	{
		mProgressbar = (ProgressBar) getView().findViewById(
				R.id.progressBar);
		swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(
				R.id.swipeRefreshLayout);
	}
	
	/**
	 * Inflates a new header on every call and fills it from the current source. The header
	 * replaces the one in the grid, then listeners and the picture are set up, and packages are
	 * loaded if the details are already downloaded.
	 */
	private void setStatistics()
	{
		SourceModel source = SourceHolder.getInstance().getSource();
		
		headerView = View.inflate(getActivity(),
				R.layout.source_profile_details_layout, null);
		
		if (source != null)
		{
			((TextView) headerView.findViewById(R.id.source_name_textview))
					.setText(getTextCapitalized(source.getName()));
			((TextView) headerView.findViewById(R.id.source_website_textview))
					.setText(source.getWebsite());
			((TextView) headerView.findViewById(R.id.source_aboutme_textview))
					.setText(source.getAboutMe());
			((TextView) headerView
					.findViewById(R.id.source_category_name_textview))
					.setText(source.getCategoryDesc());
			
			// The rank is shown only when it is non-blank and parses above zero: "12" becomes
			// "#12", while "0" or "-3" clears it. A non-numeric value such as "n/a" fails the
			// parse and is shown as "#n/a" by the catch block.
			if (source.getRankInMuse() != null
					&& source.getRankInMuse().toString().trim().length() > 0)
			{
				try
				{
					if (Integer.parseInt(source.getRankInMuse().toString()
							.trim()) > 0)
					{
						((TextView) headerView
								.findViewById(R.id.rank_in_muse_textview))
								.setText("#" + source.getRankInMuse());
						((TextView) headerView
								.findViewById(R.id.rank_in_muse_textview))
								.setVisibility(View.VISIBLE);
						((TextView) headerView
								.findViewById(R.id.rank_in_muse_text_textview))
								.setText(getString(R.string.label_source_profile_in_muse));
					}
					else
					{
						clearRankInMuse(headerView);
					}
				}
				catch (Exception e)
				{
					((TextView) headerView
							.findViewById(R.id.rank_in_muse_textview))
							.setText("#" + source.getRankInMuse());
					((TextView) headerView
							.findViewById(R.id.rank_in_muse_textview))
							.setVisibility(View.VISIBLE);
					((TextView) headerView
							.findViewById(R.id.rank_in_muse_text_textview))
							.setText(getString(R.string.label_source_profile_in_muse));
				}
			}
			else
			{
				clearRankInMuse(headerView);
			}
			
			// A blank or null count hides the number and shows the generic label.
			if (source.getPackagesCount() != null
					&& source.getPackagesCount().toString().trim().length() > 0)
			{
				try
				{
					((TextView) headerView
							.findViewById(R.id.packages_count_textview))
							.setText("" + source.getPackagesCount());
					((TextView) headerView
							.findViewById(R.id.packages_count_textview))
							.setVisibility(View.VISIBLE);
					// Counts of 1 or less, including 0, use the singular label, so "0" shows "0"
					// with the singular text and "5" uses the plural. A non-numeric value falls
					// into the catch block and uses the plural label.
					if (Integer.parseInt(source.getPackagesCount().toString()
							.trim()) <= 1)
					{
						((TextView) headerView
								.findViewById(R.id.packages_count_text_textview))
								.setText(getString(R.string.label_source_profile_package));
					}
					else
					{
						((TextView) headerView
								.findViewById(R.id.packages_count_text_textview))
								.setText(getString(R.string.label_source_profile_packages));
					}
				}
				catch (Exception e)
				{
					((TextView) headerView
							.findViewById(R.id.packages_count_textview))
							.setText("" + source.getPackagesCount());
					((TextView) headerView
							.findViewById(R.id.packages_count_textview))
							.setVisibility(View.VISIBLE);
					((TextView) headerView
							.findViewById(R.id.packages_count_text_textview))
							.setText(getString(R.string.label_source_profile_packages));
				}
			}
			else
			{
				clearPackagesCount(headerView);
			}
			
			// Same rules as the package count: blank hides, 1 or less uses the singular label, and
			// non-numeric text uses the plural label.
			if (source.getViewsCount() != null
					&& source.getViewsCount().toString().trim().length() > 0)
			{
				try
				{
					((TextView) headerView
							.findViewById(R.id.views_count_textview))
							.setText("" + source.getViewsCount());
					((TextView) headerView
							.findViewById(R.id.views_count_textview))
							.setVisibility(View.VISIBLE);
					if (Integer.parseInt(source.getViewsCount().toString()
							.trim()) <= 1)
					{
						((TextView) headerView
								.findViewById(R.id.views_count_text_textview))
								.setText(getString(R.string.label_source_profile_view));
					}
					else
					{
						((TextView) headerView
								.findViewById(R.id.views_count_text_textview))
								.setText(getString(R.string.label_source_profile_views));
					}
				}
				catch (Exception e)
				{
					((TextView) headerView
							.findViewById(R.id.views_count_textview)).setText(
							"" + source.getViewsCount());
					((TextView) headerView
							.findViewById(R.id.views_count_textview))
							.setVisibility(View.VISIBLE);
					((TextView) headerView
							.findViewById(R.id.views_count_text_textview))
							.setText(getString(R.string.label_source_profile_views));
				}
			}
			else
			{
				clearViewsCount(headerView);
			}
			
		}
		else
		{
			// Without a source, all three statistics fall back to their placeholder labels.
			clearRankInMuse(headerView);
			clearPackagesCount(headerView);
			clearViewsCount(headerView);
		}
		
		gridview = (GridView) getView().findViewById(R.id.images_list_gridview);
		this.setNumberOfColumnsForGridView(gridview);

		// The previous header is removed first, so each call leaves only the newly built header
		// above the grid.
		gridview.removeHeaderView();
		gridview.addHeaderView(headerView);
		
		// Runs after the header exists so the website click handler attaches to this header and
		// not an earlier one.
		initializeListeners();
		try
		{
			// A picture failure is only logged and does not stop package loading below.
			downloadSourceProfilePic();
		}
		catch (Exception e)
		{
			Log.w("Exception in ArtistProfilePic Download", "" + e.getMessage());
		}
		
		SourceModel model = SourceHolder.getInstance().getSource();
		// Packages load only once details are downloaded and the fragment is still visible in a
		// running activity, because the load touches views and the activity.
		if (model.isDetailsDownloaded() && !getActivity().isFinishing() && isVisible())
		{
			initiatePackagesBySource();
		}
	}

	/**
	 * Drops the cached packages of the source at the previous position in the same list, so only
	 * the current source keeps a cached list. For MYPROFILE_ALL it clears the current source
	 * itself, which the caller undoes.
	 */
	private void clearPreviousPackage(String sourceType) {
		if (sourceType.equals("MYPROFILE_ALL"))
		{
			SourceHolder.getInstance().getSource().setPackages(null);
		}
		else if (sourceType.equals("ALL"))
		{
			SourcesHolder.getInstance().getAllSources()
					.get(SourceHolder.getInstance().getPreviousPosition())
					.setPackages(null);
		}
		else if (sourceType
				.equals("By Category"))
		{
			SourcesHolder
					.getInstance()
					.getSourcesByCategory(
							SourceCategoryHolder.getInstance()
									.getPosition())
					.get(SourceHolder.getInstance().getPreviousPosition())
					.setPackages(null);
		}
		else if (sourceType.equals("Search"))
		{
			SourcesHolder.getInstance().getSearchedSources()
					.get(SourceHolder.getInstance().getPreviousPosition())
					.setPackages(null);
		}
	}
	
	/**
	 * Picks the next step from the current source's cached list. If lookup fails, the list stays
	 * null and a fetch follows.
	 */
	private void initiatePackagesBySource() {
		List<PackageModel> packagesBySource = null;
		try
		{
			String sourceType = SourceHolder.getInstance().getSourceType();
			if (sourceType.equals("MYPROFILE_ALL"))
			{
				packagesBySource = SourceHolder.getInstance().getSource().getPackages();
			}
			else if (sourceType.equals("ALL"))
			{
				packagesBySource = SourcesHolder.getInstance().getAllSources()
						.get(SourceHolder.getInstance().getPosition())
						.getPackages();
			}
			else if (sourceType
					.equals("By Category"))
			{
				packagesBySource = SourcesHolder
						.getInstance()
						.getSourcesByCategory(
								SourceCategoryHolder.getInstance()
										.getPosition())
						.get(SourceHolder.getInstance().getPosition())
						.getPackages();
			}
			else if (sourceType.equals("Search"))
			{
				packagesBySource = SourcesHolder.getInstance().getSearchedSources()
						.get(SourceHolder.getInstance().getPosition())
						.getPackages();
			}
			
			// For MYPROFILE_ALL, clearPreviousPackage clears the current source's own list, so the
			// list read above is written back afterwards.
			clearPreviousPackage(sourceType);
			if (sourceType.equals("MYPROFILE_ALL"))
			{
				SourceHolder.getInstance().getSource().setPackages(packagesBySource);
			}
		}
		catch (Exception e)
		{
			Log.e("Exception", "" + e.getMessage());
		}
		
		PageImageHolder.getInstance().resetPageIndex();
		// Null means nothing is cached, so page 0 is fetched. An empty list means the source has
		// none, so only the message is shown. Otherwise the cached list is shown without a
		// request.
		if (packagesBySource == null)
		{
			fetchPackagesBySource();
		}
		else if (packagesBySource.size() == 0)
		{
			showMessage(getString(R.string.label_no_packages_found));
		}
		else
		{
			setPackagesBySource(packagesBySource);
		}
	}
	
	/**
	 * Hides the rank number and resets its label to the generic rank text.
	 */
	private void clearRankInMuse(View headerView)
	{
		((TextView) headerView.findViewById(R.id.rank_in_muse_textview))
				.setText("");
		((TextView) headerView.findViewById(R.id.rank_in_muse_textview))
				.setVisibility(View.GONE);
		((TextView) headerView.findViewById(R.id.rank_in_muse_text_textview))
				.setText(R.string.label_source_profile_rank_in_muse);
	}
	
	/**
	 * Hides the package count and resets its label to the generic text.
	 */
	private void clearPackagesCount(View headerView)
	{
		((TextView) headerView.findViewById(R.id.packages_count_textview))
				.setText("");
		((TextView) headerView.findViewById(R.id.packages_count_textview))
				.setVisibility(View.GONE);
		((TextView) headerView
				.findViewById(R.id.packages_count_text_textview))
				.setText(R.string.label_source_profile_no_of_artworks);
	}
	
	/**
	 * Hides the view count and resets its label to the generic text.
	 */
	private void clearViewsCount(View headerView)
	{
		((TextView) headerView.findViewById(R.id.views_count_textview))
				.setText("");
		((TextView) headerView.findViewById(R.id.views_count_textview))
				.setVisibility(View.GONE);
		((TextView) headerView
				.findViewById(R.id.views_count_text_textview))
				.setText(R.string.label_source_profile_no_of_views);
	}
	
	/**
	 * Uppercases only the first character, so "source" becomes "Source". Null or empty input is
	 * returned unchanged. The default locale is used, hence the lint suppression.
	 */
	@SuppressLint("DefaultLocale")
	private String getTextCapitalized(String name)
	{
		if (name == null || name.length() == 0)
		{
			return name;
		}
		else
		{
			return new StringBuilder(name.substring(0, 1).toUpperCase())
					.append(name.substring(1)).toString();
		}
	}
	
	/**
	 * The message area doubles as a retry button, restarting from the details request. The website
	 * line opens the link in a browser.
	 */
	private void initializeListeners()
	{
		((LinearLayout) getView().findViewById(
				R.id.packages_by_source_message_layout))
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Any running request is aborted first so two details requests never run
						// at once.
						closeAllConnectionsIfOpen();
						fetchSourceDetails();
					}
				});
		
		if (headerView!=null) {
			((TextView) headerView.findViewById(R.id.source_website_textview))
			.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					TextView sourceWebsiteTV = null;
					try
					{
						if (headerView != null)
						{
							sourceWebsiteTV = (TextView) headerView
									.findViewById(R.id.source_website_textview);
						}
						
						// Falls back to searching the fragment's own view if the header does not
						// hold the website text.
						if (sourceWebsiteTV == null)
						{
							sourceWebsiteTV = (TextView) getView()
									.findViewById(R.id.source_website_textview);
						}
						if (sourceWebsiteTV != null)
						{
							String url = sourceWebsiteTV.getText().toString()
									.trim();
							if (url != null && url.length() > 0)
							{
								if (url.startsWith("http://")
										|| url.startsWith("https://")
										|| url.startsWith("www"))
								{
									if (url.startsWith("www"))
									{
										url = "http://" + url;
									}
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setData(Uri.parse(url));
									startActivity(intent);
								}
							}
						}
						
					}
					catch (Exception e)
					{
						// Failures, such as no activity able to handle the link, are printed and
						// otherwise ignored.
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	private void hideMessage()
	{
		((LinearLayout) getView().findViewById(
				R.id.packages_by_source_message_layout))
				.setVisibility(View.GONE);
	}
	
	/**
	 * Empties the grid and shows the message area, which is also the retry target set in
	 * initializeListeners.
	 */
	private void showMessage(String message)
	{
		hidePackageList();
		TextView messageTV = (TextView) getView().findViewById(
				R.id.packages_by_source_message_textview);
		messageTV.setText("" + message);
		((LinearLayout) getView().findViewById(
				R.id.packages_by_source_message_layout))
				.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Clears the adapter's data in place; the grid keeps the adapter and simply shows nothing.
	 */
	private void hidePackageList()
	{
		if (packageImagesAdapter != null)
		{
			packageImagesAdapter.setPackages(null);
			packageImagesAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The centre spinner is shown only when this is not a pull-to-refresh, since the swipe layout
	 * shows its own progress.
	 */
	private void fetchSourceDetails()
	{
		if (viewUtil == null)
		{
			viewUtil = new ViewUtil();
		}
		if (!isRefreshing())
		{
			getView().findViewById(R.id.center_loading_layout).setVisibility(
					View.VISIBLE);
		}
		loadSourceDetails();
	}
	
	/**
	 * Replaces any unfinished details request with a new one and wires its four outcome callbacks.
	 */
	private void loadSourceDetails()
	{
		if (fetchSourceDetailsNetworkTask != null
				&& !fetchSourceDetailsNetworkTask.isComplete())
		{
			fetchSourceDetailsNetworkTask.abort();
		}
		fetchSourceDetailsNetworkTask = createSourceDetailsNetworkTask();
		fetchSourceDetailsNetworkTask
				.setOnCompleteListener(new NetworkAsyncTask.OnCompleteListener<String>()
				{
					@Override
					public void onComplete(String result)
					{
						getView().findViewById(R.id.center_loading_layout)
								.setVisibility(View.GONE);
						if (!getActivity().isFinishing() && isVisible())
						{
							// A null result is the success case and rebuilds the header, which
							// then proceeds to packages if details are marked downloaded. Any
							// other result is error text: it is logged, the connect error is
							// shown, and cached packages are still tried.
							if (result == null)
							{
								setStatistics();
							}
							else
							{
								viewUtil.dismissProgressDialog();
								Log.w("ArtistProfile", "" + (result));
								showMessage(getString(R.string.label_unable_to_connect));
								initiatePackagesBySource();
							}
						}
					}
				});
		fetchSourceDetailsNetworkTask
				.setOnSessionExpiredListener(new NetworkAsyncTask.OnSessionExpiredListener()
				{
					@Override
					public void onSessionExpired()
					{
						getView().findViewById(R.id.center_loading_layout)
								.setVisibility(View.GONE);
						viewUtil.dismissProgressDialog();
						// Session expiry is passed to the shared helper with the current activity.
						SessionExpiredHelper
								.sessionExpired(getActivity());
					}
				});
		fetchSourceDetailsNetworkTask
				.setOnGenericExceptionListener(new NetworkAsyncTask.OnExceptionListener()
				{
					@Override
					public void onException(Exception exception)
					{
						getView().findViewById(R.id.center_loading_layout)
								.setVisibility(View.GONE);
						viewUtil.dismissProgressDialog();
						Log.e("ArtistProfile",
								"" + (exception.getMessage()));
						showMessage(getString(R.string.label_unable_to_connect));
						// After a generic error, packages are still tried from the cache or
						// fetched, but only while the fragment is visible.
						if (!getActivity().isFinishing() && isVisible())
						{
							initiatePackagesBySource();
						}
					}
				});
		fetchSourceDetailsNetworkTask
				.setOnNetworkUnavailableListener(new NetworkAsyncTask.OnNetworkUnavailableListener()
				{
					@Override
					public void onNetworkException(
							NetworkErrorException exception)
					{
						getView().findViewById(R.id.center_loading_layout)
								.setVisibility(View.GONE);
						viewUtil.dismissProgressDialog();
						// With no network, only the message is shown and no package load is
						// attempted.
						showMessage(getString(R.string.label_no_network));
					}
				});
		fetchSourceDetailsNetworkTask.execute();
	}
	
	private NetworkAsyncTask<Void, Void, String> createSourceDetailsNetworkTask()
	{
		return new FetchSourceDetailsWebserviceTask();
	}
	
	/* ************** Source Packages Region **************** */
	private void fetchPackagesBySource()
	{
		
		// Starts paging from page 0: clears the current source's cached list and the holder's new
		// packages so the response fills them again. The search list is null-checked before
		// indexing.
		String sourceType = SourceHolder.getInstance().getSourceType();
		if (sourceType.equals("MYPROFILE_ALL"))
		{
			SourceHolder.getInstance().getSource().setPackages(null);
		}
		else if (sourceType.equals("ALL"))
		{
			SourcesHolder.getInstance().getAllSources()
					.get(SourceHolder.getInstance().getPosition())
					.setPackages(null);
		}
		else if (sourceType
				.equals("By Category"))
		{
			SourcesHolder
					.getInstance()
					.getSourcesByCategory(
							SourceCategoryHolder.getInstance()
									.getPosition())
					.get(SourceHolder.getInstance().getPosition())
					.setPackages(null);
		}
		else if (sourceType.equals("Search"))
		{
			List<SourceModel> list = SourcesHolder.getInstance()
					.getSearchedSources();
			if (list != null)
			{
				list.get(SourceHolder.getInstance().getPosition()).setPackages(
					null);
			}
		}
		
		SourceHolder.getInstance().clearNewPackages();
		// The retained fragment gets the same index, so loadMorePackages's comparison starts fresh
		// from page 0.
		packageIndex = 0;
		dataFragment.setPackageIndex(packageIndex);
		loadingInitial = true;
		loadingMore = false;
		((LinearLayout) getView().findViewById(R.id.bottom_loading_layout))
				.setVisibility(View.GONE);
		
		hideMessage();
		
		if (viewUtil == null)
		{
			viewUtil = new ViewUtil();
		}
		loadPackages();
	}
	
	/**
	 * Requests the next page while fewer packages are loaded than the holder's total. For example,
	 * 30 loaded of 45 at page 1 moves to page 2.
	 */
	private void loadMorePackages()
	{
		if (SourceHolder.getInstance().getSource().getPackages().size() < SourceHolder
				.getInstance().countOfTotalPackages())
		{
			packageIndex++;
			loadingInitial = false;
			loadingMore = true;
			
			hideMessage();
			((LinearLayout) getView().findViewById(
					R.id.bottom_loading_layout)).setVisibility(View.VISIBLE);
			
			// If the retained fragment already records this index, that page was already
			// requested, so no request is made and the loading flags are cleared.
			if (dataFragment.getPackageIndex() != packageIndex)
			{
				loadPackages();
				dataFragment.setPackageIndex(packageIndex);
			}
			else
			{
				loadingInitial = false;
				loadingMore = false;
			}
		}
	}
	
	/**
	 * Aborts any unfinished packages request, then starts a new one for the current packageIndex
	 * and wires its callbacks.
	 */
	private void loadPackages()
	{
		if (fetchPackagesBySourceNetworkTask != null
				&& !fetchPackagesBySourceNetworkTask.isComplete())
		{
			fetchPackagesBySourceNetworkTask.abort();
		}
		// The centre spinner is used only for a first or non-paged load that is not a
		// pull-to-refresh; later pages use the bottom spinner.
		if (!loadingMore && !isRefreshing())
		{
			getView().findViewById(R.id.center_loading_layout).setVisibility(
					View.VISIBLE);
		}
		// The task captures packageIndex when it is built, so the index must be updated before
		// this call.
		fetchPackagesBySourceNetworkTask = createPackagesNetworkTask();
		fetchPackagesBySourceNetworkTask
				.setOnCompleteListener(new NetworkAsyncTask.OnCompleteListener<String>()
				{
					@Override
					public void onComplete(String result)
					{
						
						getView().findViewById(R.id.center_loading_layout)
								.setVisibility(View.GONE);
						
						// A null result is success. The source's full list is read from the holder
						// for its type, and the latest page from the holder's new packages.
						if (result == null)
						{
							String sourceType = SourceHolder.getInstance()
									.getSourceType();
							List<PackageModel> packagesBySource = null;
							if (sourceType
									.equals("MYPROFILE_ALL"))
							{
								packagesBySource = SourceHolder.getInstance()
										.getSource().getPackages();
							}
							else if (sourceType
									.equals("ALL"))
							{
								packagesBySource = SourcesHolder
										.getInstance()
										.getAllSources()
										.get(SourceHolder.getInstance()
												.getPosition()).getPackages();
							}
							else if (sourceType
									.equals("By Category"))
							{
								packagesBySource = SourcesHolder
										.getInstance()
										.getSourcesByCategory(
												SourceCategoryHolder
														.getInstance()
														.getPosition())
										.get(SourceHolder.getInstance()
												.getPosition()).getPackages();
							}
							else if (sourceType
									.equals("Search"))
							{
								packagesBySource = SourcesHolder
										.getInstance()
										.getSearchedSources()
										.get(SourceHolder.getInstance()
												.getPosition()).getPackages();
							}
							
							List<PackageModel> newPackages = SourceHolder
									.getInstance().getNewPackages();
							if (newPackages != null && newPackages.size() > 0)
							{
								Log.i("SourceProfile ArtworksByArtist Download",
										newPackages.size()
												+ " new artworks downloaded");
							}
							
							// An empty or missing full list after a successful request shows the
							// no-packages message.
							if (packagesBySource != null
									&& packagesBySource.size() > 0)
							{
								Log.i("ArtistProfile ArtworksByArtist Download",
										packagesBySource.size()
												+ " artworks downloaded");
							}
							else
							{
								showMessage(getString(R.string.label_no_packages_found));
							}
							
							// Later pages only refresh the existing adapter. Page 0, or a later
							// page with no adapter yet, builds the grid from the new packages, and
							// is skipped if that list is empty.
							if (packageIndex != 0 && packageImagesAdapter != null)
							{
								packageImagesAdapter.notifyDataSetChanged();
							}
							else
							{
								if (newPackages != null
										&& newPackages.size() > 0)
								{
									setPackagesBySource(newPackages);
								}
							}
						}
						else
						{
							Log.w("ArtistProfile", "" + (result));
							showMessage(getString(R.string.label_unable_to_connect));
						}
						
						// Page 0 ends the swipe spinner and dialog, while later pages hide the
						// bottom spinner.
						if (packageIndex == 0)
						{
							hideSwipeProgress();
							viewUtil.dismissProgressDialog();
						}
						else
						{
							((LinearLayout) getView().findViewById(
									R.id.bottom_loading_layout))
									.setVisibility(View.GONE);
						}
						if (viewUtil != null)
						{
							viewUtil.dismissProgressDialog();
						}
						// Clearing both flags lets the scroll listener request the next page.
						loadingInitial = false;
						loadingMore = false;
					}
				});
		fetchPackagesBySourceNetworkTask
				.setOnSessionExpiredListener(new NetworkAsyncTask.OnSessionExpiredListener()
				{
					
					@Override
					public void onSessionExpired()
					{
						getView().findViewById(R.id.center_loading_layout)
								.setVisibility(View.GONE);
						// Every outcome callback undoes the spinners in the same way, so loading
						// indicators never stay up after a failure.
						if (packageIndex == 0)
						{
							hideSwipeProgress();
							viewUtil.dismissProgressDialog();
						}
						else
						{
							((LinearLayout) getView().findViewById(
									R.id.bottom_loading_layout))
									.setVisibility(View.GONE);
						}
						loadingInitial = false;
						loadingMore = false;
						// Session expiry is passed to the shared helper after the UI is reset.
						SessionExpiredHelper
								.sessionExpired(getActivity());
					}
				});
		fetchPackagesBySourceNetworkTask
				.setOnGenericExceptionListener(new NetworkAsyncTask.OnExceptionListener()
				{
					@Override
					public void onException(Exception exception)
					{
						getView().findViewById(R.id.center_loading_layout)
								.setVisibility(View.GONE);
						if (packageIndex == 0)
						{
							hideSwipeProgress();
							viewUtil.dismissProgressDialog();
						}
						else
						{
							((LinearLayout) getView().findViewById(
									R.id.bottom_loading_layout))
									.setVisibility(View.GONE);
						}
						loadingInitial = false;
						loadingMore = false;
						
						Log.e("ArtistProfile",
								"" + (exception.getMessage()));
						showMessage(getString(R.string.label_unable_to_connect));
					}
				});
		fetchPackagesBySourceNetworkTask
				.setOnNetworkUnavailableListener(new NetworkAsyncTask.OnNetworkUnavailableListener()
				{
					
					@Override
					public void onNetworkException(NetworkErrorException exception)
					{
						getView().findViewById(R.id.center_loading_layout)
								.setVisibility(View.GONE);
						if (packageIndex == 0)
						{
							hideSwipeProgress();
							viewUtil.dismissProgressDialog();
						}
						else
						{
							((LinearLayout) getView().findViewById(
									R.id.bottom_loading_layout))
									.setVisibility(View.GONE);
						}
						loadingInitial = false;
						loadingMore = false;
						showMessage(getString(R.string.label_no_network));
					}
				});
		fetchPackagesBySourceNetworkTask.execute();
	}
	
	/**
	 * The page number is fixed when the task is built; later changes to packageIndex do not affect
	 * a running request.
	 */
	private NetworkAsyncTask<Void, Void, String> createPackagesNetworkTask()
	{
		return new FetchSourcesPackagesBySourceWebserviceTask(
				packageIndex);
	}
	
	/**
	 * Builds a new adapter on the given list, restores a pending scroll position once, and
	 * installs click and scroll handling.
	 */
	private void setPackagesBySource(List<PackageModel> packagesBySource)
	{
		
		gridview = (GridView) getView().findViewById(R.id.images_list_gridview);
		this.setNumberOfColumnsForGridView(gridview);
		gridview.setSelector(R.drawable.listview_listselector);
		packageImagesAdapter = new ImagesGridViewAdapter(getActivity(),
				packagesBySource);
		gridview.setAdapter(packageImagesAdapter);
		
		// The saved position is applied once and then reset to -1, so later rebuilds do not jump
		// back to it.
		if (gridViewScrollStatePosition != -1)
		{
			gridview.setSelection(gridViewScrollStatePosition);
			gridViewScrollStatePosition = -1;
		}
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id)
			{
				// Taps are ignored during a refresh. Otherwise requests are aborted, the tapped
				// position is saved for the return trip, and the package is passed through the
				// holder to BrochureActivity.
				if (!isRefreshing())
				{
					closeAllConnectionsIfOpen();
					gridViewScrollStatePosition = position;
					PackageHolder.getInstance().setPackage(
							packageImagesAdapter.getItem(position), false);
					PackageHolder.getInstance().setPosition(position);
					
					Intent intent = new Intent(getActivity(),
							BrochureActivity.class);
					// REORDER_TO_FRONT brings an existing BrochureActivity forward instead of
					// stacking a new instance.
					intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			}
		});
		
		try
		{
			// Paging and swipe control are installed only when there is at least one package.
			if (packagesBySource.size() > 0)
			{
				gridview.setOnScrollListener(new AbsListView.OnScrollListener()
				{
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState)
					{
					}
					
					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount)
					{
						
						// Pull-to-refresh is enabled only when the first item is visible and the
						// header sits at its resting position, so it does not fire while the user
						// scrolls the grid up.
						if (isGridAtTop() && firstVisibleItem == 0)
						{
							enableSwipe();
						}
						else
						{
							disableSwipe();
						}
						
						// load the next page once the last item is on screen
						int lastInScreen = firstVisibleItem + visibleItemCount;
						// For example, first visible 12 and 9 visible makes 21; with 21 items the
						// end is on screen and the next page is requested, unless a load is
						// already in progress.
						if (lastInScreen == totalItemCount && !loadingInitial
								&& !loadingMore)
						{
							closeAllConnectionsIfOpen();
							loadMorePackages();
						}
						
					}
				});
			}
		}
		catch (Exception e)
		{
			Log.w("Exception in GridView ScrollListener", "" + e.getMessage());
		}
	}
	
	/**
	 * Tests whether the header's hook layout sits at or below the status bar, title bar and its
	 * own height. For example, a status bar of 60, content top 180 (title bar 120) and hook height
	 * 40 give 220, so a hook at y 230 counts as at top.
	 */
	private boolean isGridAtTop()
	{
		boolean atTop = false;
		
		if (headerView != null)
		{
			// get the height of title bar
			Rect visibleFrame = new Rect();
			Window window = getActivity().getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
			int statusBarHeight = visibleFrame.top;
			int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT)
					.getTop();
			int titleBarHeight = contentViewTop - statusBarHeight;
			
			LinearLayout hookLayout = (LinearLayout) headerView
					.findViewById(R.id.hookLayout);
			int[] hookLocation = new int[2];
			hookLayout.getLocationOnScreen(hookLocation);
			
			int hookLayoutHeight = hookLayout.getHeight();
			
			if (hookLayout != null
					&& hookLocation[1] >= statusBarHeight + titleBarHeight
							+ hookLayoutHeight)
			{
				atTop = true;
			}
		}
		
		return atTop;
	}
	
	/**
	 * Loads the picture only when a source is set.
	 */
	private void downloadSourceProfilePic() throws OutOfMemoryError, Exception
	
	{
		SourceModel source = SourceHolder.getInstance()
				.getSource();
		if (source != null)
		{
			loadSourceProfilePic();
		}
	}
	
	private void loadSourceProfilePic()
	{
		final ImageView profilePicIV = (ImageView) getView().findViewById(
				R.id.profile_pic_imageview);
		// The placeholder is set first so a previous source's picture is not shown while loading.
		profilePicIV.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_contact_picture));
		SourceModel source = SourceHolder.getInstance().getSource();
		ImageLoader imageLoader = ((ApplicationContextProvider) ApplicationContextProvider
				.getContext()).getImageLoader();
		
		imageLoader.get(source.getProfilePicUrl(),
				new ImageLoader.ImageListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						Log.e(TAG, "Image Load Error: " + error.getMessage());
					}
					
					@Override
					public void onResponse(ImageLoader.ImageContainer response,
							boolean isImmediate)
					{
						// Volley's ImageLoader can first call back immediately with a null bitmap
						// when the image is not cached, so the placeholder is kept until a bitmap
						// arrives.
						if (response.getBitmap() != null)
						{
							profilePicIV.setImageBitmap(response.getBitmap());
						}
					}
				});
	}
	
	private void setNumberOfColumnsForGridView(android.widget.GridView gridview)
	{
		boolean isTablet = CompatibilityUtil.isTablet(getActivity());
		// Tablets get 5 columns, other devices 3.
		gridview.setNumColumns(isTablet ? 5 : 3);
	}
	
	/* **************** Swipe to refresh region ***************** */
	private void initSwipeOptions()
	{
		// Swipe starts disabled; the grid's scroll listener enables it only when the list is at
		// the top.
		swipeRefreshLayout.setOnRefreshListener(this);
		setAppearance();
		disableSwipe();
	}
	
	private void setAppearance()
	{
		// setColorScheme sets the refresh spinner's cycling colours.
		swipeRefreshLayout
				.setColorScheme(android.R.color.holo_blue_bright,
						android.R.color.holo_green_light,
						android.R.color.holo_orange_light,
						android.R.color.holo_red_light);
	}
	
	private void showSwipeProgress()
	{
		swipeRefreshLayout.setRefreshing(true);
	}
	
	private void hideSwipeProgress()
	{
		swipeRefreshLayout.setRefreshing(false);
	}
	
	private void enableSwipe()
	{
		swipeRefreshLayout.setEnabled(true);
	}
	
	private void disableSwipe()
	{
		swipeRefreshLayout.setEnabled(false);
	}
	
	private boolean isRefreshing()
	{
		// Used to suppress the centre spinner and item taps while a pull-to-refresh runs.
		return swipeRefreshLayout.isRefreshing();
	}
	
	@Override
	public void onRefresh()
	{
		// A pull-to-refresh aborts running requests and restarts the packages from page 0; it does
		// not refresh the source details.
		closeAllConnectionsIfOpen();
		fetchPackagesBySource();
	}
	
}
