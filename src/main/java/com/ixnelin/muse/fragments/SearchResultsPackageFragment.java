/*
 * Shows package search results in a three-column grid and fetches further pages as the user
 * scrolls. A caller starts a fresh search with the two-argument beginSearch, which stores the term
 * and asks SearchManager for up to 42 "package" results. The scroll listener later calls the
 * four-argument form with the current list size as skip, to fetch 24 more. Each reply is moved to
 * the UI thread, then replaces or extends the shared packages list before it goes to the adapter.
 * onCreateView must run before any reply is applied, since that path uses the adapter it creates.
 */
package com.ixnelin.muse.fragments;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnelin.muse.R;
import com.ixnelin.muse.adapters.SearchPackageListAdapter;
import com.ixnelin.muse.decorations.GridSpacingItemDecoration;
import com.ixnelin.muse.managers.BaseManager;
import com.ixnelin.muse.managers.SearchManager;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.util.EndlessRecyclerOnScrollListener;
import com.ixnelin.muse.util.MuseNetworkCode;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsPackageFragment extends Fragment {

    public static final String LOG_TAG = "MS:SearchPackageFgmt";

    /**
     * The list shown by the adapter: a fresh search replaces the whole object, a later page
     * appends to it, and its identity tells whether a page reply is stale.
     */
    private List<MusePackage> packages = new ArrayList<MusePackage>();
    private SearchPackageListAdapter resultsAdapter;
    private RecyclerView resultsListView;
    private GridLayoutManager layoutManager;
    /**
     * Set by beginSearch and by the scroll listener; cleared when a reply is applied or by the
     * scroll listener's callback, which runs on success and on failure.
     */
    private Boolean isLoading = false;
    /**
     * Last term given to beginSearch, reused by the scroll listener so that later pages continue
     * the same query.
     */
    private String currentSearchTerm;

    private SearchManager searchManager = new SearchManager();

    /**
     * hasResults is true when the whole list, not just the newest page, holds at least one
     * package; on failure it is false and e carries the cause.
     */
    public interface SearchCallback {
        void searchCompleted(Boolean hasResults, Exception e);
    }

    public SearchResultsPackageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_search_results, container, false);

        // Three columns; this span count must match the one given to GridSpacingItemDecoration
        // below.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        resultsAdapter = new SearchPackageListAdapter();
        resultsListView = (RecyclerView) rootView.findViewById(R.id.results_list_view);
        resultsListView.setHasFixedSize(true);
        resultsListView.setLayoutManager(layoutManager);

        // The next page starts at the number of packages already held: with 42 loaded, skip is 42
        // and up to 24 more are requested.
        resultsListView.setOnScrollListener(new EndlessRecyclerOnScrollListener(12) {
            @Override
            public void onLoadMore(int currentPage) {

                int count = 24;

                // Drops repeated onLoadMore calls while a request is outstanding; because the
                // callback clears the flag on failure too, a failed page can be retried on a later
                // scroll.
                if (!isLoading) {
                    isLoading = true;
                    beginSearch(currentSearchTerm, packages.size(), count, new SearchCallback() {
                        @Override
                        public void searchCompleted(Boolean hasResults, Exception e) {
                            isLoading = false;
                        }
                    });
                }
            }
        });

        // The same spacing dimension is applied to all four sides of each cell.
        Rect itemSpacing = new Rect(
                (int) getResources().getDimension(R.dimen.cat_feed_grid_spacing),
                (int) getResources().getDimension(R.dimen.cat_feed_grid_spacing),
                (int) getResources().getDimension(R.dimen.cat_feed_grid_spacing),
                (int) getResources().getDimension(R.dimen.cat_feed_grid_spacing));

        resultsListView.addItemDecoration(new GridSpacingItemDecoration(3, itemSpacing));
        resultsListView.setAdapter(resultsAdapter);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * A fresh search: the null skip makes the results replace the list, and the null max falls
     * back to 42.
     */
    public void beginSearch(String searchTerm, final SearchCallback callback) {
        beginSearch(searchTerm, null, null, callback);
    }

    public void beginSearch(String searchTerm, final Integer skip, final Integer max, final SearchCallback callback) {

        currentSearchTerm = searchTerm;
        isLoading = true;
        Integer searchMax = max;
        // Captures the list object current when the request is sent, so that the reply can compare
        // it with the list current when it arrives.
        final List<MusePackage> requestList = packages;

        // Default page size for a fresh search
        if ( searchMax == null ) {
            searchMax = 42;
        }

        searchManager.fetchSearchResults("package", MusePackage.class, searchTerm, skip, searchMax, new BaseManager.MuseManagerCallback<MusePackage>() {
            @Override
            public void onSuccess(final List<MusePackage> resultList) {

                Activity activity = getActivity();
                // When the fragment is no longer attached, the reply is discarded without touching
                // the list or the callback.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(LOG_TAG, "results = " + resultList.size());

                        // A page for a list that a newer search has already replaced is dropped
                        if (skip != null && packages != requestList) {
                            // The comparison is by reference, so only a replaced list object makes
                            // a page stale; replies to fresh searches (null skip) always pass.
                            return;
                        }

                        isLoading = false;

                        // A null skip means a new search, so the results replace the current list
                        if (skip == null) {
                            // The reply's own list becomes the shared list, so later pages append
                            // to that object and any page still pending for the old list is then
                            // dropped.
                            packages = resultList;
                        } else {
                            packages.addAll(resultList);
                        }

                        resultsAdapter.setPackages(packages);

                        if (callback != null) {
                            // Paging that returns nothing after 42 loaded results still reports
                            // true, since packages.size() is 42.
                            callback.searchCompleted(packages.size() > 0, null);
                        }
                    }
                });
            }

            @Override
            public void onFailure(MuseNetworkCode code, int httpResponseCode, HttpResponse response, Exception e) {

                // The failure is passed straight on, without moving to the UI thread or changing
                // the list; isLoading is cleared only if the caller's callback clears it.
                if (callback != null) {
                    callback.searchCompleted(false, e);
                }
            }
        });
    }
}
