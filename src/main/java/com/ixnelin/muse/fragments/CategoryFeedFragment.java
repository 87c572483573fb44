/*
 * Shows categories in a two-column grid. Creating the view posts the toolbar title "Browse" and
 * sets up the RecyclerView with spacing. It then asks CategoryManager for stored categories and
 * builds the adapter on the UI thread once they arrive. The fragment is registered on the event
 * bus only between onStart and onStop. While registered, a followed-categories update or a restart
 * redraws the existing adapter without fetching again. The toggle and listener setters must run
 * before the results arrive, because their values are read only when the adapter is built.
 */
package com.ixnelin.muse.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnelin.muse.R;
import com.ixnelin.muse.adapters.CategoriesFeedAdapter;
import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.decorations.GridSpacingItemDecoration;
import com.ixnelin.muse.events.CategoriesFollowedUpdateEvent;
import com.ixnelin.muse.events.HomeActivityUpdateToolbarTitleEvent;
import com.ixnelin.muse.listeners.CategoryFollowUnFollowListener;
import com.ixnelin.muse.managers.BaseManager;
import com.ixnelin.muse.managers.CategoryManager;
import com.ixnelin.muse.models.Category;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.util.MuseNetworkCode;

import de.greenrobot.event.Subscribe;

import java.util.List;

public class CategoryFeedFragment extends Fragment {

    /**
     * Defaults to false and is passed to the adapter constructor, so changing it after the adapter
     * exists does not reach that adapter.
     */
    private boolean imageIsCategoryToggle = false;
    private CategoryFollowUnFollowListener followUnFollowListener;

    private Context                  context;
    private View                     rootView;
    private RecyclerView             recyclerView;
    private RecyclerView.LayoutManager recyclerLayoutManager;
    private CategoriesFeedAdapter feedAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Later callbacks use getActivity() afresh rather than this field.
        this.context = this.getActivity();
        this.rootView = inflater.inflate(R.layout.fragment_category_feed, container, false);

        recyclerLayoutManager = new GridLayoutManager(context, 2);  // hardcoding 2 here, but we can change it if needed

        HomeActivityUpdateToolbarTitleEvent event = new HomeActivityUpdateToolbarTitleEvent("Browse");
        MuseApplication.globalEventBus().post(event);

        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.category_list_view);
        // Tells RecyclerView that adapter changes do not alter the view's own size, so it can skip
        // a full relayout of itself on updates.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(this.recyclerLayoutManager);
        // Uses the same cat_feed_grid_spacing dimension on all four sides; getDimension returns
        // float pixels, and the int cast drops the fraction, for example 8.5 becomes 8.
        Rect itemSpacing = new Rect((int)getResources().getDimension(R.dimen.cat_feed_grid_spacing),
                                    (int)getResources().getDimension(R.dimen.cat_feed_grid_spacing),
                                    (int)getResources().getDimension(R.dimen.cat_feed_grid_spacing),
                                    (int)getResources().getDimension(R.dimen.cat_feed_grid_spacing));
        this.recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, itemSpacing)); // hardcoding 2 here, but we can change it if needed
        // Results may arrive after the fragment has left its activity; the null check below drops
        // them in that case, and the grid stays empty.
        CategoryManager.instance().fetchStoredCategories(true, new BaseManager.MuseManagerCallback<Category>() {
            @Override
            public void onSuccess(final List<Category> results) {
                // feed view cannot be updated on non-UI thread
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each successful callback builds a new adapter that replaces any
                            // previous one, using the toggle and listener values current at this
                            // moment.
                            feedAdapter = new CategoriesFeedAdapter(results, imageIsCategoryToggle, followUnFollowListener, getActivity());
                            recyclerView.setAdapter(feedAdapter);
                            feedAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void onFailure(MuseNetworkCode museNetworkCode, int errorCode, HttpResponse errorResponse, Exception error) {
                // Failure is only logged; no adapter is set, so the grid stays empty and no retry
                // happens.
                Log.e("CategoryFeedFragment", "Fetching stored categories failed: " + museNetworkCode + " (" + errorCode + ")", error);
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        // Registering here and unregistering in onStop limits event delivery to the time the
        // fragment is started.
        MuseApplication.globalEventBus().register(this);
        // feedAdapter is still null if the categories have not arrived yet, so the refresh is
        // skipped.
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

    /**
     * Redraws the existing adapter's rows so that changed follow states show; the category list
     * itself is not fetched again.
     */
    @Subscribe
    public void onEvent(CategoriesFollowedUpdateEvent event) {
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    public void setImageIsCategoryToggle (boolean setting) {
        imageIsCategoryToggle = setting;
    }

    /**
     * Like the toggle, the listener is passed into the adapter only when the adapter is built, so
     * it must be set before results arrive.
     */
    public void setFollowUnFollowListener (CategoryFollowUnFollowListener listener) {
        followUnFollowListener = listener;
    }

}
