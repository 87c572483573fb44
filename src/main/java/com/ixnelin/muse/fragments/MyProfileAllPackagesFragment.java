/*
 * Shows the user's profile packages as a paged thumbnail grid and keeps that grid in step with the
 * MyProfileHolder singleton. Pages are requested one at a time by
 * FetchMyProfileAllPackagesWebserviceTask: page 0 on first show, on retry, on swipe refresh or on
 * a forced update, and later pages when the grid is scrolled to its last item. A headless
 * fragment, found by tag on the activity's fragment manager, keeps the last requested page index
 * and grid position across recreation of this fragment. Cover thumbnails arrive through a chain of
 * single GetImageWebserviceTask downloads, where each finished download starts the next, and are
 * copied into the adapter's pages. The loading flags, the task fields and the retained page index
 * are shared by the scroll listener and every network callback.
 */
package com.ixnelin.muse.fragments;

import android.accounts.NetworkErrorException;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.BrochureActivity;
import com.ixnelin.muse.adapters.ImagesGridViewAdapter;
import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.holders.MyProfileHolder;
import com.ixnelin.muse.holders.PackageHolder;
import com.ixnelin.muse.holders.PageImageHolder;
import com.ixnelin.muse.holders.fragments.MyProfileAllPackagesRetainedFragment;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.PageModel;
import com.ixnelin.muse.utils.CacheCleaner;
import com.ixnelin.muse.utils.CompatibilityUtil;
import com.ixnelin.muse.utils.SessionExpiredHelper;
import com.ixnelin.muse.utils.ViewUtil;
import com.ixnelin.muse.webservices.FetchMyProfileAllPackagesWebserviceTask;
import com.ixnelin.muse.webservices.GetImageWebserviceTask;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;
import com.ixnelin.muse.webservices.libraries.NetworkThread;

import java.util.List;

/**
 * Needs onActivityCreated to run before onResume, because onResume and the later network callbacks
 * all use the retained dataFragment it looks up.
 */
