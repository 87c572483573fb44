/*
 * Shows the logged-in user's saved packages, titled "My Stories", in a three-column grid. refresh
 * installs a new empty adapter and a new endless scroll listener. The listener's onLoadMore
 * fetches saved packages, passing 15 and the adapter's current item count, and appends each result
 * on the UI thread. onResume compares what is shown against the user's saved packages and rebuilds
 * the list when any shown package is no longer saved.
 */
package com.ixnelin.muse.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ixnelin.muse.R;
import com.ixnelin.muse.adapters.MyMuseFeedAdapter;
import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.decorations.GridSpacingItemDecoration;
import com.ixnelin.muse.events.HomeActivityUpdateToolbarTitleEvent;
import com.ixnelin.muse.managers.BaseManager;
import com.ixnelin.muse.managers.UserManager;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.util.EndlessRecyclerOnScrollListener;
import com.ixnelin.muse.util.MuseNetworkCode;

import java.util.ArrayList;
import java.util.List;

public class MyMuseFragment extends Fragment {

    public static final String LOG_TAG = "MS:MyMuseFragment";
    private EndlessRecyclerOnScrollListener endlessRecyclerOnScrollListener;
    private View rootView;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerLayoutManager;
    private ProgressBar progressBar;
    private Context context;
    /**
     * Replaced by each refresh, so onResume always compares against the list currently on screen.
     */
    private MyMuseFeedAdapter myMuseFeedAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_my_muse, container, false);
        recyclerLayoutManager = new GridLayoutManager(context, 3);
        HomeActivityUpdateToolbarTitleEvent event = new HomeActivityUpdateToolbarTitleEvent("My Stories");
        // Posted on every view creation so the shared toolbar shows this screen's title.
        MuseApplication.globalEventBus().post(event);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.category_list_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(recyclerLayoutManager);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.muse_red), PorterDuff.Mode.SRC_ATOP);
        Rect itemSpacing = new Rect((int) getResources().getDimension(R.dimen.package_grid_spacing), (int) getResources().getDimension(R.dimen.package_grid_spacing), (int) getResources().getDimension(R.dimen.package_grid_spacing), (int) getResources().getDimension(R.dimen.package_grid_spacing));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, itemSpacing));
        // refresh requests nothing itself; fetches start from the scroll listener's onLoadMore.
        refresh();
        return rootView;
    }

    private void refresh() {

        // A new adapter drops all previously shown packages, and the progress bar stays visible
        // until a fetch succeeds.
        myMuseFeedAdapter = new MyMuseFeedAdapter(new ArrayList<MusePackage>());
        recyclerView.setAdapter(myMuseFeedAdapter);
        myMuseFeedAdapter.notifyDataSetChanged();
        progressBar.setVisibility(View.VISIBLE);

        // Removing the old listener keeps stale listeners from issuing fetches after the list is
        // rebuilt.
        recyclerView.removeOnScrollListener(endlessRecyclerOnScrollListener);
        endlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(6, true) {
            @Override
            public void onLoadMore(int currentPage) {

                // The adapter's item count is passed with each call, so each fetch is relative to
                // how many packages are already shown.
                UserManager.instance().fetchSavedPackages(new BaseManager.MuseManagerCallback<MusePackage>() {
                    @Override
                    public void onSuccess(final List<MusePackage> results) {

                        // Results are applied only while the fragment is attached, and on the UI
                        // thread because they change the adapter.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    progressBar.setVisibility(View.GONE);
                                    // New results are appended to the adapter's own list, after
                                    // those already shown.
                                    myMuseFeedAdapter.getPackages().addAll(results);
                                    myMuseFeedAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception e) {

                    }
                }, 15, myMuseFeedAdapter.getItemCount());
            }
        };

        recyclerView.addOnScrollListener(endlessRecyclerOnScrollListener);
    }

    @Override
    public void onResume() {

        super.onResume();

        // containsAll only checks the shown packages: unsaving a shown package triggers a rebuild,
        // while a newly saved package that is not yet shown does not.
        if(!UserManager.instance().loggedInUser().packagesSaved.containsAll(myMuseFeedAdapter.getPackages())) {
            refresh();
        }
    }
}
