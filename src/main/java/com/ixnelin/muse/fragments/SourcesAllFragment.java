/*
 * Shows a paged list of sources, with the loaded list cached in the SourcesHolder singleton so it
 * survives fragment recreation. Each resume rebuilds the views from that cache, or starts a
 * FetchSourcesAllWebserviceTask for page 0 when nothing is cached. Scrolling to the bottom
 * requests the next page, and four task callbacks share the same cleanup of the dialog, spinner,
 * footer and loading flags. A retained fragment carries the scroll and selection positions across
 * recreation. Tapping a row stores the source in SourceHolder, then opens a profile pane on
 * tablets in landscape or a SourceProfileActivity otherwise.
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
import com.ixnelin.muse.adapters.sources.ListSourcesAdapter;
import com.ixnelin.muse.adapters.sources.ListSourcesSectionizer;
import com.ixnelin.muse.holders.PackageHolder;
import com.ixnelin.muse.holders.SourceHolder;
import com.ixnelin.muse.holders.SourcesHolder;
import com.ixnelin.muse.holders.fragments.SourceAllFragmentRetainedFragment;
import com.ixnelin.muse.models.SourceModel;
import com.ixnelin.muse.utils.CompatibilityUtil;
import com.ixnelin.muse.utils.SessionExpiredHelper;
import com.ixnelin.muse.utils.ViewUtil;
import com.ixnelin.muse.webservices.FetchSourcesAllWebserviceTask;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;

import java.util.List;

public class SourcesAllFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
	/**
	 * The retained data fragment is registered under this tag in the activity's FragmentManager,
	 * and checkAndAddRetainedFragment finds it again by the same string.
	 */
	private static String TAG_SOURCES_ALL_FRAGMENT = "sources_all_fragment";
	/**
	 * Divisor that turns the count of loaded sources into the page index sent to the webservice
	 * task.
	 */
	private static int numberOfSourcesPerFetch = 8;
	
	private SwipeRefreshLayout swipeRefreshLayout;
	private ListSourcesAdapter sourcesAdapter;
	private ViewUtil viewUtil = null;
	private ListView sourcesListView;
	private View footerView = null;

	/**
	 * Page index passed to the task. Zero marks a fresh load, which the callbacks use to choose
	 * between rebuilding the list and just refreshing it.
	 */
	private int sourceIndex = 0;
	/**
	 * Together with loadingMore, this blocks the scroll listener from starting another page while
	 * a fetch is in flight.
	 */
	private boolean loadingInitial = true;
	private boolean loadingMore = true;
	/**
	 * At most one fetch is tracked, and any unfinished one is aborted before it is replaced.
	 */
	private NetworkAsyncTask<Void, Void, String> fetchSourcesNetworkTask;
	private SourceAllFragmentRetainedFragment dataFragment;
	/**
	 * A value of -1 means no scroll position was saved, so setSourceList skips restoring it.
	 */
	private int listViewScrolledPosition = -1;
    private int selectedListViewItemPosition = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sources_all_layout , container , false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs before onResume, so positions restored from the retained fragment are in place when
		// initViews builds the list.
		checkAndAddRetainedFragment();
	}

	private void checkAndAddRetainedFragment() {
		FragmentManager fm = getActivity().getFragmentManager();
        dataFragment = (SourceAllFragmentRetainedFragment) fm.findFragmentByTag(TAG_SOURCES_ALL_FRAGMENT);

        // create the fragment and data the first time
        if (dataFragment == null) {
            // add the fragment
            dataFragment = new SourceAllFragmentRetainedFragment();
            fm.beginTransaction().add(dataFragment, TAG_SOURCES_ALL_FRAGMENT).commit();        
        }else{
        	// The retained fragment survived recreation, so the positions saved in onDestroy are
        	// read back here.
        	listViewScrolledPosition = dataFragment.getListViewScrolledPosition();
    		selectedListViewItemPosition = dataFragment.getSelectedListViewItemPosition();
        }
	}

	@Override
	public void onResume() {
		// Views are rebuilt on every resume, and the flags start cleared so the scroll listener
		// may page once data is shown.
		loadingInitial = false;
		loadingMore = false;
		initViews();

		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Aborts any fetch in flight. Data already in SourcesHolder stays, so the next resume
		// shows the cache or fetches again if it is still null.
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
		
		if(sourcesListView != null){
			// Saved after super.onDestroy. This relies on dataFragment having been set in
			// onActivityCreated.
			dataFragment.setListViewScrolledPosition(sourcesListView.getFirstVisiblePosition());
	    }
	    dataFragment.setSelectedListViewItemPosition(selectedListViewItemPosition);
	}
	
	private void closeAllConnectionsIfOpen() {
		closeFetchSourceNetworkTask();
	}
	private void closeFetchSourceNetworkTask(){
		// A finished task is left alone, and the reference is only cleared when an unfinished task
		// is aborted.
		if(fetchSourcesNetworkTask != null && !fetchSourcesNetworkTask.isComplete()){
			fetchSourcesNetworkTask.abort();
			fetchSourcesNetworkTask = null;
		}
	}
	

	private void initViews() {
		// swipable
		swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipeRefreshLayout);
		initSwipeOptions();
		
		// A forced update empties every cached list and resets the flag, so the wipe happens once
		// and the null check below then triggers a fresh fetch.
		if(SourcesHolder.getInstance().forceUpdate()){
			SourcesHolder.getInstance().clearAllSources();
			SourcesHolder.getInstance().clearCategories();
			SourcesHolder.getInstance().clearSearchKey();
			SourcesHolder.getInstance().clearSearchedSources();
			SourcesHolder.getInstance().setForceUpdate(false);
		}
		
		initializeListeners();
		
		// has all sources list been loaded already?
		List<SourceModel> allSources = SourcesHolder.getInstance().getAllSources();
		// Null means never fetched, while an empty list means the server returned no sources. The
		// two cases lead to different screens.
		if(allSources == null){
			// not loaded yet
			SourcesHolder.getInstance().clearAllSources();
			
			sourcesListView = (ListView)getView().findViewById(R.id.sources_listview);
			// Dropping the adapter removes stale rows while the first page downloads.
			sourcesListView.setAdapter(null);
			hideSourceList();
			
			// download all sources job here
			fetchAllSources();
		}else{
			// loaded
			if(allSources.size() == 0){
				// no sources found
				showMessage(getString(R.string.label_no_sources_found));
			}else{
				// populate all sources list view
				setSourceList(allSources);
			}
		}
		
	}

	
	private void initializeListeners() {
		// The message area doubles as a retry button. Tapping it aborts any fetch and starts again
		// from page 0.
		LinearLayout reloadLayout = (LinearLayout)getView().findViewById(R.id.sources_all_message_layout);
		reloadLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeAllConnectionsIfOpen();
				fetchAllSources();
			}
		});
	}

	private void hideMessage() {
		LinearLayout messageLayout = (LinearLayout)getView().findViewById(R.id.sources_all_message_layout);
		
		messageLayout.setVisibility(View.GONE);
	}

	private void showMessage(String message) {
		hideSourceList();
		TextView messageTV = (TextView)getView().findViewById(R.id.sources_all_message_textview);
		// String concatenation turns a null message into the text "null" instead of throwing.
		messageTV.setText(""+message);
		
		LinearLayout messageLayout = (LinearLayout)getView().findViewById(R.id.sources_all_message_layout);
		messageLayout.setVisibility(View.VISIBLE);
	}

	private void hideSourceList(){
		if(sourcesAdapter != null){
			// The list is emptied through the adapter rather than hidden, so the message layout
			// shows in its place.
			sourcesAdapter.setSources(null);
			sourcesAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Resets both caches and the page index to 0, then shows a cancellable progress dialog unless
	 * the pull-to-refresh spinner is already running, so two indicators never appear together.
	 */
	private void fetchAllSources() {
		
		// Clearing the stored position stops setSourceList from scrolling to a row from the
		// previous data.
		SourceHolder.getInstance().setPosition(0);
		
		
		SourcesHolder.getInstance().clearAllSources();
		SourcesHolder.getInstance().clearNewAllSources();
		sourceIndex = 0;	
		loadingInitial = true;
		loadingMore = false;
		hideBottomLoadingBar();
		hideMessage();
		
		if(viewUtil == null)
			viewUtil = new ViewUtil();
		
		if(!isRefreshing()){
			viewUtil.showProgressDialog(getActivity(), new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					
					if(viewUtil != null && viewUtil.isProgressDialogShowing())
						viewUtil.dismissProgressDialog();
					
					// Cancelling the dialog aborts the unfinished task, and the callbacks set
					// below are what would otherwise clear the UI.
					if(fetchSourcesNetworkTask != null && !fetchSourcesNetworkTask.isComplete())
						fetchSourcesNetworkTask.abort();
					
					showMessage(getString(R.string.label_connection_cancelled));
				}
			});
		}
			
		loadAllSources();
	}
	
	private void loadMoreSources() {
		// check if there are more sources to load
		if(SourcesHolder.getInstance().getAllSources().size() < SourcesHolder.getInstance().countOfTotalAllSources()){
			// yes, more to load
			int fetchedSourceCount = SourcesHolder.getInstance().getAllSources().size();
			// Integer division gives the next page. For example, 16 loaded sources give 16 / 8 =
			// 2, so page 2 is requested.
			sourceIndex = fetchedSourceCount / numberOfSourcesPerFetch;
			loadingInitial = false;
			loadingMore = true;
			hideMessage();
			showBottomLoadingBar();
			
			loadAllSources();
		}
	}

	private void loadAllSources() {
		
		// Only one request runs at a time, so an unfinished older task is aborted before a new one
		// replaces it.
		if(fetchSourcesNetworkTask != null && !fetchSourcesNetworkTask.isComplete())
			fetchSourcesNetworkTask.abort();
		
		fetchSourcesNetworkTask = createNetworkTask();
		
		fetchSourcesNetworkTask.setOnCompleteListener(new NetworkAsyncTask.OnCompleteListener<String>() {
			
			@Override
			public void onComplete(String result) {
				// Here a null result means success. Any non-null string is treated as an error
				// text, logged, and replaced by the connection message.
				if(result == null){
					List<SourceModel> allSources = SourcesHolder.getInstance().getAllSources();
					List<SourceModel> newSources = SourcesHolder.getInstance().getNewAllSources();
					
					if(newSources != null && newSources.size() > 0){
						Log.i("All Artists Download", newSources.size() + " new artists downloaded");
					}
					
					if(allSources != null && allSources.size() > 0){
						Log.i("All Artists Download", allSources.size() + " artists downloaded");
						
						// Page 0, or a list never built, needs a new adapter. Later pages only ask
						// the existing adapter to redraw.
						if(sourceIndex == 0 || sourcesAdapter == null)
							setSourceList(allSources);
						else
							sourcesAdapter.notifyDataSetChanged();
						
					}else{
						showMessage(getString(R.string.label_no_sources_found));
					}
				}else{
					Log.e("ArtistsAll", ""+result);
					showMessage(getString(R.string.label_unable_to_connect));
				}
				
				// A page-0 load may have shown the progress dialog or the swipe spinner, so both
				// are cleared. Later pages only showed the footer bar. The same split appears in
				// each callback below.
				if(sourceIndex == 0 ){
					hideSwipeProgress();
					viewUtil.dismissProgressDialog();
					if(isBottomLoadingBarShown())
						hideBottomLoadingBar();
				}else{
					if(viewUtil != null && viewUtil.isProgressDialogShowing())
						viewUtil.dismissProgressDialog();
					
					hideBottomLoadingBar();
				}
				
				// Clearing both flags lets the scroll listener request the next page.
				loadingInitial = false;
				loadingMore = false;
			}
		});
		
		fetchSourcesNetworkTask.setOnSessionExpiredListener(new NetworkAsyncTask.OnSessionExpiredListener() {
			
			@Override
			public void onSessionExpired() {
				if(sourceIndex == 0 ){
					hideSwipeProgress();
					viewUtil.dismissProgressDialog();
					if(isBottomLoadingBarShown())
						hideBottomLoadingBar();
				}else{
					if(viewUtil != null && viewUtil.isProgressDialogShowing())
						viewUtil.dismissProgressDialog();
					
					hideBottomLoadingBar();
				}
				
				loadingInitial = false;
				loadingMore = false;
				// Runs after the UI cleanup, so nothing is left spinning if the helper moves away
				// from this screen.
				SessionExpiredHelper.sessionExpired(getActivity());
			}
		});
		
		fetchSourcesNetworkTask.setOnGenericExceptionListener(new NetworkAsyncTask.OnExceptionListener() {
			
			@Override
			public void onException(Exception exception) {
				if(sourceIndex == 0 ){
					hideSwipeProgress();
					viewUtil.dismissProgressDialog();
					if(isBottomLoadingBarShown())
						hideBottomLoadingBar();
				}else{
					if(viewUtil != null && viewUtil.isProgressDialogShowing())
						viewUtil.dismissProgressDialog();
					
					hideBottomLoadingBar();
				}
				
				loadingInitial = false;
				loadingMore = false;
				
				Log.e("ArtistsAll", ""+exception.getMessage());
				showMessage(getString(R.string.label_unable_to_connect));
			}
		});
		
		fetchSourcesNetworkTask.setOnNetworkUnavailableListener(new NetworkAsyncTask.OnNetworkUnavailableListener() {
			
			@Override
			public void onNetworkException(NetworkErrorException exception) {
				if(sourceIndex == 0 ){
					hideSwipeProgress();
					viewUtil.dismissProgressDialog();
					if(isBottomLoadingBarShown())
						hideBottomLoadingBar();
				}else{
					if(viewUtil != null && viewUtil.isProgressDialogShowing())
						viewUtil.dismissProgressDialog();
					
					hideBottomLoadingBar();
				}
				
				loadingInitial = false;
				loadingMore = false;
				
				showMessage(getString(R.string.label_no_network));
			}
		});
		
		// All listeners are attached before execute, so no outcome of the task goes unhandled.
		fetchSourcesNetworkTask.execute();
			
	}
	
	
	private NetworkAsyncTask<Void, Void, String> createNetworkTask() {
		return new FetchSourcesAllWebserviceTask(sourceIndex);
	}

	private void setSourceList(List<SourceModel> allSources){
		sourcesListView = (ListView)getView().findViewById(R.id.sources_listview);
		
		// The footer is added once per fragment instance. It counts as a ListView row, which is
		// why the click handler compares positions with the adapter count.
		if(footerView == null){
			footerView = View.inflate(getActivity(), R.layout.load_more_data_footer_layout, null);
			sourcesListView.addFooterView(footerView);
			
			if(!loadingMore)
				hideBottomLoadingBar();
		}
		
		sourcesAdapter = new ListSourcesAdapter(getActivity(), R.layout.fragment_sources_all_layout, allSources);
		
		sourcesListView.setAdapter(sourcesAdapter);
		
		Configuration config = getActivity().getResources().getConfiguration();
		// Tablets in landscape show the list beside the profile pane, so the chosen row stays
		// highlighted.
		if(CompatibilityUtil.isTablet(getActivity()) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
	        sourcesAdapter.updateSelectedPosition(selectedListViewItemPosition);
		
		// scroll to position of the last selected source
		int position = SourceHolder.getInstance().getPosition();
		if(sourcesAdapter.getCount() > 0 && position >= 0)
			sourcesListView.setSelection(position);
		
		// scroll to the last scroll position
		if(listViewScrolledPosition != -1 && config.orientation == Configuration.ORIENTATION_PORTRAIT)
	        sourcesListView.setSelection(listViewScrolledPosition);
		else if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
			sourcesListView.setSelection(selectedListViewItemPosition);
		
		sourcesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// Taps are ignored while a refresh is replacing the list data, and on the footer row.
				if(!isRefreshing() && position < sourcesAdapter.getCount()){
					// The old position is kept before setSelectedItemPosition overwrites it.
					SourceHolder.getInstance().setPreviousPosition(SourceHolder.getInstance().getPosition());
					
					setSelectedItemPosition(position);
			        
			        selectedListViewItemPosition = position;
			        
			        // Only tablets in landscape have the side pane. Every other case leaves for a
			        // new activity, so the fetch is aborted first.
			        if(CompatibilityUtil.isTablet(getActivity())){
			        	Configuration config = getActivity().getResources().getConfiguration();
				        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
				        	sourcesAdapter.updateSelectedPosition(position);
				        	
				        	// also show SourceProfileFragment
				        	showSourceProfileFragment();
				        }else{
							// open SourceProfileActivity
				        	closeAllConnectionsIfOpen();
				        	
				        	startActivity(new Intent(getActivity(), SourceProfileActivity.class));
				        }
			        }else{
			        	// open SourceProfileActivity
			        	closeAllConnectionsIfOpen();
			        	
			        	startActivity(new Intent(getActivity(), SourceProfileActivity.class));
			        }
				}
			}
		});
		
		// Paging is only wired when at least one source exists. An empty first page never triggers
		// more loads.
		if(allSources.size() > 0){
			sourcesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			    public void onScrollStateChanged(AbsListView view, int scrollState) {}  
			   
			    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
			        // The end of the list is reached when the first visible row plus the visible
			        // count equals the total. For example, 10 + 6 = 16 rows means the footer is on
			        // screen. The total includes the footer.
			        int lastInScreen = firstVisibleItem + visibleItemCount;
			        if((lastInScreen == totalItemCount) && (!loadingInitial) && !loadingMore){
			        	closeAllConnectionsIfOpen();
			        	
			            loadMoreSources();
			        }
			    }
			});
		}
		
		makeInitialSelectionForTabLandscape();
		
	}
	
	/**
	 * Each rebuild of the list in tablet landscape selects the remembered row again and refills
	 * the profile pane.
	 */
	private void makeInitialSelectionForTabLandscape(){
		Configuration config = getActivity().getResources().getConfiguration();
		if(CompatibilityUtil.isTablet(getActivity()) && config.orientation == Configuration.ORIENTATION_LANDSCAPE){
			setSelectedItemPosition(selectedListViewItemPosition);
			
        	// also show SourceProfileFragment
        	showSourceProfileFragment();
		}
	}
	
	private void setSelectedItemPosition(int position){
		// SourceHolder hands the tapped source and its position to the profile screen.
		SourceHolder.getInstance().setSource(sourcesAdapter.getItem(position));
		SourceHolder.getInstance().setPosition(position);
		SourceHolder.getInstance().setSourceType("ALL");
		
		// Clearing the package position marks this as a plain source, not one reached through a
		// package.
		PackageHolder.getInstance().clearPosition();	// to signal to profile that this is source only and not package source
	}
	
	private void showSourceProfileFragment(){
		FragmentManager 	fm = getActivity().getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		SourceProfileFragment fragment = new SourceProfileFragment();
		
		// Replace rather than add, so repeated taps keep a single profile fragment in the pane.
		ft.replace(R.id.content__profile_frame, fragment);
		ft.commit();
	}
	
	private void showBottomLoadingBar(){
		if(footerView != null)
			footerView.setVisibility(View.VISIBLE);
	}

	private void hideBottomLoadingBar(){
		if(footerView != null)
			footerView.setVisibility(View.GONE);
	}
	
	/**
	 * isShown is false if the footer or any of its ancestors is hidden, not only when it is GONE
	 * itself.
	 */
	private boolean isBottomLoadingBarShown(){
		if(footerView != null)
			return footerView.isShown();
		else
			return false;
	}
	
	private void initSwipeOptions() {
		swipeRefreshLayout.setOnRefreshListener(this);
		setAppearance();
	}

	private void setAppearance() {
		// The spinner cycles through these four colors while refreshing.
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
	 * True only while the pull-to-refresh spinner runs. fetchAllSources and the click handler read
	 * it to tell a swipe from other loads.
	 */
	private boolean isRefreshing() {
		return swipeRefreshLayout.isRefreshing(); 
	}

	
	@Override
	public void onRefresh() {
		// A pull-to-refresh resets the selection to the first row before reloading from page 0.
		selectedListViewItemPosition = 0;
		closeAllConnectionsIfOpen();
		fetchAllSources();
	}
	
	
	/**
	 * Builds alphabetical section headers, with the title taken from the first letter of the user
	 * name and the header highlighted when it matches mSelectedPosition.
	 */
	class ListSectionizer implements ListSourcesSectionizer<SourceModel>{
		private int mSelectedPosition = 0;
		
		public String getSectionTitleForItem(SourceModel source) {
			// For example, "alice" gives "A". An empty name gives an empty title, so substring is
			// never called on it.
			return source.getUserName().toString().length() > 0 ? source.getUserName().substring(0, 1).toUpperCase() : "";
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// A recycled view already holds a section holder in its tag, so only new views are
			// inflated and tagged.
			if(view == null){
				view = View.inflate(getActivity(), R.layout.source_list_section, null);
				
				ListSourcesSectionViewHolder sectionViewHolder = new ListSourcesSectionViewHolder();
				sectionViewHolder.sourceSectionTextView = (TextView)view.findViewById(R.id.item_source_section_title);
				view.setTag(sectionViewHolder);
			}else{
				ListSourcesSectionViewHolder holder = (ListSourcesSectionViewHolder)view.getTag();
			}
			
			// change bg if position is selected
			if(mSelectedPosition == position)
				view.setBackgroundColor(getActivity().getResources().getColor(R.color.custom_cyan));
			else
				view.setBackgroundColor(getActivity().getResources().getColor(android.R.color.white));
					
			return view;
		}
	}
	
	/**
	 * Holds the title TextView so it is looked up once when the header is inflated, not on every
	 * bind.
	 */
	static class ListSourcesSectionViewHolder {
		public TextView sourceSectionTextView;
	}
}
