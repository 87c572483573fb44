/*
 * Shows a paged, pull-to-refresh list of the sources in one category; the category id arrives
 * through the arguments that newInstance sets. loadCategory asks SourceManager for the next page,
 * offset by the adapter's current item count, and appends the results on the UI thread; the first
 * request of each load cycle asks for 12 items and later ones for 8. The endless scroll listener
 * asks for more pages only after the first request has started and while none is in flight,
 * tracked by init and loading. requestGeneration rises on each refresh, so callbacks from earlier
 * requests are dropped instead of being added to the cleared list. Between onStart and onStop the
 * fragment listens on the event bus and redraws rows when followed sources change.
 */
package com.ixnelin.muse.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ixnelin.muse.R;
import com.ixnelin.muse.adapters.SourcesListAdapter;
import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.events.SourcesFollowedUpdateEvent;
import com.ixnelin.muse.managers.BaseManager;
import com.ixnelin.muse.managers.SourceManager;
import com.ixnelin.muse.models.Source;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.util.EndlessRecyclerOnScrollListener;
import com.ixnelin.muse.util.MuseNetworkCode;
import com.ixnelin.muse.views.ScrollableSwipeRefreshLayout;

import de.greenrobot.event.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class SourceChooserFragment extends Fragment {
    private static String LOG_TAG = "SourceChooserFragment";
    public static String CATEGORY_ID_PARAM = "categoryId";

    /**
     * Stays -1 when no arguments are set, and is then passed to the fetch as is.
     */
    private int categoryId = -1;

    private SourcesListAdapter feedAdapter;
    private Context context;

    private ProgressBar progressBar;
    private ScrollableSwipeRefreshLayout refreshLayout;
    private View rootView;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerLayoutManager;
    private EndlessRecyclerOnScrollListener endlessRecyclerOnScrollListener;

    /**
     * init turns true once the first, larger page has been requested; loading is true while a
     * request is in flight; requestGeneration tags requests so stale callbacks can be dropped.
     */
    private boolean init = false;
    private boolean loading = false;
    private int requestGeneration = 0;

    // ================== LIFECYCLE ==================

    @Nullable
    public static SourceChooserFragment newInstance(int categoryId) {

        // The id is stored in the arguments Bundle, which onCreate reads; this also works after
        // the framework re-creates the fragment with the no-argument constructor.
        SourceChooserFragment fragment = new SourceChooserFragment();
        Bundle args = new Bundle();

        args.putInt(CATEGORY_ID_PARAM, categoryId);

        fragment.setArguments(args);

        Log.d(LOG_TAG, "tryingt to create frag with category: " + categoryId);

        return fragment;
    }

    public SourceChooserFragment() {  }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        if (getArguments() != null) {
            categoryId = getArguments().getInt(CATEGORY_ID_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset on every view creation, so the first request of the new view asks for the larger
        // page.
        init = false;
        loading = false;

        context = getActivity();

        rootView = inflater.inflate(R.layout.fragment_source_chooser, container, false);

        // ====================== Setup List View ======================

        recyclerLayoutManager = new LinearLayoutManager(context);

        refreshLayout = (ScrollableSwipeRefreshLayout) rootView.findViewById(R.id.container);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.muse_red), PorterDuff.Mode.SRC_ATOP);

        Log.d(LOG_TAG, "creating frag for category with id: " + categoryId);

        // A refresh clears the list, resets both flags and bumps the generation so earlier
        // callbacks are ignored. It then installs a fresh scroll listener and reloads from offset
        // 0, since the adapter is now empty.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (feedAdapter != null) {
                    feedAdapter.setSources(new ArrayList<Source>());
                    feedAdapter.notifyDataSetChanged();
                }

                init = false;
                loading = false;
                requestGeneration++;

                setEndlessRecyclerOnScrollListener();
                loadCategory(categoryId);
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.source_list_view);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(recyclerLayoutManager);
        setEndlessRecyclerOnScrollListener();

        feedAdapter = new SourcesListAdapter(new ArrayList<Source>());

        recyclerView.setAdapter(feedAdapter);

        new Rect(
                (int) getResources().getDimension(R.dimen.cat_feed_grid_spacing),
                (int) getResources().getDimension(R.dimen.cat_feed_grid_spacing),
                (int) getResources().getDimension(R.dimen.cat_feed_grid_spacing),
                (int) getResources().getDimension(R.dimen.cat_feed_grid_spacing));

        // Runs after the adapter is set, because loadCategory reads feedAdapter for its offset.
        loadCategory(categoryId);

        return rootView;
    }

    /**
     * Offset is the adapter's item count. Example: the first call asks for offset 0, limit 12; if
     * 12 arrive, the next call asks for offset 12, limit 8.
     */
    public void loadCategory(final int categoryId) {
        loading = true;

        // the first page is larger than the following ones
        int limit = 8;

        if (!init) {
            init = true;
            limit = 12;
        }

        SourceManager sourceManager = SourceManager.instance();
        // Captured so each callback can check whether a refresh happened after this request was
        // sent.
        final int generation = requestGeneration;

        sourceManager.fetchCategorySources(categoryId, new BaseManager.MuseManagerCallback<Source>() {
            @Override
            public void onSuccess(final List<Source> results) {
                // If the fragment is detached, the result is dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (generation != requestGeneration) {
                                return;
                            }
                            // Appends this page after the rows already shown.
                            feedAdapter.getSources().addAll(results);
                            feedAdapter.notifyDataSetChanged();

                            progressBar.setVisibility(View.GONE);
                            refreshLayout.setRefreshing(false);

                            loading = false;
                        }
                    });
                }
            }

            // On failure the rows are kept; clearing loading lets a later scroll try again.
            @Override
            public void onFailure(MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception e) {
                Log.d(LOG_TAG, "call failed");

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (generation != requestGeneration) {
                                return;
                            }
                            progressBar.setVisibility(View.GONE);
                            refreshLayout.setRefreshing(false);

                            loading = false;
                        }
                    });
                }
            }
        }, feedAdapter.getItemCount(), limit);
    }

    @Override
    public void onStart() {
        MuseApplication.globalEventBus().register(this);

        // Redraws rows in case follow states changed while the fragment was stopped.
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        MuseApplication.globalEventBus().unregister(this);

        super.onStop();
    }

    // ========================= Events =========================

    @Subscribe
    public void onEvent(SourcesFollowedUpdateEvent event) {
        // Only redraws; the list contents are not refetched.
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    // ========================== Helper Methods ==========================

    private void setEndlessRecyclerOnScrollListener() {
        // The old listener is removed first, so only one listener triggers loads.
        if (endlessRecyclerOnScrollListener != null) {
            recyclerView.removeOnScrollListener(endlessRecyclerOnScrollListener);
        }

        endlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(12) {
            @Override
            public void onLoadMore(int currentPage) {
                // Blocks loading before the first request and while a request is in flight, so
                // repeated onLoadMore calls during fast scrolling send at most one request at a
                // time.
                if (init && !loading) {
                    Log.d(LOG_TAG, "ok to load more. loading more");
                    loadCategory(categoryId);
                }
            }
        };

        recyclerView.setOnScrollListener(endlessRecyclerOnScrollListener);
    }
}