public class MyProfileAllPackagesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private ViewUtil viewUtil = null;
    /**
     * Tag under which the retained headless fragment is added and found again on the activity's
     * fragment manager.
     */
    private static String TAG_MY_PROFILE_ALL_PACKAGES_FRAGMENT = "my_profile_all_packages_fragment";
    private ImagesGridViewAdapter packageImagesAdapter = null;
    private GridView gridview;
    /**
     * At most one package fetch is tracked here; loadPackages aborts an unfinished one before
     * replacing it, and the close helpers set this to null after an abort.
     */
    private NetworkAsyncTask<Void,Void,String> fetchPackagesNetworkTask;
    /**
     * Only one thumbnail download runs at a time; a new one starts only when this is null or
     * complete.
     */
    private NetworkThread<byte[]> fetchPackageImagesNetworkThread;
    /**
     * Zero-based page of packages to request next; it is also written to the retained fragment so
     * loadMorePackages can skip a page it has already asked for.
     */
    private int packageIndex = 0;
    /**
     * Both loading flags block the scroll listener from starting another fetch while one is in
     * progress; they start true so no scroll load can begin before onResume clears them.
     */
    private boolean loadingInitial = true;
    private boolean loadingMore = true;
    private MyProfileAllPackagesRetainedFragment dataFragment;
    /**
     * -1 means no grid position is waiting to be restored; any other value is applied once by
     * setImageListViewer and then reset.
     */
    private int gridViewScrollStatePosition = -1;
    /**
     * Used only to turn the count of fetched packages into the next page index in
     * loadMorePackages.
     */
    private int numberOfPackagesPerFetch = 9;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Inflates the layout with attachToRoot false, since the fragment manager adds the returned
     * view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_my_profile_all_packages_layout, container, false);
    }


    /**
     * The retained fragment is looked up here rather than in onCreateView because the lookup needs
     * the attached activity's fragment manager.
     */
    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        checkAndAddRetainedFragment();
    }


    /**
     * Finds the retained fragment by tag, or adds an empty one if this is the first instance; when
     * one exists, its saved grid position and page index are copied in so the grid and paging
     * resume where the previous instance stopped.
     */
    private void checkAndAddRetainedFragment() {
        FragmentManager fm = getActivity().getFragmentManager();
        dataFragment = (MyProfileAllPackagesRetainedFragment) fm.
                findFragmentByTag(TAG_MY_PROFILE_ALL_PACKAGES_FRAGMENT);

        if (dataFragment==null) {
            dataFragment = new MyProfileAllPackagesRetainedFragment();
            fm.beginTransaction().add(dataFragment, TAG_MY_PROFILE_ALL_PACKAGES_FRAGMENT).commit();
        } else {
            // These values were stored by a previous instance in onDestroy.
            gridViewScrollStatePosition = dataFragment.getGridViewScrollStatePosition();
            packageIndex = dataFragment.getPackageIndex();
        }
    }


    /**
     * The whole screen is rebuilt on every resume, so a pause that aborted downloads is recovered
     * here: initViews either fetches page 0 or rebuilds the grid from the cached packages and
     * restarts thumbnail downloads.
     */
    @Override
    public void onResume() {
        // Cleared before initViews so the scroll listener set up during the rebuild is not blocked
        // by stale flags from before the pause.
        loadingInitial = false;
        loadingMore = false;

        initViews();

        super.onResume();
    }

    /**
     * Aborts both the package fetch and the thumbnail chain so their callbacks do not run against
     * this fragment while it is paused.
     */
    @Override
    public void onPause() {
        closeAllConnectionsIfOpen();
        closeImageDownloadConnectionsIfOpen();

        loadingInitial = false;
        loadingMore = false;

        super.onPause();
    }

    /**
     * Besides aborting work, saves the paging and scroll state into the retained fragment for the
     * next instance to read in checkAndAddRetainedFragment.
     */
    @Override
    public void onDestroy() {
        closeAllConnectionsIfOpen();
        closeImageDownloadConnectionsIfOpen();

        loadingInitial = false;
        loadingMore = false;

        super.onDestroy();

        // A position chosen by a grid tap (see the click listener) takes priority; only when none
        // was recorded is the first visible item saved instead.
        if(gridViewScrollStatePosition == -1 && gridview!=null)
            gridViewScrollStatePosition = gridview.getFirstVisiblePosition();

        dataFragment.setGridViewScrollStatePosition(gridViewScrollStatePosition);
        dataFragment.setPackageIndex(packageIndex);
    }

    /**
     * Aborts the package fetch only when it exists and has not completed; a completed task stays
     * in the field and is replaced on the next loadPackages.
     */
    private void closeAllConnectionsIfOpen() {
        if(fetchPackagesNetworkTask!=null && !fetchPackagesNetworkTask.isComplete())
        {
            fetchPackagesNetworkTask.abort();
            fetchPackagesNetworkTask = null;
        }
    }

    /**
     * Same rule as closeAllConnectionsIfOpen, applied to the thumbnail download thread.
     */
    private void closeImageDownloadConnectionsIfOpen() {
        if(fetchPackageImagesNetworkThread!=null && !fetchPackageImagesNetworkThread.isComplete())
        {
            fetchPackageImagesNetworkThread.abort();
            fetchPackageImagesNetworkThread = null;
        }
    }

    /**
     * Decides what the screen shows from the cached package list: null means nothing has been
     * fetched, so page 0 is requested; an empty list shows the no-packages message; otherwise the
     * grid is built from the cache without a network call.
     */
    private void initViews() {
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
        initSwipeOptions();

        // A forced update drops every cached list and clears the flag, so the null check below can
        // trigger a fresh fetch instead of reusing stale data.
        if(MyProfileHolder.getInstance().forceUpdate()) {
            MyProfileHolder.getInstance().clearAllPackages();
            MyProfileHolder.getInstance().clearNewAllPackages();
            MyProfileHolder.getInstance().clearCategories();
            MyProfileHolder.getInstance().clearSources();
            MyProfileHolder.getInstance().setForceUpdate(false);
        }

        initializeListeners();

        List<PackageModel> allPackages = MyProfileHolder.getInstance().getAllPackages();
        // Reset before the grid is built, since setImageListViewer starts the thumbnail chain that
        // reads from PageImageHolder.
        PageImageHolder.getInstance().resetPageIndex();

        if(allPackages==null) {
            fetchAllPackages();
        } else if(allPackages.size()==0) {
            showMessage(getString(R.string.label_no_packages_found));
        } else {
            setImageListViewer(allPackages);
        }
    }

    /**
     * Tapping the message area acts as a retry: the current fetch is aborted and the list is
     * reloaded from page 0.
     */
    private void initializeListeners() {
        LinearLayout message_layout = (LinearLayout)getView().findViewById(R.id.my_profile_all_message_layout);
        message_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAllConnectionsIfOpen();
                fetchAllPackages();
            }
        });
    }

    private void hideMessage() {
        LinearLayout message_layout = (LinearLayout)getView().findViewById(R.id.my_profile_all_message_layout);
        message_layout.setVisibility(View.GONE);
    }

    /**
     * Shows the text message in place of the grid; the grid is emptied first so the two are not
     * visible together.
     */
    private void showMessage(String message) {
        hidePackageList();

        TextView message_textview = (TextView)getView().findViewById(R.id.my_profile_all_message_textview);
        message_textview.setText(""+message);

        LinearLayout message_layout = (LinearLayout)getView().findViewById(R.id.my_profile_all_message_layout);
        message_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the adapter's package list only when an adapter exists, so this is a no-op before the
     * grid was first built.
     */
    private void hidePackageList() {
        if(packageImagesAdapter!=null) {
            packageImagesAdapter.setPackages(null);
            packageImagesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts a full reload from page 0: the cached lists are cleared, both the local and retained
     * page index go to 0, and any message or bottom bar is hidden before the request.
     */
    private void fetchAllPackages() {
        MyProfileHolder.getInstance().clearAllPackages();
        MyProfileHolder.getInstance().clearNewAllPackages();
        packageIndex = 0;
        // Resetting the retained index too keeps loadMorePackages from treating a later page as
        // already requested after a reload.
        dataFragment.setPackageIndex(0);
        loadingInitial = true;
        loadingMore = false;
        hideBottomLoadingBar();
        hideMessage();

        if(viewUtil==null)
            viewUtil = new ViewUtil();

        // During a swipe refresh the layout's own spinner shows progress, so the blocking dialog
        // is shown only for other reloads.
        if(!isRefreshing()) {
            viewUtil.showProgressDialog(getActivity(), new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    //Cancel Async Task
                    dialog.dismiss();

                    if(viewUtil!=null && viewUtil.isProgressDialogShowing())
                        viewUtil.dismissProgressDialog();
                    if(fetchPackagesNetworkTask!=null && !fetchPackagesNetworkTask.isComplete())
                    {
                        fetchPackagesNetworkTask.abort();
                        fetchPackagesNetworkTask = null;
                    }
                    // Cancelling the dialog aborts the fetch and leaves the cancelled message in
                    // place of the grid.
                    showMessage(getString(R.string.label_connection_cancelled));
                }
            });
        }

        loadPackages();
    }

    /**
     * Requests the next page only when some packages are cached and fewer than the server's total
     * count have been fetched.
     */
    private void loadMorePackages() {
        if(MyProfileHolder.getInstance().getAllPackages()!=null && MyProfileHolder.getInstance().getAllPackages().size() < MyProfileHolder.getInstance().countOfTotalAllPackages()) {
            int fetchedPackageCount = MyProfileHolder.getInstance().getAllPackages().size();
            // Integer division gives the zero-based index of the next page; for example 18 fetched
            // packages with 9 per fetch gives page 2, while 0 to 8 fetched gives page 0.
            packageIndex = fetchedPackageCount/numberOfPackagesPerFetch;
            loadingInitial = false;
            loadingMore = true;
            showBottomLoadingBar();

            // A page equal to the retained index was already requested, so it is not asked for
            // twice; the flags are cleared so the scroll listener can try again later.
            if(dataFragment.getPackageIndex()!=packageIndex) {
                loadPackages();
                dataFragment.setPackageIndex(packageIndex);
            } else {
                loadingInitial = false;
                loadingMore = false;
            }
        }
    }

    /**
     * Creates a fetch task for the current packageIndex and attaches four callbacks: completion,
     * session expiry, a generic exception and no network. Each callback hides the progress
     * indicator that belongs to the request type: the dialog and swipe spinner for page 0, the
     * bottom bar for later pages. Each then clears both loading flags so scrolling can trigger the
     * next page.
     */
    private void loadPackages() {
        // An unfinished earlier fetch is aborted so its callbacks do not run alongside the new
        // task's.
        if(fetchPackagesNetworkTask!=null && !fetchPackagesNetworkTask.isComplete()) {
            fetchPackagesNetworkTask.abort();
        }

        fetchPackagesNetworkTask = createPackagesNetworkTask();
        fetchPackagesNetworkTask.setOnCompleteListener(new NetworkAsyncTask.OnCompleteListener<String>() {
            @Override
            public void onComplete(String result) {
                // A null result marks success; any other string is error text from the task and is
                // only logged.
                if (result == null) {
                    List<PackageModel> allPackages = MyProfileHolder.getInstance().getAllPackages();
                    List<PackageModel> newPackages = MyProfileHolder.getInstance().getNewAllPackages();
                    if (newPackages != null && newPackages.size() > 0) {
                        Log.i("My Profile All Artworks Download", newPackages.size() + " new artworks downloaded");
                    }

                    if (allPackages != null && allPackages.size() > 0) {
                        Log.i("My Profile All Artworks Download", allPackages.size() + " artworks downloaded");

                        // Later pages go to the existing adapter. The first page, or any fetch
                        // made while no adapter exists yet, builds the grid from all fetched
                        // packages.
                        if (packageIndex != 0 && packageImagesAdapter != null) {
                            packageImagesAdapter.notifyDataSetChanged();

                            try {
                                downloadThumbnailPageImage();
                            } catch (Exception e) {
                                Log.w("Exception in Thumbnail Download", "" + e.getMessage());
                            }
                        } else {
                            setImageListViewer(allPackages);
                        }

                    } else {
                        showMessage(getString(R.string.label_no_packages_found));
                    }
                } else {
                    Log.e("MyProfileAll", "" + result);
                    // Resetting the retained index after a failed page lets loadMorePackages
                    // request that page again, because its index will no longer match.
                    dataFragment.setPackageIndex(0);
                    showMessage(getString(R.string.label_unable_to_connect));
                }

                // Page 0 fetches were started by fetchAllPackages or onRefresh and so use the
                // dialog or swipe spinner; later pages only show the bottom loading bar.
                if (packageIndex == 0) {
                    viewUtil.dismissProgressDialog();
                    hideSwipeProgress();

                    if (isBottomLoadingBarShown())
                        hideBottomLoadingBar();
                } else {
                    if (viewUtil != null && viewUtil.isProgressDialogShowing())
                        viewUtil.dismissProgressDialog();
                    hideBottomLoadingBar();
                }

                loadingInitial = false;
                loadingMore = false;
            }
        });

        // On session expiry the same progress teardown runs, then SessionExpiredHelper handles the
        // activity; the retained page index is left unchanged on this path.
        fetchPackagesNetworkTask.setOnSessionExpiredListener(new NetworkAsyncTask.OnSessionExpiredListener() {

            @Override
            public void onSessionExpired() {
                ViewUtil.showToastMessage(getActivity().getApplicationContext(), getString(R.string.label_session_expired), Toast.LENGTH_SHORT);

                if(packageIndex==0) {
                    viewUtil.dismissProgressDialog();
                    hideSwipeProgress();

                    if(isBottomLoadingBarShown())
                    hideBottomLoadingBar();
                } else {
                    if(viewUtil!=null && viewUtil.isProgressDialogShowing())
                        viewUtil.dismissProgressDialog();
                    hideBottomLoadingBar();
                }

                loadingInitial = false;
                loadingMore = false;

                SessionExpiredHelper.sessionExpired(getActivity());
            }
        });

        // A generic exception is handled like an error result: progress indicators are hidden, the
        // retained index is reset so the page can be retried, and the connection message replaces
        // the grid.
        fetchPackagesNetworkTask.setOnGenericExceptionListener(new NetworkAsyncTask.OnExceptionListener() {

            @Override
            public void onException(Exception exception) {
                if(packageIndex==0) {
                    viewUtil.dismissProgressDialog();
                    hideSwipeProgress();

                    if(isBottomLoadingBarShown())
                        hideBottomLoadingBar();
                } else {
                    if(viewUtil!=null && viewUtil.isProgressDialogShowing())
                        viewUtil.dismissProgressDialog();
                    hideBottomLoadingBar();
                }

                loadingInitial = false;
                loadingMore = false;

                Log.e("MyProfileAll", "" + exception.getMessage());
                dataFragment.setPackageIndex(0);
                showMessage(getString(R.string.label_unable_to_connect));
            }
        });

        // Same teardown as the exception path, but the message says the network is unavailable.
        fetchPackagesNetworkTask.setOnNetworkUnavailableListener(new NetworkAsyncTask.OnNetworkUnavailableListener() {

            @Override
            public void onNetworkException(NetworkErrorException exception) {
                if(packageIndex==0) {
                    viewUtil.dismissProgressDialog();
                    hideSwipeProgress();

                    if(isBottomLoadingBarShown())
                        hideBottomLoadingBar();
                } else {
                    if(viewUtil!=null && viewUtil.isProgressDialogShowing())
                        viewUtil.dismissProgressDialog();
                    hideBottomLoadingBar();
                }

                loadingInitial = false;
                loadingMore = false;
                dataFragment.setPackageIndex(0);
                showMessage(getString(R.string.label_no_network));
            }
        });

        fetchPackagesNetworkTask.execute();
    }

    /**
     * The page index is passed when the task is created, so changes to packageIndex after this
     * call do not affect the running request.
     */
    private NetworkAsyncTask<Void,Void,String> createPackagesNetworkTask() {
        return new FetchMyProfileAllPackagesWebserviceTask(packageIndex);
    }

    /**
     * Builds a new adapter over the given packages, restores a saved grid position, wires taps and
     * paging, then starts the thumbnail chain. It is called again for every page 0 result, so the
     * adapter and listeners are replaced each time.
     */
    private void setImageListViewer(List<PackageModel> allPackages) {
        gridview = (GridView) getView().findViewById(R.id.images_list_gridview);
        gridview.setSelector(R.drawable.listview_listselector);

        boolean isTablet = CompatibilityUtil.isTablet(getActivity());
        // Phones get 3 columns and tablets 5, as decided by CompatibilityUtil.isTablet.
        int numColumns = 3;
        if(isTablet) {
            numColumns = 5;
        }
        gridview.setNumColumns(numColumns);

        packageImagesAdapter = new ImagesGridViewAdapter(getActivity(), allPackages);
        gridview.setAdapter(packageImagesAdapter);

        // The saved position is applied once and then cleared, so later rebuilds start at the top
        // unless a new position is saved.
        if(gridViewScrollStatePosition!=-1) {
            gridview.setSelection(gridViewScrollStatePosition);
            gridViewScrollStatePosition = -1;
        }

        // Taps are ignored while a swipe refresh is running; otherwise the pending fetch is
        // aborted, the tapped package and its grid position are handed to PackageHolder and
        // BrochureActivity is opened.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                if(!isRefreshing()) {
                    closeAllConnectionsIfOpen();

                    PackageHolder.getInstance().setPackage(packageImagesAdapter.getItem(position), true);
                    PackageHolder.getInstance().setPosition(position);

                    // Recording the tapped position makes onDestroy keep it instead of the first
                    // visible item, so the grid returns to the tapped package.
                    gridViewScrollStatePosition = position;

                    startActivity(new Intent(getActivity(), BrochureActivity.class));
                }
            }
        });

        // Paging is wired only when there is at least one package; an empty list gets no scroll
        // listener.
        if(allPackages.size()>0) {
            gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // The last item is on screen when first visible plus visible count equals the
                    // total; for example items 6 to 17 of 18 give 6 + 12 = 18, so the next page is
                    // requested unless a load is already in progress.
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    if((lastInScreen == totalItemCount) && !loadingInitial && !loadingMore) {
                        closeAllConnectionsIfOpen();
                        loadMorePackages();
                    }
                }
            });
        }

        try {
            downloadThumbnailPageImage();
        } catch(Exception e) {
            Log.w("Exception in Thumbnail Download", ""+e.getMessage());
        }
    }

    /**
     * Applies thumbnails already held by PageImageHolder to matching pages in the grid, matching
     * by thumbnail value. For each page of each cached package it scans the stored images in order
     * and takes the first match.
     */
    private void loadThumbnailPageImage() throws Exception {
        List<PackageModel> allPackages = MyProfileHolder.getInstance().getAllPackages();

        for(int packIndex=0;packIndex<allPackages.size();packIndex++) {
            for(int pageIndex=0;pageIndex<allPackages.get(packIndex).getPages().size();pageIndex++) {
                PageModel pageModel = allPackages.get(packIndex).getPages().get(pageIndex);

                List<PageModel> pageImages = PageImageHolder.getInstance().getAllPageImages();
                PageModel pageImage = null;
                // The label only names the inner scan; breaking it stops at the first stored image
                // with the same thumbnail and leaves the outer loops running.
                pageloop:
                for(int i=0;i<pageImages.size();i++) {
                    if(pageModel.getThumbnail().equals(pageImages.get(i).getThumbnail())) {
                        pageImage = pageImages.get(i);
                        break pageloop;
                    }
                }

                // Only an image with its thumbnail, CDN URL and downloaded bytes all present is
                // applied; partly filled entries are skipped.
                if(pageImage!=null && pageImage.getThumbnail() != null && pageImage.getThumbnailCdnUrl() != null && pageImage.getThumbnailByteFile() != null) {
                    setThumbnailImagesToPage(pageImage);
                }
            }
        }
    }

    /**
     * Runs the thumbnail download chain one image at a time. PageImageHolder supplies the next
     * page to fetch; when it returns null, images already stored are applied through
     * loadThumbnailPageImage instead.
     */
    private void downloadThumbnailPageImage() throws OutOfMemoryError, Exception {
        final PageModel pageModel = PageImageHolder.getInstance().getPageThumbnailImage();
        // No page is waiting for a download, so only images already in PageImageHolder are applied
        // to the grid.
        if(pageModel==null) {
            loadThumbnailPageImage();
        } else {
            Log.i("Thumbnail Downloading", "" + pageModel.getThumbnail());

            // If a download is still running, no second thread is started; the running download
            // calls this method again when it ends and picks up the next page then.
            if(fetchPackageImagesNetworkThread==null || fetchPackageImagesNetworkThread.isComplete()) {
                fetchPackageImagesNetworkThread = createNetworkThread(pageModel);

                fetchPackageImagesNetworkThread.setOnCompleteListener(new NetworkThread.OnCompleteListener<byte[]>() {
                    @Override
                    public void onComplete(byte[] response) {
                        // The cache is cleared after every download, before the new bytes are
                        // stored.
                        new CacheCleaner().clearCache();

                        try {
                            if(response!=null) {
                                Log.i("Thumbnail Downloaded", "" + pageModel.getThumbnail());
                                // The bytes are written back to the page's slot in PageImageHolder
                                // and then applied to the grid, so later calls to
                                // loadThumbnailPageImage can reuse them.
                                int position = PageImageHolder.getInstance().getPageImagePosition(pageModel);
                                pageModel.setThumbnailByteFile(response);
                                PageImageHolder.getInstance().setPageImage(position, pageModel);
                                setThumbnailImagesToPage(pageModel);
                            } else {
                                Log.w("DownloadThumbnailImages - onComplete", "response is null");
                            }
                        } catch(OutOfMemoryError e) {
                            Log.w("OutOfMemoryError in downloadImage", ""+e.getMessage());
                        } catch(Exception e) {
                            Log.w("Exception in downloadImage", ""+e.getMessage());
                        }

                        // Calling this method again moves the chain on to the next page whether or
                        // not the download produced bytes; errors in it are only logged.
                        try {
                            downloadThumbnailPageImage();
                        } catch(Exception e) {
                            Log.w("Exception in Thumbnail Download-1", ""+e.getMessage());
                        }
                    }
                });

                // On session expiry the chain only logs and does not call
                // downloadThumbnailPageImage, so no further thumbnails are requested after this
                // point.
                fetchPackageImagesNetworkThread.setOnSessionExpiredListener(new NetworkThread.OnSessionExpiredListener() {
                    @Override
                    public void onSessionExpired() {
                        Log.e("Session", "expired");
                    }
                });

                // After a generic error the chain goes on with the next page given by
                // PageImageHolder.
                fetchPackageImagesNetworkThread.setOnGenericExceptionListener(new NetworkThread.OnExceptionListener() {

                    @Override
                    public void onException(Exception exception) {
                        Log.w("DownloadThumbnailImages - Exception", "" + exception.getMessage());

                        try {
                            downloadThumbnailPageImage();
                        } catch(Exception e) {
                            Log.w("Exception in Thumbnail Download-2", ""+e.getMessage());
                        }
                    }
                });

                fetchPackageImagesNetworkThread.setOnNetworkUnavailableListener(new NetworkThread.OnNetworkUnavailableListener() {

                    @Override
                    public void onNetworkException(NetworkErrorException exception) {
                        Log.w("DownloadThumbnailImages - NetworkErrorException", "" + exception.getMessage());

                        try {
                            downloadThumbnailPageImage();
                        } catch(Exception e) {
                            Log.w("Exception in Thumbnail Download-3", ""+e.getMessage());
                        }
                    }
                });

                fetchPackageImagesNetworkThread.execute();
            }
        }
    }

    /**
     * The request carries the thumbnail name, its CDN URL and the token of the current session
     * from ApplnSessionHolder.
     */
    private NetworkThread<byte[]> createNetworkThread(PageModel page) throws OutOfMemoryError {
        return new GetImageWebserviceTask(getActivity(), page.getThumbnail(), page.getThumbnailCdnUrl(), ApplnSessionHolder.getInstance().getSession().getToken());
    }

    /**
     * Copies a downloaded thumbnail into every package's COVER page with the same thumbnail value,
     * updating the adapter and refreshing the grid for each match.
     */
    private void setThumbnailImagesToPage(PageModel pageModel) {
        List<PackageModel> allPackages = packageImagesAdapter.getPackages();

        for(int packIndex=0;packIndex<allPackages.size();packIndex++) {
            if(allPackages.get(packIndex).getPages() != null) {
                for(int pageIndex=0;pageIndex<allPackages.get(packIndex).getPages().size();pageIndex++) {
                    PageModel page = allPackages.get(packIndex).getPages().get(pageIndex);

                    // Only COVER pages take the image; other page types with the same thumbnail
                    // are left unchanged.
                    if(page.getType().equals("COVER") && pageModel.getThumbnail().equals(page.getThumbnail())) {
                        page.setThumbnailByteFile(pageModel.getThumbnailByteFile());

                        packageImagesAdapter.setPage(packIndex, pageIndex, page);
                        packageImagesAdapter.notifyDataSetChanged();

                        // Stops scanning this package after its first matching cover; other
                        // packages are still checked, so a thumbnail shared by several packages is
                        // applied to each.
                        break;
                    }
                }
            }
        }
    }

    private void showBottomLoadingBar() {
        LinearLayout loading_layout = (LinearLayout)getView().findViewById(R.id.bottom_loading_layout);
        loading_layout.setVisibility(View.VISIBLE);
    }

    private void hideBottomLoadingBar() {
        LinearLayout loading_layout = (LinearLayout)getView().findViewById(R.id.bottom_loading_layout);
        loading_layout.setVisibility(View.GONE);
    }

    /**
     * Returns false instead of failing when the view or layout cannot be read; isShown also needs
     * every parent view to be visible.
     */
    private boolean isBottomLoadingBarShown() {
        boolean isShown = false;
        try {
            LinearLayout loading_layout = (LinearLayout)getView().findViewById(R.id.bottom_loading_layout);
            isShown = loading_layout.isShown();
        } catch(Exception e){}

        return isShown;
    }


    //Swipe To Refresh
    private void initSwipeOptions() {
        // Sets this fragment as the refresh listener and applies the spinner colours; it is called
        // on every resume through initViews.
        swipeRefreshLayout.setOnRefreshListener(this);
        setAppearance();
    }

    private void setAppearance() {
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
     * Used to skip the progress dialog in fetchAllPackages and to ignore grid taps while a swipe
     * refresh is running.
     */
    private boolean isRefreshing() {
        return swipeRefreshLayout.isRefreshing();
    }

    /**
     * A swipe clears the retained page index and aborts the current fetch before reloading from
     * page 0; the spinner stays on until a page 0 callback hides it.
     */
    @Override
    public void onRefresh() {
        dataFragment.setPackageIndex(0);
        closeAllConnectionsIfOpen();
        fetchAllPackages();
    }
}
