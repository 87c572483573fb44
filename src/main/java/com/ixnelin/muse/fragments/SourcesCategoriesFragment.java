/*
 * Shows a paged list of source categories cached in the shared SourcesHolder. It fetches pages
 * through a web service task and appends more as the list scrolls to its end. onActivityCreated
 * finds or adds a retained fragment that keeps the list position across recreation. onResume then
 * rebuilds the views and shows the cached categories, a no-categories message, or starts a fetch.
 * fetchCategories restarts at page 0, while loadMoreCategories derives the next page from the
 * loaded count. Both go through loadCategories, whose four listeners reset the loading flags, hide
 * every progress indicator and show either the list or a message.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.SourcesByCategoryActivity;
import com.ixnelin.muse.adapters.CategoriesListViewAdapter;
import com.ixnelin.muse.holders.PackageHolder;
import com.ixnelin.muse.holders.SourceCategoryHolder;
import com.ixnelin.muse.holders.SourceHolder;
import com.ixnelin.muse.holders.SourcesHolder;
import com.ixnelin.muse.holders.fragments.SourcesCategoriesRetainedFragment;
import com.ixnelin.muse.models.CategoryModel;
import com.ixnelin.muse.utils.SessionExpiredHelper;
import com.ixnelin.muse.utils.ViewUtil;
import com.ixnelin.muse.webservices.FetchSourcesCategoriesWebserviceTask;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;

import java.util.List;

public class SourcesCategoriesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    private ViewUtil viewUtil = null;
    private ListView categoriesListView;
    private CategoriesListViewAdapter categoriesAdapter = null;
    /**
     * -1 means no saved position; otherwise this is the index of the last tapped category,
     * restored from the retained fragment and applied with setSelection in initViews.
     */
    int listViewScrollStatePosition = -1;
    /**
     * loadingInitial and loadingMore keep the scroll listener from starting another load while one
     * is in flight; every listener of the task sets both back to false.
     */
    private boolean loadingInitial = false;
    private boolean loadingMore = false;
    private LinearLayout bottomLoadingLayout;
    /**
     * Page number handed to FetchSourcesCategoriesWebserviceTask when createNetworkTask builds it;
     * fetchCategories resets it to 0 and loadMoreCategories derives it from the loaded count.
     */
    private int categoryPageIndex = 0;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * At most one task is kept: loadCategories replaces it, and closeAllConnectionsIfOpen aborts
     * and clears it.
     */
    private NetworkAsyncTask<Void, Void, String> fetchCategoriesNetworkTask;


    /**
     * Tag used to find the retained fragment again in the activity's framework FragmentManager
     * after the activity is recreated.
     */
    private static String TAG_SOURCES_CATEGORIES_FRAGMENT = "sources_categories_fragment";
    private SourcesCategoriesRetainedFragment dataFragment;
    /**
     * This page size turns the loaded count into categoryPageIndex for the next request.
     */
    private static int numberOfCategoriesPerFetch = 9;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sources_categories_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before onResume, so a position saved by an earlier instance is already restored
        // when initViews applies it.
        checkAndAddRetainedFragment();
    }

    /**
     * On the first creation it adds an empty retained fragment; on later creations it only copies
     * back the saved scroll position.
     */
    private void checkAndAddRetainedFragment(){
        FragmentManager fm = getActivity().getFragmentManager();
        dataFragment = (SourcesCategoriesRetainedFragment) fm.findFragmentByTag(TAG_SOURCES_CATEGORIES_FRAGMENT);

        if (dataFragment == null) {
            dataFragment = new SourcesCategoriesRetainedFragment();
            fm.beginTransaction().add(dataFragment, TAG_SOURCES_CATEGORIES_FRAGMENT).commit();
        } else {
            listViewScrollStatePosition = dataFragment.getListViewScrollStatePosition();
        }
    }

    @Override
    public void onResume() {
        // Both flags are cleared here because onPause may have aborted a load before its listeners
        // ran; otherwise the scroll listener could stay blocked.
        loadingInitial = false;
        loadingMore = false;
        initViews();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stops an unfinished fetch when the fragment leaves the screen; onResume then starts
        // again from the cache or with a new fetch.
        closeAllConnectionsIfOpen();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        closeAllConnectionsIfOpen();
        super.onDestroy();

        // The scroll position is stored in the retained fragment so that a recreated instance can
        // restore it in checkAndAddRetainedFragment.
        dataFragment.setListViewScrollStatePosition(listViewScrollStatePosition);
    }

    /**
     * Only a task that exists and is not complete is aborted; nulling the field makes a repeated
     * call do nothing.
     */
    private void closeAllConnectionsIfOpen() {
        if (fetchCategoriesNetworkTask != null && !fetchCategoriesNetworkTask.isComplete()) {
            fetchCategoriesNetworkTask.abort();
            fetchCategoriesNetworkTask = null;
        }
    }

    private void getViews() {
        categoriesListView = (ListView) getView().findViewById(R.id.categories_listview);
    }

    private void initViews() {
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
        initSwipeOptions();

        getViews();

        // Empties any existing adapter, so the list stays blank until the branch below fills it or
        // shows a message.
        hideCategoryList();

        // When forceUpdate is set, cached categories, sources and search state are dropped and the
        // flag is cleared; getCategories then returns null and a fresh fetch starts.
        if(SourcesHolder.getInstance().forceUpdate()) {
            SourcesHolder.getInstance().clearAllSources();
            SourcesHolder.getInstance().clearCategories();
            SourcesHolder.getInstance().clearSearchKey();
            SourcesHolder.getInstance().clearSearchedSources();
            SourcesHolder.getInstance().setForceUpdate(false);
        }
        List<CategoryModel> categories = SourcesHolder.getInstance().getCategories();
        // null means the categories were never fetched or were cleared, while an empty list means
        // a fetch returned none.
        if (categories == null) {
            fetchCategories();
            //Start Loading and Fetching Categories
        } else {
            if (categories.size() == 0) {
                showMessage(getString(R.string.label_no_categories_found));
                //No Categories Message
            } else {
                if (listViewScrollStatePosition != -1) {
                    categoriesListView.setSelection(listViewScrollStatePosition);
                }
                setCategoryList(categories);
                //Display Categories
            }
        }
        // Listeners are set again on every resume, replacing the previous ones on the same views.
        initializeListeners();
    }

    private void initializeListeners() {
        LinearLayout messageLayout = (LinearLayout) getView().findViewById(R.id.sources_categories_message_layout);
        // The message area works as a retry button: it aborts any load, clears the cache and
        // fetches again from page 0.
        messageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAllConnectionsIfOpen();
                SourcesHolder.getInstance().clearCategories();
                fetchCategories();
            }
        });

        categoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Taps are ignored during a swipe refresh, because the list is about to be
                // replaced.
                if (!isRefreshing()) {
                    closeAllConnectionsIfOpen();
                    // The chosen category and its position are stored in SourceCategoryHolder
                    // before SourcesByCategoryActivity is started.
                    SourceCategoryHolder.getInstance().setCategory(categoriesAdapter.getItem(position));
                    SourceCategoryHolder.getInstance().setPosition(position);

                    // Remembered here so that onDestroy saves it and the next instance scrolls
                    // back to this item.
                    listViewScrollStatePosition = position;
                    PackageHolder.getInstance().clearPosition();
                    getActivity().startActivity(new Intent(getActivity(), SourcesByCategoryActivity.class));
                }
            }
        });

        categoriesListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with firstVisibleItem 3, visibleItemCount 6 and totalItemCount 9,
                // lastInScreen is 9, so the bottom is reached. The guard also needs no load
                // running and a non-null cache.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                List<CategoryModel> categories = SourcesHolder.getInstance().getCategories();
                if ((lastInScreen == totalItemCount) && !(loadingInitial) && !(loadingMore) && categories != null) {
                    // Any unfinished task is aborted before the next page load replaces it.
                    closeAllConnectionsIfOpen();
                    loadMoreCategories();
                }
            }
        });
    }

    private void hideMessage() {
        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.sources_categories_message_layout);
        layout.setVisibility(View.GONE);
    }

    private void showMessage(String message) {
        // The list is emptied so the message takes its place instead of appearing beside it.
        hideCategoryList();
        TextView messageTV = (TextView) getView().findViewById(R.id.sources_categories_message_textview);
        messageTV.setText(message + "");
        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.sources_categories_message_layout);
        layout.setVisibility(View.VISIBLE);
    }

    private void hideCategoryList() {
        if (categoriesAdapter != null) {
            categoriesAdapter.setCategories(null);
            categoriesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts a load from page 0. The progress dialog is skipped during a swipe refresh, which
     * shows its own indicator, and cancelling the dialog aborts the task and shows the cancelled
     * message.
     */
    private void fetchCategories() {
        if (viewUtil == null) {
            viewUtil = new ViewUtil();
        }
        categoryPageIndex = 0;
        if (!isRefreshing()) {
            viewUtil.showProgressDialog(getActivity(), new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    if (viewUtil != null && viewUtil.isProgressDialogShowing()) {
                        viewUtil.dismissProgressDialog();
                    }

                    if (fetchCategoriesNetworkTask != null && !fetchCategoriesNetworkTask.isComplete()) {
                        fetchCategoriesNetworkTask.abort();
                    }
                    showMessage(getString(R.string.label_connection_cancelled));
                }
            });
        }
        // Set before loadCategories so that scroll events during the first load do not start a
        // page load.
        loadingInitial = true;
        loadCategories();
    }

    /**
     * Loads only while fewer categories are cached than the total count reported by SourceHolder.
     * Example: 9 cached and 20 in total gives categoryPageIndex 9/9 = 1; 14 cached also gives 1,
     * because of integer division.
     */
    private void loadMoreCategories() {
        int categoryCount = SourcesHolder.getInstance().getCategories().size();
        int totalCount = SourceHolder.getInstance().getCountOfCategories();
        if (categoryCount < totalCount) {

            // The lookup may return null, so every later use of bottomLoadingLayout is guarded.
            bottomLoadingLayout = (LinearLayout) getView().findViewById(R.id.bottom_loading_layout);
            if (bottomLoadingLayout != null) {
                bottomLoadingLayout.setVisibility(View.VISIBLE);
            }

            categoryPageIndex = categoryCount/numberOfCategoriesPerFetch;
            loadingMore = true;
            loadCategories();
        }
    }

    /**
     * categoryPageIndex must be set before this call, because createNetworkTask reads it when it
     * builds the task. Aborting the previous unfinished task keeps only one request in flight.
     */
    private void loadCategories() {
        hideMessage();
        if (fetchCategoriesNetworkTask != null && !fetchCategoriesNetworkTask.isComplete()) {
            fetchCategoriesNetworkTask.abort();
        }
        fetchCategoriesNetworkTask = createNetworkTask();

        fetchCategoriesNetworkTask.setOnCompleteListener(new NetworkAsyncTask.OnCompleteListener<String>() {

            @Override
            public void onComplete(String result) {
                // A null result means success: the list is read back from SourcesHolder rather
                // than from the result. A non-null result is logged as error text.
                if (result == null) {
                    List<CategoryModel> categories = SourcesHolder.getInstance().getCategories();
                    if (categories != null && categories.size() > 0) {
                        Log.i("Artist Categories Download", categories.size() + " categories downloaded");
                        setCategoryList(categories);
                    } else {
                        showMessage(getString(R.string.label_no_categories_found));
                    }
                } else {
                    Log.e("ArtistsByCategory", "" + result);
                    showMessage(getString(R.string.label_unable_to_connect));
                }

                // Each of the four listeners dismisses the dialog, clears both flags and hides the
                // bottom and swipe indicators, so the next scroll or refresh can start a load.
                if (viewUtil != null) {
                    viewUtil.dismissProgressDialog();
                }
                loadingInitial = false;
                loadingMore = false;

                if (bottomLoadingLayout != null) {
                    bottomLoadingLayout.setVisibility(View.GONE);
                }
                hideSwipeProgress();
            }
        });

        fetchCategoriesNetworkTask.setOnSessionExpiredListener(new NetworkAsyncTask.OnSessionExpiredListener() {

            @Override
            public void onSessionExpired() {
                if (viewUtil != null) {
                    viewUtil.dismissProgressDialog();
                }
                loadingInitial = false;
                loadingMore = false;
                if (bottomLoadingLayout != null) {
                    bottomLoadingLayout.setVisibility(View.GONE);
                }

                // An expired session is passed to SessionExpiredHelper with the activity, and no
                // message is shown in this fragment.
                SessionExpiredHelper.sessionExpired(getActivity());
                hideSwipeProgress();
            }
        });

        fetchCategoriesNetworkTask.setOnGenericExceptionListener(new NetworkAsyncTask.OnExceptionListener() {

            @Override
            public void onException(Exception exception) {
                if (viewUtil != null) {
                    viewUtil.dismissProgressDialog();
                }
                Log.e("ArtistsByCategory", "" + exception.getMessage());
                showMessage(getString(R.string.label_unable_to_connect));
                loadingInitial = false;
                loadingMore = false;
                if (bottomLoadingLayout != null) {
                    bottomLoadingLayout.setVisibility(View.GONE);
                }
                hideSwipeProgress();
            }
        });

        fetchCategoriesNetworkTask.setOnNetworkUnavailableListener(new NetworkAsyncTask.OnNetworkUnavailableListener() {

            @Override
            public void onNetworkException(NetworkErrorException exception) {
                if (viewUtil != null) {
                    viewUtil.dismissProgressDialog();
                }
                loadingInitial = false;
                loadingMore = false;
                if (bottomLoadingLayout != null) {
                    bottomLoadingLayout.setVisibility(View.GONE);
                }
                // A missing network gets its own message, separate from the generic connection
                // failure.
                showMessage(getString(R.string.label_no_network));

                hideSwipeProgress();
            }
        });

        fetchCategoriesNetworkTask.execute();
    }

    private NetworkAsyncTask<Void, Void, String> createNetworkTask() {
        return new FetchSourcesCategoriesWebserviceTask(categoryPageIndex);
    }

    /**
     * The first call creates the adapter and attaches it to the list; later calls swap the list on
     * the same adapter. Both paths then call notifyDataSetChanged.
     */
    private void setCategoryList(List<CategoryModel> categories) {
        if (categoriesAdapter == null) {
            categoriesAdapter = new CategoriesListViewAdapter(getActivity(), categories);
            categoriesListView.setAdapter(categoriesAdapter);
        } else {
            categoriesAdapter.setCategories(categories);
        }
        categoriesAdapter.notifyDataSetChanged();
    }

    private void initSwipeOptions() {
        swipeRefreshLayout.setOnRefreshListener(this);
        setAppearance();
    }

    private void setAppearance() {
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                                          android.R.color.holo_orange_light, android.R.color.holo_red_light);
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
     * The swipe indicator doubles as the signal that a refresh-driven load is running;
     * fetchCategories and the item click handler both check it.
     */
    private boolean isRefreshing() {
        return swipeRefreshLayout.isRefreshing();
    }

    @Override
    public void onRefresh() {
        closeAllConnectionsIfOpen();
        SourcesHolder.getInstance().clearCategories();
        fetchCategories();
    }
}
