/*
 * Shows one category's packages in a three-column grid and loads more of them as the user scrolls.
 * The first request asks for 18 items and each later one for 12, always starting at the adapter's
 * current item count. Pull-to-refresh empties the grid, resets the paging flags and starts over.
 * The init and loading flags decide when onLoadMore may fetch. The requestGeneration counter lets
 * callbacks from requests started before a refresh be dropped, so they cannot add old results to
 * the new list.
 */
package com.ixnelin.muse.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ixnelin.muse.R;
import com.ixnelin.muse.adapters.PackagesListAdapter;
import com.ixnelin.muse.decorations.GridSpacingItemDecoration;
import com.ixnelin.muse.managers.BaseManager;
import com.ixnelin.muse.managers.PackageManager;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.util.EndlessRecyclerOnScrollListener;
import com.ixnelin.muse.util.MuseNetworkCode;
import com.ixnelin.muse.views.ScrollableSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class CategoryPackagesChooserFragment extends Fragment {

    private static String LOG_TAG = "CategoryPackagesChooserFragment";

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    public static String CATEGORY_ID_PARAM = "categoryId";
    public static String ORDER_PARAM = "order";
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerLayoutManager;
    private View rootView;
    private PackagesListAdapter feedAdapter;
    private EndlessRecyclerOnScrollListener endlessRecyclerOnScrollListener;
    private Context context;
    private ScrollableSwipeRefreshLayout refreshLayout;
    /**
     * Stays -1, and order stays null, when the fragment has no arguments bundle.
     */
    private int categoryId = -1;
    private String order = null;
    /**
     * False until the first loadPackages call has picked the larger first-page size; onLoadMore
     * refuses to page before then.
     */
    private boolean init = false;
    private boolean loading = false;
    /**
     * Incremented by each refresh; every request captures the value when it starts and ignores its
     * callback if the value has changed since. It is volatile because onSuccess and onFailure read
     * it before posting to the UI thread.
     */
    private volatile int requestGeneration = 0;

    /**
     * Putting the values in the arguments bundle lets onCreate read them again when the system
     * recreates the fragment.
     */
    @Nullable
    public static CategoryPackagesChooserFragment newInstance(int categoryId, String order) {

        CategoryPackagesChooserFragment f = new CategoryPackagesChooserFragment();
        Bundle args = new Bundle();
        args.putInt(CATEGORY_ID_PARAM, categoryId);
        args.putString(ORDER_PARAM, order);
        f.setArguments(args);
        Log.d(LOG_TAG, "tryingt to create frag with category: " + categoryId);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);
        if (getArguments() != null) {
            categoryId = getArguments().getInt(CATEGORY_ID_PARAM);
            order = getArguments().getString(ORDER_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view can be recreated while the fragment instance lives on, so the flags are reset
        // and the next load counts as a first page again.
        init = false;
        loading = false;
        context = getActivity();
        Log.d(LOG_TAG, "Called create view once again");
        rootView = inflater.inflate(R.layout.fragment_category_packages_chooser, container, false);
        // Three columns, matching the span count given to GridSpacingItemDecoration below.
        recyclerLayoutManager = new GridLayoutManager(context, 3);
        refreshLayout = (ScrollableSwipeRefreshLayout) rootView.findViewById(R.id.container);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.muse_red), PorterDuff.Mode.SRC_ATOP);
        Log.d(LOG_TAG, "creating frag for category with id: " + categoryId);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Emptying the adapter makes getItemCount 0, so the reload below starts from
                // offset 0.
                if (feedAdapter != null) {
                    feedAdapter.setPackages(new ArrayList<MusePackage>());
                    feedAdapter.notifyDataSetChanged();
                }
                // Bumping the generation makes any request still in flight discard its result when
                // it returns.
                requestGeneration++;
                init = false;
                loading = false;
                // Installs a new scroll listener instance so no page state from before the refresh
                // carries over.
                setEndlessRecyclerOnScrollListener();
                loadPackages(categoryId, order);
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.source_list_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(recyclerLayoutManager);
        setEndlessRecyclerOnScrollListener();
        feedAdapter = new PackagesListAdapter(new ArrayList<MusePackage>());
        recyclerView.setAdapter(feedAdapter);
        Rect itemSpacing = new Rect((int) getResources().getDimension(R.dimen.package_grid_spacing), (int) getResources().getDimension(R.dimen.package_grid_spacing), (int) getResources().getDimension(R.dimen.package_grid_spacing), (int) getResources().getDimension(R.dimen.package_grid_spacing));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, itemSpacing));
        // First load for this view, sized at 18 because init was just reset.
        loadPackages(categoryId, order);
        return rootView;
    }

    /**
     * Each call asks for a page that starts at the current item count. For example, a first call
     * fetches 18 at offset 0, the next 12 at offset 18, then 12 at offset 30.
     */
    public void loadPackages(int categoryId, String order) {

        int max = 12;
        if (!init) {
            max = 18;
            init = true;
        }

        // Blocks onLoadMore from starting another request until this one ends. It is cleared on
        // failure of the current request, and on its success only while the fragment is attached.
        loading = true;
        final int generation = requestGeneration;

        Log.d(LOG_TAG, "loading category: " + categoryId + " order: " + order);

        PackageManager.instance().fetchCategoryPackages(categoryId, new BaseManager.MuseManagerCallback<MusePackage>() {
            @Override
            public void onSuccess(final List<MusePackage> results) {

                if (getActivity() != null && generation == requestGeneration) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Checked again on the UI thread because a refresh can run between
                            // posting this Runnable and running it.
                            if (generation != requestGeneration) {
                                return;
                            }
                            // Null results add nothing, but the spinner and refresh indicator are
                            // still stopped.
                            if (results != null) {
                                feedAdapter.getPackagesList().addAll(results);
                                feedAdapter.notifyDataSetChanged();
                            }
                            progressBar.setVisibility(View.GONE);
                            refreshLayout.setRefreshing(false);
                        }
                    });
                    loading = false;
                }
            }

            @Override
            public void onFailure(MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception e) {

                Log.d(LOG_TAG, "call failed");
                // A stale failure changes nothing, because the refresh that made it stale has
                // already reset loading and started its own request.
                if (generation != requestGeneration) {
                    return;
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            progressBar.setVisibility(View.GONE);
                            refreshLayout.setRefreshing(false);
                        }
                    });
                }
                // Cleared even when the fragment is detached, so paging can resume.
                loading = false;
            }
        }, feedAdapter.getItemCount(), max, order);
    }

    /**
     * Removes any earlier listener before creating a new one, so only one listener can trigger
     * loads.
     */
    private void setEndlessRecyclerOnScrollListener() {

        if (endlessRecyclerOnScrollListener != null) {
            recyclerView.removeOnScrollListener(endlessRecyclerOnScrollListener);
        }
        endlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(12) {

            @Override
            public void onLoadMore(int currentPage) {

                // The currentPage value is not used; the offset comes from the adapter's item
                // count in loadPackages instead.
                if (init && !loading) {
                    Log.d(LOG_TAG, "ok to load more. loading more");
                    loadPackages(categoryId, order);
                }
            }
        };

        // setOnScrollListener keeps a single listener slot, so it replaces whatever was set
        // through it before.
        recyclerView.setOnScrollListener(endlessRecyclerOnScrollListener);
    }
}
