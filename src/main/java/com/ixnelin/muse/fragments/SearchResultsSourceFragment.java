/*
 * Shows source search results in a single-column grid and fetches further pages as the user
 * scrolls. A fresh search through the two-argument beginSearch stores the term and requests up to
 * 42 "source" results from SearchManager. The scroll listener then calls the four-argument form,
 * passing the current list size as skip and 24 as max. Replies are moved to the UI thread and then
 * either replace or extend the shared sources list, which is handed to the adapter. The adapter
 * exists only after onCreateView, so results must not be applied before the view is created.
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
import com.ixnelin.muse.adapters.SearchSourceListAdapter;
import com.ixnelin.muse.decorations.GridSpacingItemDecoration;
import com.ixnelin.muse.managers.BaseManager;
import com.ixnelin.muse.managers.SearchManager;
import com.ixnelin.muse.models.Source;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.util.EndlessRecyclerOnScrollListener;
import com.ixnelin.muse.util.MuseNetworkCode;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsSourceFragment extends Fragment {

    public static final String LOG_TAG = "MS:SearchSourceFgmt";

    /**
     * Held by the adapter; a fresh search swaps in a new list object and paging appends to the
     * current one, and the object's identity marks which search a page belongs to.
     */
    private List<Source> sources = new ArrayList<Source>();
    private SearchSourceListAdapter resultsAdapter;
    private RecyclerView resultsListView;
    private GridLayoutManager layoutManager;
    /**
     * Shared by the scroll listener and beginSearch; cleared when a reply is applied, when the
     * fragment is detached at reply time, or by the scroll listener's callback.
     */
    private Boolean isLoading = false;
    /**
     * Kept so that scroll-triggered pages repeat the last query given to beginSearch.
     */
    private String currentSearchTerm;
    private SearchManager searchManager = new SearchManager();

    /**
     * On success hasResults is true if the accumulated list is non-empty; on failure it is false
     * and e holds the cause.
     */
    public interface SearchCallback {
        void searchCompleted(Boolean hasResults, Exception e);
    }

    public SearchResultsSourceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_search_results, container, false);

        // A single column; the same span count must be passed to GridSpacingItemDecoration below.
        layoutManager = new GridLayoutManager(getActivity(), 1);
        resultsAdapter = new SearchSourceListAdapter();
        resultsListView = (RecyclerView) rootView.findViewById(R.id.results_list_view);
        resultsListView.setHasFixedSize(true);
        resultsListView.setLayoutManager(layoutManager);

        // Each page is requested from the current list size: with 42 sources loaded, the next call
        // asks for skip 42, max 24.
        resultsListView.setOnScrollListener(new EndlessRecyclerOnScrollListener(8) {
            @Override
            public void onLoadMore(int currentPage) {

                int count = 24;

                // Skips onLoadMore while a request is pending; the callback resets the flag
                // whether the page succeeds or fails, so scrolling can retry.
                if (!isLoading) {
                    isLoading = true;
                    beginSearch(currentSearchTerm, sources.size(), count, new SearchCallback() {
                        @Override
                        public void searchCompleted(Boolean hasResults, Exception e) {
                            isLoading = false;
                        }
                    });
                }
            }
        });

        // One dimension resource gives equal spacing on every side of a cell.
        Rect itemSpacing = new Rect(
                (int) getResources().getDimension(R.dimen.cat_feed_grid_spacing),
                (int) getResources().getDimension(R.dimen.cat_feed_grid_spacing),
                (int) getResources().getDimension(R.dimen.cat_feed_grid_spacing),
                (int) getResources().getDimension(R.dimen.cat_feed_grid_spacing));

        resultsListView.addItemDecoration(new GridSpacingItemDecoration(1, itemSpacing));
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
     * Starts a new search; null skip and max mean the list is replaced and up to 42 results are
     * requested.
     */
    public void beginSearch(String searchTerm, final SearchCallback callback) {
        beginSearch(searchTerm, null, null, callback);
    }

    public void beginSearch(String searchTerm, final Integer skip, final Integer max, final SearchCallback callback) {


        currentSearchTerm = searchTerm;
        isLoading = true;
        Integer searchMax = max;
        // The list current when the request is sent, used to spot a reply that arrives after a
        // newer search swapped in a different list.
        final List<Source> requestList = sources;

        // Default page size for a fresh search
        if ( searchMax == null ) {
            searchMax = 42;
        }

        searchManager.fetchSearchResults("source", Source.class, searchTerm, skip, searchMax, new BaseManager.MuseManagerCallback<Source>() {
            @Override
            public void onSuccess(final List<Source> resultList) {

                final Activity activity = getActivity();
                if (activity == null) {
                    // Clears the flag before discarding a reply that arrives after the fragment
                    // has left its activity, so that a later onLoadMore is not blocked.
                    isLoading = false;
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(LOG_TAG, "source results = " + resultList.size());

                        // A page for a list that a newer search has already replaced is dropped
                        if (skip != null && sources != requestList) {
                            // Checked by reference: a page reply is dropped only when the list
                            // object itself was replaced, while fresh-search replies are never
                            // dropped here.
                            return;
                        }

                        isLoading = false;
                        // A null skip means a new search, so the results replace the current list
                        if (skip == null) {
                            // From here on the manager's returned list is the shared one; later
                            // pages append to it, and pages pending for the previous list fail the
                            // check above.
                            sources = resultList;
                        } else {
                            sources.addAll(resultList);
                        }

                        resultsAdapter.setSources(sources);

                        if (callback != null) {
                            // For example, an empty page after 42 loaded sources still reports
                            // true, because the size of the whole list is used.
                            callback.searchCompleted(sources.size() > 0, null);
                        }

                    }
                });
            }

            @Override
            public void onFailure(MuseNetworkCode code, int httpResponseCode, HttpResponse response, Exception e) {

                // Reports the failure directly, without moving to the UI thread or changing the
                // list; isLoading is reset only by a callback that does so.
                if (callback != null) {
                    callback.searchCompleted(false, e);
                }

            }
        });

    }

}
