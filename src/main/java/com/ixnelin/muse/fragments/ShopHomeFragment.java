/*
 * Shows the shop as a tabbed pager of product lists: a leading "LATEST" tab followed by one tab
 * per category from two resource arrays. onCreateView posts a toolbar title event, loads the
 * category arrays, then builds the pager adapter, whose constructor reads categoryIds, so the
 * arrays must be loaded first. Each page is a ProductListFragment sorted by "date" that reports
 * product selections back to this fragment. A selection opens ProductDetailsActivity with the
 * chosen product as an extra.
 */
package com.ixnelin.muse.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.ProductDetailsActivity;
import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.events.HomeActivityUpdateToolbarTitleEvent;
import com.ixnelin.muse.listeners.ProductSelectionListener;
import com.ixnelin.muse.models.Product;

/**
 * A simple {@link Fragment} subclass showing the shop categories in tabs.
 * Use the {@link ShopHomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ShopHomeFragment extends Fragment implements ProductSelectionListener {

    private static String LOG_TAG = "ShopHomeFragment";
    private OnFragmentInteractionListener mListener;
    private ViewPager viewPager;

    /**
     * The inner pager adapter uses this to hand the outer fragment to each page as its listener,
     * since this inside the adapter means the adapter.
     */
    private ShopHomeFragment self = this;

    private View rootView;
    /**
     * Parallel to categoryNames: the category at index i is shown at pager position i + 1, and the
     * page count comes from this array's length.
     */
    private int[] categoryIds;
    /**
     * Must hold at least as many entries as categoryIds, because getPageTitle indexes it with
     * every position above zero.
     */
    private String[] categoryNames;
    private WebView webview;
    private ViewGroup webviewContainer;

    public ShopHomeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment. The category id is not used.
     *
     * @return A new instance of fragment ShopHomeFragment.
     */
    public static ShopHomeFragment newInstance(String categoryId) {
        ShopHomeFragment fragment = new ShopHomeFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onStart() {
        super.onStart();
        trackScreen();
    }


    private void trackScreen() {

        if (viewPager != null) {
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void loadCategories() {
        // Reads both arrays through getResources, so this is only called while the fragment is
        // attached.
        categoryNames = getResources().getStringArray(R.array.shop_category_names);
        categoryIds = getResources().getIntArray(R.array.shop_category_ids);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Posted on the app-wide bus each time the view is created, so a subscriber can set the
        // toolbar title to "Shop".
        HomeActivityUpdateToolbarTitleEvent event = new HomeActivityUpdateToolbarTitleEvent("Shop");
        MuseApplication.globalEventBus().post(event);

        // Must run before the pager adapter is built, as its constructor takes categoryIds.length.
        loadCategories();
        // The child fragment manager makes the page fragments nested inside this fragment rather
        // than in the activity.
        ShopHomeFragmentPagerAdapter fragmentPagerAdapter = new ShopHomeFragmentPagerAdapter(getChildFragmentManager(), getActivity());

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_shop_home, container, false);

        // Give the TabLayout the ViewPager
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        viewPager.setAdapter(fragmentPagerAdapter);

        // The tabs take their labels from the adapter's getPageTitle and follow the pager's
        // selected page.
        tabLayout.setupWithViewPager(viewPager);

        webview = (WebView) rootView.findViewById(R.id.package_webview);
        webviewContainer = (ViewGroup) rootView.findViewById(R.id.package_webview_layout);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                trackScreen();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return rootView;
    }

    public void onButtonPressed(Uri uri) {
        // Forwards the URI only when a listener has been set; onDetach clears it.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener keeps the fragment from holding on to it after detaching.
        mListener = null;
    }

    @Override
    public void selectedProduct(Product product) {

        Log.d(LOG_TAG, "selected product, launching acitivty");

        // The product is passed under the key "museProduct"; that putExtra overload needs Product
        // to be Parcelable or Serializable.
        Intent intent = new Intent(getActivity(), ProductDetailsActivity.class);
        intent.putExtra("museProduct", product);
        // getActivity is used without a null check, so a selection must arrive while the fragment
        // is attached.
        getActivity().startActivity(intent);
    }

    /**
     * Listener for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public class ShopHomeFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * The starting value is overwritten in the constructor; with five category ids the pager
         * shows six pages.
         */
        int pageCount = 1;
        public Context context;

        public ShopHomeFragmentPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
            // One page per category plus the leading "latest" page
            pageCount = categoryIds.length + 1;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {

            ProductListFragment productListFragment;

            // Position 0 is the latest list across all categories; other positions are shifted by
            // one, so position 3 loads categoryIds[2].
            if (position == 0) {
                productListFragment = ProductListFragment.newInstance("date");
                productListFragment.setListener(self);
            } else {
                productListFragment = ProductListFragment.newInstance("date", categoryIds[position - 1]);
                productListFragment.setListener(self);
            }

            return productListFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Position 0 keeps "LATEST"; other positions shift by one, so position 1 takes
            // categoryNames[0], matching the page built for categoryIds[0].
            String pageTitle = "LATEST";

            if (position == 0) {
                pageTitle = "LATEST";
            } else {
                pageTitle = categoryNames[position - 1];
            }
            return pageTitle;
        }

        public void reloadFragmentData() {
        }
    }
}
