/*
 * Shows the sources of the currently chosen category as a list that loads more pages as the user
 * scrolls and reloads fully on pull-to-refresh. Lists come from singleton holders keyed by the
 * SourceCategoryHolder position; when none is cached, a FetchSourcesByCategoryWebserviceTask is
 * run and its listeners update the list, progress dialog, footer bar and message area. Views are
 * rebuilt in every onResume, and onPause and onDestroy abort any unfinished task. Scroll and
 * selection positions survive configuration changes through a retained fragment found by tag. On
 * tablets in landscape a tapped row opens a SourceProfileFragment in a side frame instead of
 * starting SourceProfileActivity.
 */
package com.ixnelin.muse.fragments;

import android.accounts.NetworkErrorException;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.SourceProfileActivity;
import com.ixnelin.muse.adapters.SourcesListViewAdapter;
import com.ixnelin.muse.holders.SourceCategoryHolder;
import com.ixnelin.muse.holders.SourceHolder;
import com.ixnelin.muse.holders.SourcesHolder;
import com.ixnelin.muse.holders.fragments.SourcesCategorySourceProfileRetainedFragment;
import com.ixnelin.muse.models.SourceModel;
import com.ixnelin.muse.utils.CompatibilityUtil;
import com.ixnelin.muse.utils.SessionExpiredHelper;
import com.ixnelin.muse.utils.ViewUtil;
import com.ixnelin.muse.webservices.FetchSourcesByCategoryWebserviceTask;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;

import java.util.List;

