/*
 * Shows one source's details (name, avatar, HTML description, website, view/follower/package
 * counts) with a follow toggle above a three-column grid of its packages that loads more pages on
 * scroll. onCreate reads the source (or, failing that, a source id) from the arguments.
 * onCreateView then binds the views in initUI, fills the text and requests the counts in
 * loadSourceData, and requests the first package page. Network callbacks post their view updates
 * to the main looper. The init and loading flags gate paging, and the event-bus subscription keeps
 * the follow label in step with the logged-in user's followed sources.
 */
package com.ixnelin.muse.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.FeedActivity;
import com.ixnelin.muse.adapters.PackagesListAdapter;
import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.decorations.GridSpacingItemDecoration;
import com.ixnelin.muse.events.SourcesFollowedUpdateEvent;
import com.ixnelin.muse.managers.BaseManager;
import com.ixnelin.muse.managers.PackageManager;
import com.ixnelin.muse.managers.SourceManager;
import com.ixnelin.muse.managers.UserManager;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.models.Source;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.transformations.CircularImageTransformation;
import com.ixnelin.muse.util.EndlessRecyclerOnScrollListener;
import com.ixnelin.muse.util.MuseNetworkCode;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SourceDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SourceDetailsFragment extends Fragment {

    public static final String LOG_TAG = "SourceDetailsFragment";
    /**
     * Argument keys; the source id key is read only when no source object was supplied, and
     * neither newInstance overload writes it.
     */
    public static final String ARG_PARAM_SOURCE_ID = "sourceId";
    public static final String ARG_PARAM_TITLE = "title";
    public static final String ARG_PARAM_SOURCE_OBJECT = "sourceObject";


    /**
     * Accumulates every page fetched so far; its item count is the offset sent with the next
     * package request.
     */
    private PackagesListAdapter packagesListAdapter;

    private RecyclerView.LayoutManager recyclerLayoutManager;
    private RecyclerView recyclerView;
    private TextView descriptionText;
    private TextView webSiteLink;
    private TextView followButtonText;
    private TextView viewsCountText;
    private TextView followerCountText;
    private TextView packagesCountText;
    private ProgressBar progressBar;

    // meta elements
    private TextView sourceNameText;
    private ImageView avatarImage;


    /**
     * Taken from the arguments or setTitle, but initUI only logs it.
     */
    private String title = null;
    public void setTitle(String title){
        this.title = title;
    }

    private String description = "";
    private int followersCount = 0;
    private int viewsCount = 0;
    private int packagesCount = 0;
    private String website = "";
    /**
     * Set from the arguments; syncUI, the follow click handler and initUI read its fields
     * directly.
     */
    private Source source = null;

    /**
     * String form of the source id used for network requests; loadSourceData overwrites it from
     * source.id when a source object is present.
     */
    private String sourceId;

    // state
    private boolean init = false;
    /**
     * init turns true once the first page is requested, and loading stays true while a page
     * request is in flight; the scroll listener fetches more only when init is true and loading is
     * false.
     */
    private boolean loading = true;

    public SourceDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param source Object that holds details of a source.
     * @return A new instance of fragment SourceDetailsFragment.
     */
    public static SourceDetailsFragment newInstance(Source source, String title) {
        // Stores the source and a title; the source must be Serializable for putSerializable.
        SourceDetailsFragment fragment = new SourceDetailsFragment();
        Bundle args = new Bundle();

        args.putSerializable(ARG_PARAM_SOURCE_OBJECT, source);
        args.putString(ARG_PARAM_TITLE, title);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the two-argument factory, but the title stays null.
     */
    public static SourceDetailsFragment newInstance(Source source) {
        SourceDetailsFragment fragment = new SourceDetailsFragment();
        Bundle args = new Bundle();

        args.putSerializable(ARG_PARAM_SOURCE_OBJECT, source);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            title = getArguments().getString(ARG_PARAM_TITLE);

            // A passed source object takes priority; the bare id argument is consulted only when
            // this leaves source null.
            if (getArguments().getSerializable(ARG_PARAM_SOURCE_OBJECT) != null) {
                source = (Source) getArguments().getSerializable(ARG_PARAM_SOURCE_OBJECT);
            }

            if (source == null) {
                sourceId = getArguments().getString(ARG_PARAM_SOURCE_ID);
            }

        }
    }

    @Override
    public void onStart() {
        // Registers before syncUI so a follow-state event arriving after the sync is still
        // delivered; onStop unregisters so no events reach the fragment while it is stopped.
        MuseApplication.globalEventBus().register(this);
        syncUI();
        super.onStart();
    }

    @Override
    public void onStop() {
        MuseApplication.globalEventBus().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onEvent(SourcesFollowedUpdateEvent event) {
        // Runs on each SourcesFollowedUpdateEvent to refresh the follow label.
        syncUI();
    }

    private void syncUI() {
        // Shows "Following" in grey when the logged-in user's followed list contains this source's
        // id, otherwise "Follow" in off-white; does nothing to the label before initUI has bound
        // it.
        if (UserManager.instance().loggedInUser().sourcesFollowed.contains(source.id)) {
            if (followButtonText != null) {
                followButtonText.setText("Following");
                followButtonText.setTextColor(getActivity().getResources().getColor(R.color.muse_grey));
            }
        } else {
            if (followButtonText != null) {
                followButtonText.setText("Follow");
                followButtonText.setTextColor(MuseApplication.globalAppContext().getResources().getColor(R.color.muse_off_white));
            }
        }
    }

    private void initUI(View rootView) {
        // Clears both paging flags so the first loadPackages call is treated as the initial page.
        init = false;
        loading = false;

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((FeedActivity) getActivity()).setSupportActionBar(toolbar);
        ((FeedActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CollapsingToolbarLayout layout = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar);

        if(title != null){
            Log.d(LOG_TAG, "set collapsing toolbar title: "+title);
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // Three columns; the same count is passed to the spacing decoration so its per-column math
        // matches the layout.
        RecyclerView.LayoutManager recyclerLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setHasFixedSize(true);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(recyclerLayoutManager);

        // Uses the same grid spacing dimension on all four sides, truncated to whole pixels.
        Rect itemSpacing = new Rect((int)getResources().getDimension(R.dimen.package_grid_spacing),
                (int)getResources().getDimension(R.dimen.package_grid_spacing),
                (int)getResources().getDimension(R.dimen.package_grid_spacing),
                (int)getResources().getDimension(R.dimen.package_grid_spacing));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, itemSpacing));

        packagesListAdapter = new PackagesListAdapter(new ArrayList<MusePackage>());
        recyclerView.setAdapter(packagesListAdapter);

        descriptionText = (TextView) rootView.findViewById(R.id.description_text);
        webSiteLink = (TextView) rootView.findViewById(R.id.website_text);
        webSiteLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the website in whatever app handles ACTION_VIEW, and only when both the
                // source and its URL are non-null.
                if (source != null) {
                    if (source.websiteUrl != null) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(source.websiteUrl));
                        startActivity(i);
                    }
                }
            }
        });

        followButtonText = (TextView) rootView.findViewById(R.id.follow_text);
        followButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles according to the current followed list and passes no callback; the label
                // changes only through syncUI, for example when a SourcesFollowedUpdateEvent
                // arrives.
                if (UserManager.instance().loggedInUser().sourcesFollowed.contains(source.id)) {
                    UserManager.instance().unfollowSource(source.id, source.name, null);
                } else {
                    UserManager.instance().followSource(source.id, source.name, null);
                }
            }
        });

        viewsCountText = (TextView) rootView.findViewById(R.id.views_value_text);
        followerCountText = (TextView) rootView.findViewById(R.id.followers_value_text);
        packagesCountText = (TextView) rootView.findViewById(R.id.packages_value_text);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        // Tints the spinner red; SRC_ATOP keeps the drawable's alpha shape.
        progressBar.getIndeterminateDrawable().setColorFilter
                (getResources().getColor(R.color.muse_red),  android.graphics.PorterDuff.Mode.SRC_ATOP);

        // Constructed with 12, the later page size used in loadPackages.
        recyclerView.setOnScrollListener(new EndlessRecyclerOnScrollListener(12) {
            @Override
            public void onLoadMore(int currentPage) {

                if (init && !loading) {

                    Log.d(LOG_TAG, "ok to load more. loading more");

                    // Uses the sourceId field, which loadSourceData has filled in by the time
                    // scrolling can happen.
                    loadPackages(sourceId);


                }


            }
        });

        sourceNameText = (TextView) rootView.findViewById(R.id.source_name_text);
        avatarImage = (ImageView) rootView.findViewById(R.id.source_image);

        // Without a thumbnail the avatar keeps its layout image; with one, Picasso shows the
        // placeholder while loading, crops the image to a circle and falls back to the error
        // drawable on failure.
        if (source.hasThumbnail()) {
            Picasso.with(getActivity())
                    .load(source.getThumbnailUrl())
                    .transform(new CircularImageTransformation())
                    .placeholder(R.drawable.avatar_placeholder)
                    .error(R.drawable.ic_account_circle_black_large)
                    .into(avatarImage);
        }

        // Sets the follow label as soon as the button exists instead of waiting for onStart or an
        // event.
        syncUI();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_source_details, container, false);


        // Views must be bound first, because loadSourceData and the package callbacks write into
        // them.
        initUI(rootView);

        loadSourceData();

        // Prefers the id from the source object; otherwise uses the id taken from the arguments.
        if (source != null) {
            loadPackages(Integer.toString(source.id));
        } else {
            loadPackages(sourceId);
        }

        return rootView;
    }

    private void loadSourceData() {
        SourceManager manager = SourceManager.instance();

        if (source != null) {
            if (source.aboutMe != null) {
                // aboutMe is rendered as HTML; a null value shows empty text.
                descriptionText.setText(Html.fromHtml(source.aboutMe));
            } else {
                descriptionText.setText("");
            }
            webSiteLink.setText(source.websiteUrl);
            // Stored so the fetch below and later scroll loads use the same id.
            sourceId = Integer.toString(source.id);
            sourceNameText.setText(source.name);
        }


        Log.d(LOG_TAG, "fetching from the server");

        // Fetched even when a source object exists, because only the server response supplies the
        // three counts.
        manager.fetchSource(sourceId, new BaseManager.MuseManagerObjectCallback<Source>() {
            @Override
            public void onSuccess(final Source object) {

                // The callback thread is not guaranteed to be the UI thread, and views may only be
                // changed on the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        viewsCountText.setText(Integer.toString(object.views_count));
                        followerCountText.setText(Integer.toString(object.followers_count));
                        packagesCountText.setText(Integer.toString(object.packages_count));
                    }
                });

            }

            @Override
            public void onFailure(MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception exception) {
                // On failure only a log line is written, so the counts keep whatever the layout
                // shows.
                Log.d(LOG_TAG, "failed to the source data");
            }
        });
    }

    private void loadPackages(String sourceId) {

        // Set before the request so scroll events during the fetch cannot start a duplicate page.
        loading = true;

        int max = 12;

        // The first call asks for 18 items and later calls ask for 12. For example, the first
        // request uses offset 0 and max 18; after 18 results the next uses offset 18 and max 12,
        // and then offset 30.
        if (init == false) {
            init = true;
            max = 18;
        }

        Log.d(LOG_TAG, "trying to load packages");

        PackageManager manager = PackageManager.instance();

        // The offset is the adapter's current item count, so each page continues after the items
        // already shown.
        manager.fetchSourcePackages(sourceId, new BaseManager.MuseManagerCallback<MusePackage>() {
            @Override
            public void onSuccess(final List<MusePackage> results) {

                Log.d(LOG_TAG, "got resuls from loading packages" + results.size());

                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Appends instead of replacing, then reveals the grid, hides the spinner
                        // and clears loading so the next scroll can page.
                        packagesListAdapter.getPackagesList().addAll(results);
                        packagesListAdapter.notifyDataSetChanged();
                        recyclerView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);

                        loading = false;
                    }
                });

            }

            @Override
            public void onFailure(MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception exception) {
                Log.d(LOG_TAG, "packages lookup failed. " + response);

                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        recyclerView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                });
                // Cleared on failure as well, so a later scroll can retry the same offset.
                loading = false;
            }
        }, packagesListAdapter.getItemCount(), max);


    }
}
