package com.ixnelin.muse.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixnelin.muse.R;

/**
 * One category's home: a "SOURCES" tab (SourceChooserFragment) and a "PACKAGES" tab
 * (CategoryPackagesChooserFragment). Both pages live in R.id.container; the tab shows one and
 * hides the other, so each keeps its list while the other is showing.
 */
public class CategoryHomeFragment extends Fragment {

    private static final String SOURCES_TAG = "category_sources";
    private static final String PACKAGES_TAG = "category_packages";

    /**
     * The order CategoryPackagesChooserFragment asks the server for; "date" as in the shop.
     */
    private static final String PACKAGES_ORDER = "date";

    /**
     * Stays -1 when the fragment has no arguments.
     */
    private int categoryId = -1;

    private Fragment sourcesFragment;
    private Fragment packagesFragment;

    public CategoryHomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // CategoryHomeActivity passes the id under SourceChooserFragment's key.
        if (getArguments() != null) {
            categoryId = getArguments().getInt(SourceChooserFragment.CATEGORY_ID_PARAM, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout rootView = new LinearLayout(getActivity());
        rootView.setOrientation(LinearLayout.VERTICAL);

        TabLayout tabLayout = new TabLayout(getActivity());
        tabLayout.addTab(tabLayout.newTab().setText("SOURCES"));
        tabLayout.addTab(tabLayout.newTab().setText("PACKAGES"));
        rootView.addView(tabLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The layout holds R.id.container, where the two pages go.
        View pagesView = inflater.inflate(R.layout.fragment_category_home, rootView, false);
        rootView.addView(pagesView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // The child fragment manager keeps the pages when the view is made again, so they are
        // created only once.
        FragmentManager fragmentManager = getChildFragmentManager();
        sourcesFragment = fragmentManager.findFragmentByTag(SOURCES_TAG);
        packagesFragment = fragmentManager.findFragmentByTag(PACKAGES_TAG);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (sourcesFragment == null || packagesFragment == null) {
            sourcesFragment = SourceChooserFragment.newInstance(categoryId);
            packagesFragment = CategoryPackagesChooserFragment.newInstance(categoryId, PACKAGES_ORDER);
            transaction.add(R.id.container, sourcesFragment, SOURCES_TAG);
            transaction.add(R.id.container, packagesFragment, PACKAGES_TAG);
        }
        // The new tab bar starts on its first tab, the sources.
        transaction.show(sourcesFragment).hide(packagesFragment).commit();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return rootView;
    }

    /**
     * Position 0 shows the sources, position 1 the packages.
     */
    private void showPage(int position) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (position == 0) {
            transaction.show(sourcesFragment).hide(packagesFragment);
        } else {
            transaction.show(packagesFragment).hide(sourcesFragment);
        }

        transaction.commit();
    }
}