public class SourcesCategoryProfileFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Lookup key for the retained fragment in the activity's framework FragmentManager; the same
	 * tag on every creation is what lets a recreated fragment find the old data.
	 */
	private static String TAG_CATEGORY_SOURCE_PROFILE_RETAINED_FRAGMENT = "category_source_profile_retained_fragment";
	/**
	 * Carries the scroll and selected positions across recreation; looked up or created in
	 * onActivityCreated and written to in onDestroy.
	 */
	private SourcesCategorySourceProfileRetainedFragment dataFragment;

	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Created lazily in fetchSourcesByCategory, which runs before any first-page load, so page-0
	 * callbacks can use it directly.
	 */
	private ViewUtil viewUtil = null;
	/**
	 * Only one request is tracked at a time; loadSourcesByCategory aborts an unfinished one before
	 * replacing it.
	 */
	private NetworkAsyncTask<Void, Void, String> fetchSourcesByCategoryNetworkTask;

	/**
	 * Inflated once per fragment instance and added as the list footer to hold the load-more bar;
	 * it stays null until a list is first bound, which is why the footer helpers check it.
	 */
	private View footerView = null;
	private ListView sourcesByCategoryListView;
	private SourcesListViewAdapter sourcesAdapter = null;
	/**
	 * Page index passed to the webservice, 0 meaning the first page; it is raised for each extra
	 * page and lowered again when a load-more request is aborted.
	 */
	private int sourceIndex = 0;

	/**
	 * These two flags stop onScroll from starting another page while a load is in flight; their
	 * true starting values are cleared in onResume before any scrolling can happen.
	 */
	private boolean loadingInitial = true;
	private boolean loadingMore = true;

	/**
	 * First visible row to restore in portrait; -1 means nothing has been saved.
	 */
	int listViewScrollStatePosition = -1;
	private int selectedListViewItemPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(
				R.layout.fragment_category_sources_profile_layout, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Needs the host activity, so it runs here rather than in onCreate.
		checkAndAddRetainedFragment();
	}

	private void checkAndAddRetainedFragment() {
		FragmentManager fm = getActivity().getFragmentManager();
		dataFragment = (SourcesCategorySourceProfileRetainedFragment) fm
				.findFragmentByTag(TAG_CATEGORY_SOURCE_PROFILE_RETAINED_FRAGMENT);

		// If the Fragment is non-null, then it is currently being
		// retained across a configuration change.
		if (dataFragment == null) {
			dataFragment = new SourcesCategorySourceProfileRetainedFragment();
			fm.beginTransaction()
					.add(dataFragment,
							TAG_CATEGORY_SOURCE_PROFILE_RETAINED_FRAGMENT)
					.commit();
		} else {
			// Restores the positions the previous instance stored in onDestroy.
			listViewScrollStatePosition = dataFragment
					.getListViewScrollStatePosition();
			selectedListViewItemPosition = dataFragment
					.getSelectedListViewItemPosition();
		}
	}

	@Override
	public void onResume() {

		// A load cut off by onPause has no running task left, so the flags are cleared before
		// initViews decides whether to fetch.
		loadingInitial = false;
		loadingMore = false;

		initViews();

		super.onResume();
	}

	@Override
	public void onPause() {

		// Aborting before the flags are cleared lets closeAllConnectionsIfOpen still see
		// loadingMore and roll back sourceIndex; no callbacks arrive after the pause.
		closeAllConnectionsIfOpen();

		loadingInitial = false;
		loadingMore = false;

		super.onPause();

	}

	@Override
	public void onDestroy() {
		closeAllConnectionsIfOpen();

		loadingInitial = false;
		loadingMore = false;

		super.onDestroy();

		// The list view stays null when no list was ever bound, for example after a failed first
		// load, so the scroll position is then left as stored.
		if (sourcesByCategoryListView != null) {
			dataFragment
					.setListViewScrollStatePosition(sourcesByCategoryListView
							.getFirstVisiblePosition());
		}
		dataFragment
				.setSelectedListViewItemPosition(selectedListViewItemPosition);
	}

	private void closeAllConnectionsIfOpen() {
		// Only an unfinished task is aborted. Example: page 3 in flight with sourceIndex 3 and
		// loadingMore true gives sourceIndex 2, so the next scroll to the bottom asks for page 3
		// again.
		if (fetchSourcesByCategoryNetworkTask != null
				&& !fetchSourcesByCategoryNetworkTask.isComplete()) {
			fetchSourcesByCategoryNetworkTask.abort();
			fetchSourcesByCategoryNetworkTask = null;
			if (loadingMore) {
				sourceIndex--;
			}
		}
	}

	private void initViews() {
		swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(
				R.id.swipeRefreshLayout);

		initSwipeOptions();

		// Empties any existing adapter so stale rows are not shown before the cached list or fetch
		// result is applied.
		hideSourceList();
		initializeListeners();

		// show artists by category list
		List<SourceModel> sourcesByCategory = SourcesHolder.getInstance()
				.getSourcesByCategory(
						SourceCategoryHolder.getInstance().getPosition());

		// Null means this category was never fetched; an empty list means it was fetched with no
		// results, which shows the message without fetching again.
		if (sourcesByCategory == null) {
			fetchSourcesByCategory();
		} else {
			if (sourcesByCategory.size() == 0) {
				showMessage(getString(R.string.label_no_sources_found));
			} else {
				setSourcesByCategory(sourcesByCategory);
			}
		}
	}

	private void initializeListeners() {
		LinearLayout artistsMessage = (LinearLayout) getView().findViewById(
				R.id.sources_by_category_message_layout);

		// Tapping the no-results or error message retries a full load from page 0.
		artistsMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeAllConnectionsIfOpen();
				fetchSourcesByCategory();
			}
		});
	}

	private void hideMessage() {
		LinearLayout artistsMessageLL = (LinearLayout) getView().findViewById(
				R.id.sources_by_category_message_layout);
		artistsMessageLL.setVisibility(View.GONE);
	}

	private void showMessage(String message) {
		// The message and the list rows are not shown together.
		hideSourceList();

		TextView messageTV = (TextView) getView().findViewById(
				R.id.sources_by_category_message_textview);
		messageTV.setText(message + "");

		LinearLayout artistsMessageLL = (LinearLayout) getView().findViewById(
				R.id.sources_by_category_message_layout);
		artistsMessageLL.setVisibility(View.VISIBLE);
	}

	private void hideSourceList() {
		if (sourcesAdapter != null) {
			sourcesAdapter.setSources(null);
			sourcesAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Full reload: clears the holder's lists for the category and restarts paging at 0.
	 */
	private void fetchSourcesByCategory() {
		// Reset holder
		SourceHolder.getInstance().setPosition(0);

		SourcesHolder.getInstance().clearSourcesByCategory(
				SourceCategoryHolder.getInstance().getPosition());
		SourcesHolder.getInstance().clearNewSourcesByCategory(
				SourceCategoryHolder.getInstance().getPosition());

		sourceIndex = 0;
		loadingInitial = true;
		loadingMore = false;

		hideBottomLoadingBar();
		hideMessage();

		// Show Progress Dialog
		if (viewUtil == null) {
			viewUtil = new ViewUtil();
		}

		// During pull-to-refresh the swipe spinner already shows progress, so the cancellable
		// dialog is shown only for other loads.
		if (!isRefreshing()) {
			viewUtil.showProgressDialog(getActivity(),
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();

							if (viewUtil != null
									&& viewUtil.isProgressDialogShowing()) {
								viewUtil.dismissProgressDialog();
							}

							if (fetchSourcesByCategoryNetworkTask != null
									&& !fetchSourcesByCategoryNetworkTask
											.isComplete()) {
								fetchSourcesByCategoryNetworkTask.abort();
							}

							showMessage(getString(R.string.label_connection_cancelled));
						}
					});
		}

		// Fetch Sources
		loadSourcesByCategory();

	}

	private void loadMoreSourcesByCategory() {
		// Another page is requested only while fewer sources are cached than the holder's count
		// for the category. Example: 40 cached of 95 raises sourceIndex and loads; at 95 of 95
		// nothing happens. The cached list must be non-null, which holds because this runs only
		// from the scroll listener set on a bound list.
		if (SourcesHolder
				.getInstance()
				.getSourcesByCategory(
						SourceCategoryHolder.getInstance().getPosition())
				.size() < SourcesHolder.getInstance()
				.countOfSourcesByCategory(
						SourceCategoryHolder.getInstance().getPosition())) {

			sourceIndex++;

			loadingInitial = false;
			loadingMore = true;

			hideMessage();
			showBottomLoadingBar();

			// Fetch Sources
			loadSourcesByCategory();
		}
	}

	/**
	 * Builds a task for the current sourceIndex, attaches four listeners and runs it; every
	 * listener ends by clearing both loading flags so scrolling can trigger the next page.
	 */
	private void loadSourcesByCategory() {

		if (fetchSourcesByCategoryNetworkTask != null
				&& !fetchSourcesByCategoryNetworkTask.isComplete()) {
			fetchSourcesByCategoryNetworkTask.abort();
		}

		fetchSourcesByCategoryNetworkTask = createSourcesNetworkTask();

		// On Complete Listener
		fetchSourcesByCategoryNetworkTask
				.setOnCompleteListener(new NetworkAsyncTask.OnCompleteListener<String>() {
					@Override
					public void onComplete(String result) {
						// A null result means success; a non-null string is an error text.
						if (result == null) {
							List<SourceModel> sourcesByCategory = SourcesHolder
									.getInstance()
									.getSourcesByCategory(
											SourceCategoryHolder.getInstance()
													.getPosition());

							List<SourceModel> newSources = SourcesHolder
									.getInstance()
									.getNewSourcesByCategory(
											SourceCategoryHolder.getInstance()
													.getPosition());

							// The new-sources list is only logged; the adapter is driven by
							// sourcesByCategory.
							if ((newSources != null && newSources.size() > 0)) {
								Log.i("All Artists Download", newSources.size()
										+ " new artists downloaded");
							}

							if (sourcesByCategory != null
									&& sourcesByCategory.size() > 0) {
								Log.i("Artists ArtistsByCategory Download",
										sourcesByCategory.size()
												+ " artists downloaded");

								// For later pages only notifyDataSetChanged is called, so the
								// adapter has to see appended rows through the list it was given.
								// On the first page the adapter is built from
								// sourcesByCategory.
								if (sourceIndex != 0 && sourcesAdapter != null) {
									sourcesAdapter.notifyDataSetChanged();
								} else {
									setSourcesByCategory(sourcesByCategory);
								}

							} else {
								showMessage(getString(R.string.label_no_sources_found));
							}

						} else {
							Log.e("ArtistsByCategory", "" + result);
							showMessage(getString(R.string.label_unable_to_connect));
						}

						// Page 0 loads showed the dialog or swipe spinner, while later pages
						// showed only the footer bar, so each case dismisses its own indicators.
						if (sourceIndex == 0) {
							hideSwipeProgress();
							viewUtil.dismissProgressDialog();

							if (isBottomLoadingBarShown()) {
								hideBottomLoadingBar();
							}
						} else {

							// Dismiss Progress dialog
							if (viewUtil != null
									&& viewUtil.isProgressDialogShowing()) {
								viewUtil.dismissProgressDialog();
							}
							hideBottomLoadingBar();
						}

						loadingInitial = false;
						loadingMore = false;
					}
				});

		// onSessionExpired
		fetchSourcesByCategoryNetworkTask
				.setOnSessionExpiredListener(new NetworkAsyncTask.OnSessionExpiredListener() {
					@Override
					public void onSessionExpired() {
						// Same indicator cleanup as a completed load, then SessionExpiredHelper
						// takes over with the activity.
						if (sourceIndex == 0) {
							hideSwipeProgress();
							viewUtil.dismissProgressDialog();

							if (isBottomLoadingBarShown()) {
								hideBottomLoadingBar();
							}
						} else {

							// Dismiss Progress dialog
							if (viewUtil != null
									&& viewUtil.isProgressDialogShowing()) {
								viewUtil.dismissProgressDialog();
							}
							hideBottomLoadingBar();
						}

						loadingInitial = false;
						loadingMore = false;

						SessionExpiredHelper
								.sessionExpired(getActivity());
					}
				});

		// onException
		fetchSourcesByCategoryNetworkTask
				.setOnGenericExceptionListener(new NetworkAsyncTask.OnExceptionListener() {
					@Override
					public void onException(Exception exception) {
						// Any other failure gets the same cleanup and an unable-to-connect
						// message.
						if (sourceIndex == 0) {
							hideSwipeProgress();
							viewUtil.dismissProgressDialog();

							if (isBottomLoadingBarShown()) {
								hideBottomLoadingBar();
							}
						} else {

							// Dismiss Progress dialog
							if (viewUtil != null
									&& viewUtil.isProgressDialogShowing()) {
								viewUtil.dismissProgressDialog();
							}
							hideBottomLoadingBar();
						}

						loadingInitial = false;
						loadingMore = false;

						Log.e("ArtistsByCategory", "" + exception.getMessage());
						showMessage(getString(R.string.label_unable_to_connect));
					}
				});

		// on Network Unavaialable
		fetchSourcesByCategoryNetworkTask
				.setOnNetworkUnavailableListener(new NetworkAsyncTask.OnNetworkUnavailableListener() {
					@Override
					public void onNetworkException(NetworkErrorException exception) {
						// A missing network shows its own message after the same cleanup.
						if (sourceIndex == 0) {
							hideSwipeProgress();
							viewUtil.dismissProgressDialog();

							if (isBottomLoadingBarShown()) {
								hideBottomLoadingBar();
							}
						} else {

							// Dismiss Progress dialog
							if (viewUtil != null
									&& viewUtil.isProgressDialogShowing()) {
								viewUtil.dismissProgressDialog();
							}
							hideBottomLoadingBar();
						}

						loadingInitial = false;
						loadingMore = false;

						showMessage(getString(R.string.label_no_network));
					}
				});

		// Fetch Artists by Category
		fetchSourcesByCategoryNetworkTask.execute();
	}

	/**
	 * The page index is fixed when the task is created, so later changes to sourceIndex do not
	 * alter a running request.
	 */
	private NetworkAsyncTask<Void, Void, String> createSourcesNetworkTask() {
		return new FetchSourcesByCategoryWebserviceTask(sourceIndex);
	}

	/**
	 * Binds a list to the ListView and sets up clicks, paging and the restored selection; called
	 * for the first page and for cached lists.
	 */
	private void setSourcesByCategory(final List<SourceModel> sourcesByCategory) {

		// Find the ListView resource.
		sourcesByCategoryListView = (ListView) getView().findViewById(
				R.id.sources_listview);

		// The footer is added before setAdapter, an order older ListView versions require for
		// footers.
		if(footerView == null){
			// Inflate the Footer Layout
			footerView = View.inflate(getActivity(),
					R.layout.load_more_data_footer_layout, null);

			// Add Footer to ListView
			sourcesByCategoryListView.addFooterView(footerView);

			// The footer starts hidden unless a page load is running.
			if (!loadingMore) {
				hideBottomLoadingBar();
			}
		}
		
		// Create the adapter using the source list.
		sourcesAdapter = new SourcesListViewAdapter(getActivity(),
				sourcesByCategory);

		// Set the adapter as the ListView's adapter.
		sourcesByCategoryListView.setAdapter(sourcesAdapter);

		Configuration config = getActivity().getResources()
				.getConfiguration();

		// In tablet landscape the restored selection is highlighted in the list.
		if (CompatibilityUtil.isTablet(getActivity())
				&& config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			sourcesAdapter.updateSelectedPosition(selectedListViewItemPosition);
		}

		// Portrait restores the saved scroll row; landscape scrolls to the selected row instead.
		if (listViewScrollStatePosition != -1
				&& config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			sourcesByCategoryListView.setSelection(listViewScrollStatePosition);
		} else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			sourcesByCategoryListView
					.setSelection(selectedListViewItemPosition);
		}

		sourcesByCategoryListView.setFastScrollEnabled(false);

		// Set a listener for list item click.
		sourcesByCategoryListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
											int position, long id) {

						// Clicks are ignored while a swipe refresh is running, since the list is
						// being reloaded, and on the footer row.
						if (!isRefreshing() && position < sourcesAdapter.getCount()) {

							// Cancel download task if open
							closeAllConnectionsIfOpen();

							// Saved so onDestroy can store it and a landscape rebind can reselect
							// it.
							selectedListViewItemPosition = position;
							setSelectedItemPosition(position);

							// In tablet landscape the profile opens in the side frame and the
							// method returns before any activity is started.
							if (CompatibilityUtil.isTablet(getActivity())) {
								Configuration config = getActivity()
										.getResources().getConfiguration();
								if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
									sourcesAdapter.updateSelectedPosition(position);
									showSourceProfileFragment();
									return;
								}
							}

							Intent intent = new Intent(getActivity(),
									SourceProfileActivity.class);
							startActivity(intent);
						}
					}
				});

		// Load more sources when the end of the list is reached
		if (sourcesByCategory.size() > 0) {
			sourcesByCategoryListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
												 int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
									 int visibleItemCount, int totalItemCount) {
					// totalItemCount includes the footer row. Example: first visible 30 and 10
					// visible in a total of 40 gives 40, equal to the total, so the next page is
					// requested.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					//is loading not started, is the last
					//visible item the same as the number of total items loaded so far
					if (lastInScreen == totalItemCount && !loadingInitial
							&& !loadingMore) {
						closeAllConnectionsIfOpen();

						loadMoreSourcesByCategory();
					}

					// Kept current so onDestroy can store the scroll position.
					listViewScrollStatePosition = firstVisibleItem;
				}
			});
		}

		// Every bind on a tablet in landscape, including a refreshed first page, reselects the
		// saved row and reopens the profile pane.
		makeInitialSelectionForTabLandscape();


	}

	private void showSourceProfileFragment() {
		FragmentTransaction ft = getActivity().getFragmentManager()
				.beginTransaction();
		// Replaces whatever fragment is in the profile frame, using the activity's framework
		// FragmentManager.
		ft.replace(R.id.content__profile_frame, new SourceProfileFragment());
		ft.commit();
	}

	private void makeInitialSelectionForTabLandscape() {
		Configuration config = getActivity().getResources()
				.getConfiguration();

		if (CompatibilityUtil.isTablet(getActivity())
				&& config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setSelectedItemPosition(selectedListViewItemPosition);
			showSourceProfileFragment();
		}
	}

	private void setSelectedItemPosition(int position) {
		// A position past the loaded rows, such as a saved selection after a refresh returned
		// fewer rows, leaves the holder unchanged.
		if (sourcesAdapter.getCount() > position) {
			SourceHolder.getInstance().setSource(
					sourcesAdapter.getItem(position));
			SourceHolder.getInstance().setPosition(position);

			listViewScrollStatePosition = position;
			
			// Tags the selected source with its listing type alongside the source and position.
			SourceHolder.getInstance().setSourceType("By Category");
		}
	}

	private void showBottomLoadingBar() {
		if (footerView != null) {
			footerView.setVisibility(View.VISIBLE);
		}
	}

	private void hideBottomLoadingBar() {
		if (footerView != null) {
			footerView.setVisibility(View.GONE);
		}
	}

	/**
	 * isShown is also false when any ancestor view is hidden, not only the footer itself.
	 */
	private boolean isBottomLoadingBarShown() {
		return (footerView != null) ? footerView.isShown() : false;
	}

	private void initSwipeOptions() {
		// Setup listeners
		swipeRefreshLayout.setOnRefreshListener(this);

		// Setup Appearance
		setAppearance();
	}

	private void setAppearance() {
		// Schemes
		swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
	}

	private void showSwipeProgress() {
		swipeRefreshLayout.setRefreshing(true);
	}

	private void hideSwipeProgress() {
		swipeRefreshLayout.setRefreshing(false);
	}

	private void enableSwipe() {
		swipeRefreshLayout.setEnabled(true);
	}

	private void disableSwipe() {
		swipeRefreshLayout.setEnabled(false);
	}

	/**
	 * True while the pull-to-refresh spinner runs; used to skip the progress dialog and ignore row
	 * taps.
	 */
	private boolean isRefreshing() {
		return swipeRefreshLayout.isRefreshing();
	}

	@Override
	public void onRefresh() {
		closeAllConnectionsIfOpen();
		fetchSourcesByCategory();
	}

}
