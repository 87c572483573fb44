/*
 * Shows products in a three-column grid and loads them page by page from ProductManager, using the
 * adapter's current item count as the offset. After view creation or a refresh the first request
 * asks for 18 items, and later ones ask for 12. The endless scroll listener asks for more only
 * after that first request and while none is in flight. Pull-to-refresh empties the adapter,
 * resets the flags, installs a new scroll listener and bumps requestGeneration, so responses to
 * earlier requests are dropped when they reach the UI thread.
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
import com.ixnelin.muse.adapters.ShopProductListAdapter;
import com.ixnelin.muse.decorations.GridSpacingItemDecoration;
import com.ixnelin.muse.listeners.ProductSelectionListener;
import com.ixnelin.muse.managers.BaseManager;
import com.ixnelin.muse.managers.ProductManager;
import com.ixnelin.muse.models.Product;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.util.EndlessRecyclerOnScrollListener;
import com.ixnelin.muse.util.MuseNetworkCode;
import com.ixnelin.muse.views.ScrollableSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class ProductListFragment extends Fragment {

  private static String LOG_TAG = "ProductListFragment";

  private RecyclerView recyclerView;
  private RecyclerView.LayoutManager recyclerLayoutManager;
  private EndlessRecyclerOnScrollListener endlessRecyclerOnScrollListener;

  private ShopProductListAdapter feedAdapter;

  private View rootView;
  private Context context;
  private ProgressBar progressBar;
  private ScrollableSwipeRefreshLayout refreshLayout;

  /**
   * Sort order and category read from the arguments; categoryId is 0 unless another value was
   * given.
   */
  private String order = null;
  private int categoryId = 0;

  public static String ORDER_PARAM = "order";
  public static String CATEGORY_PARAM = "categoryId";

  /**
   * init becomes true once the first, larger page is requested, and loading is true while a
   * request runs; together they gate onLoadMore.
   */
  private boolean init = false;
  private boolean loading = false;
  // Bumped on each refresh so that callbacks of earlier requests are ignored.
  private int requestGeneration = 0;


  /**
   * Handed to the adapter only in onCreateView, so it must be set before the view is created to
   * reach the list.
   */
  private ProductSelectionListener listener;

  @Nullable
  public static ProductListFragment newInstance(String order) {
    return newInstance(order, 0);
  }

  @Nullable
  public static ProductListFragment newInstance(String order, int categoryId) {
    // Both values go into the argument bundle so onCreate can read them back, also when the
    // framework recreates the fragment.
    ProductListFragment f = new ProductListFragment();
    final Bundle args = new Bundle();
    args.putString(ORDER_PARAM, order);
    args.putInt(CATEGORY_PARAM, categoryId);
    f.setArguments(args);
    return f;
  }

  public void setListener(ProductSelectionListener listener) {
    this.listener = listener;
  }

  public ProductSelectionListener getListener() {
    return listener;
  }

  @Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    if (getArguments() != null) {
      order = getArguments().getString(ORDER_PARAM);
      categoryId = getArguments().getInt(CATEGORY_PARAM);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view can be created again for the same fragment, so the paging flags start fresh along
    // with the new adapter.
    init = false;
    loading = false;
    context = getActivity();
    Log.d(LOG_TAG, "Called create view once again");
    rootView = inflater.inflate(R.layout.fragment_category_packages_chooser, container, false);
    recyclerLayoutManager = new GridLayoutManager(context, 3);

    refreshLayout = (ScrollableSwipeRefreshLayout) rootView.findViewById(R.id.container);

    progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
    // Tints the spinner; it is hidden after the first response, whether it succeeds or fails.
    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.muse_red), PorterDuff.Mode.SRC_ATOP);


    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Clearing the list resets the next offset to 0, and bumping the generation before
        // reloading makes any older response return early.
        if(feedAdapter != null) {
          feedAdapter.setProducts(new ArrayList<Product>());
          feedAdapter.notifyDataSetChanged();
        }
        init = false;
        loading = false;
        requestGeneration++;
        // A new scroll listener replaces the old one, so no state from the old instance carries
        // over.
        setEndlessRecyclerOnScrollListener();
        loadProducts(order);
      }
    });

    recyclerView = (RecyclerView) rootView.findViewById(R.id.source_list_view);
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(recyclerLayoutManager);

    setEndlessRecyclerOnScrollListener();

    feedAdapter = new ShopProductListAdapter(getActivity(), new ArrayList<Product>());
    recyclerView.setAdapter(feedAdapter);
    feedAdapter.setListener(listener);

    int itemSpace = (int) getResources().getDimension(R.dimen.package_grid_spacing);
    Rect extraPadding = new Rect(itemSpace, itemSpace, itemSpace, itemSpace);
    // Adds package_grid_spacing on every side of each cell across the three columns.
    recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, extraPadding));

    loadProducts(order);
    return rootView;
  }

  public void loadProducts(String order) {
    // Example: after a refresh the first call fetches 18 from offset 0, the next 12 from offset
    // 18, then 12 from offset 30.
    int num = 12;
    if(!init) {
      num = 18;
      init = true;
    }
    loading = true;
    // The generation is captured when the request starts and compared again in each callback.
    final int generation = requestGeneration;
    ProductManager.instance().fetchProducts(new BaseManager.MuseManagerCallback<Product>() {
      @Override
      public void onSuccess(final List<Product> results) {
        if(getActivity() != null) {
          // The adapter and views are touched only on the UI thread, and only while the fragment
          // still has an activity.
          getActivity().runOnUiThread(new Runnable() {
            public void run() {
              if(generation != requestGeneration) {
                return;
              }
              if(results != null) {
                feedAdapter.getProductList().addAll(results);
                feedAdapter.notifyDataSetChanged();
              }
              progressBar.setVisibility(View.GONE);
              refreshLayout.setRefreshing(false);
            }
          });
          // loading is cleared only for the current generation, so a late reply to an old request
          // cannot unlock paging while a newer one is running.
          if(generation == requestGeneration) {
            loading = false;
          }
        }
      }
      @Override
      public void onFailure(MuseNetworkCode museNetworkCode, int serverCode, HttpResponse httpResponse, Exception e) {
        Log.d(LOG_TAG, "call failed");
        if(getActivity() != null) {
          getActivity().runOnUiThread(new Runnable() {
            public void run() {
              if(generation != requestGeneration) {
                return;
              }
              progressBar.setVisibility(View.GONE);
              refreshLayout.setRefreshing(false);
            }
          });
        }
        if(generation == requestGeneration) {
          loading = false;
        }
      }
    }, feedAdapter.getItemCount(), num, categoryId);
  }

  private void setEndlessRecyclerOnScrollListener() {
    // Removes the previous listener first so only one scroll listener triggers loads.
    if(endlessRecyclerOnScrollListener != null) {
      recyclerView.removeOnScrollListener(endlessRecyclerOnScrollListener);
    }
    endlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(12) {
      @Override
      public void onLoadMore(int currentPage) {
        // Skips the call before the first load is issued or while one is running, so the same
        // offset is not fetched twice.
        if(init && !loading) {
          Log.d(LOG_TAG, "ok to load more. loading more");
          loadProducts(order);
        }
      }
    };
    recyclerView.setOnScrollListener(endlessRecyclerOnScrollListener);
  }

}
