/*
 * Shows one Source in a popup: a header with avatar, name, HTML description, website link, view,
 * follower and package counts and a follow button, above a grid of that source's packages that
 * loads page by page as the user scrolls. Each constructor stores the source, then init() inflates
 * the layout, wires the listeners and starts the first package request, and loadSourceData() fills
 * the text fields and fetches fresh counts from the server. Network callbacks post their view
 * changes to the main looper. A tapped package is either handed to a ShowPackageListener or shown
 * in an embedded PackageView overlay, and this view is that overlay's expand/collapse listener.
 * While attached to a window, the view listens on the global event bus for follow changes and
 * relabels the follow button.
 */
package com.ixnelin.muse.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.adapters.PackagesGridAdapter;
import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.events.SourcesFollowedUpdateEvent;
import com.ixnelin.muse.listeners.ExpandCollapseListener;
import com.ixnelin.muse.listeners.ViewClosedListener;
import com.ixnelin.muse.managers.BaseManager;
import com.ixnelin.muse.managers.PackageManager;
import com.ixnelin.muse.managers.SourceManager;
import com.ixnelin.muse.managers.UserManager;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.models.Source;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.transformations.CircularImageTransformation;
import com.ixnelin.muse.util.EndlessScrollListener;
import com.ixnelin.muse.util.MuseNetworkCode;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the grid adapter's selection callback so package taps arrive in selectedPackage(),
 * and the expand/collapse callbacks so an embedded PackageView can hide and show the overlay's
 * close button.
 */
public class PopupSourceDetailsView extends RelativeLayout implements PackagesGridAdapter.PackageSelectionListener, ExpandCollapseListener {

    public static final String LOG_TAG = "PopupSourceDetailsView";

    private PackageView currentPackageView;
    private ViewGroup fakeToolbar;
    private ImageButton backButton;
    private ImageView avatarImage;
    private TextView sourceNameText;
    private TextView viewsCountText;
    private TextView followerCountText;
    private TextView packagesCountText;
    private TextView descriptionText;
    private Button followButton;

    private TextView webSiteLink;
    private String title = null;
    private String description = "";
    private int followersCount = 0;
    private int viewsCount = 0;
    private int packagesCount = 0;
    private String website= "";
    /**
     * Becomes true when the first page request starts. Until then the endless-scroll callback does
     * nothing, and loadPackages() uses it to pick the larger first page size.
     */
    private boolean init = false;
    /**
     * True while a package request is in flight, so scroll events during a fetch do not start a
     * second, overlapping request.
     */
    private boolean loading = false;

    private GridView pkgGridView = null;
    private PackagesGridAdapter adapter = null;
    /**
     * Set from source.id in loadSourceData() and passed to fetchSource(). It stays null when
     * source is null.
     */
    private String sourceId = null;
    private ViewGroup packageViewContainer;
    private ImageView packageViewCloseButton;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;

    /**
     * When null, a tapped package opens in the embedded PackageView instead of being forwarded.
     * Both close handlers clear it.
     */
    private ShowPackageListener packageListener = null;
    private ViewClosedListener viewClosedListener = null;
    private Source source;

    /**
     * Receives a package chosen in the grid. Setting one replaces the default embedded
     * PackageView.
     */
    public interface ShowPackageListener {
        void showPackage(MusePackage pkg);
    }

    public void setShowPackageListener(ShowPackageListener listener) {
        packageListener = listener;
    }

    public void setViewClosedListener(ViewClosedListener listener) {
        viewClosedListener = listener;
    }

    /**
     * All three constructors call init() before loadSourceData(), because loadSourceData() writes
     * into views that init() looks up.
     */
    public PopupSourceDetailsView(Context context, AttributeSet attrs, int defStyleAttr, Source source) {
        super(context, attrs, defStyleAttr);
        this.source = source;
        init();
        loadSourceData();
    }

    public PopupSourceDetailsView(Context context, AttributeSet attrs, Source source) {
        super(context, attrs);
        this.source = source;
        init();
        loadSourceData();
    }

    public PopupSourceDetailsView(Context context, Source source) {
        super(context);
        this.source = source;
        init();
        loadSourceData();
    }

    private void init() {
        // Both flags are reset before any request starts, so the first loadPackages() call below
        // takes the first-page branch.
        init = false;
        loading = false;
        inflate(getContext(), R.layout.source_details_view, this);
        pkgGridView = (GridView) findViewById(R.id.pkg_grid_view);
        adapter = new PackagesGridAdapter(getContext(), new ArrayList<MusePackage>());
        pkgGridView.setAdapter(adapter);
        adapter.setListener(this);

        descriptionText = (TextView) findViewById(R.id.description_text);

        webSiteLink = (TextView) findViewById(R.id.website_text);
        // Opens the source's website with an ACTION_VIEW intent. FLAG_ACTIVITY_NEW_TASK lets
        // startActivity work even when this view's context is not an Activity.
        webSiteLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (source != null && source.websiteUrl != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(source.websiteUrl));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(i);
                }
            }
        });

        viewsCountText = (TextView) findViewById(R.id.views_value_text);

        followerCountText = (TextView) findViewById(R.id.followers_value_text);

        packagesCountText = (TextView) findViewById(R.id.packages_value_text);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.muse_red), PorterDuff.Mode.SRC_ATOP);

        // GRID VIEW and top section
        pkgGridView.setOnScrollListener(new EndlessScrollListener(12) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Fetches another page only after the first page has been requested and no request
                // is running. Each page is appended at the adapter's current count.
                if (init && !loading) {
                    Log.d(LOG_TAG, "ok to load more. loading more");
                    loadPackages(Integer.toString(source.id));
                }
            }
        });

        sourceNameText = (TextView) findViewById(R.id.source_name_text_popup);
        sourceNameText.setVisibility(View.VISIBLE);
        sourceNameText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both close controls drop the package listener. An owner's ViewClosedListener
                // then decides how to close; without one, the popup simply hides itself.
                packageListener = null;
                if (viewClosedListener != null) {
                    viewClosedListener.viewClosed();
                } else {
                    PopupSourceDetailsView.this.setVisibility(GONE);
                }
            }
        });

        backButton = (ImageButton) findViewById(R.id.back_arrow);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                packageListener = null;
                if (viewClosedListener != null) {
                    viewClosedListener.viewClosed();
                } else {
                    PopupSourceDetailsView.this.setVisibility(GONE);
                }
            }
        });

        avatarImage = (ImageView) findViewById(R.id.source_image);

        // Picasso shows the placeholder while loading and the error drawable on failure, and crops
        // the image to a circle. Without a thumbnail, the image view keeps whatever the layout
        // gives it.
        if (source.hasThumbnail()) {
            Picasso.with(getContext())
                    .load(source.getThumbnailUrl())
                    .transform(new CircularImageTransformation())
                    .placeholder(R.drawable.avatar_placeholder)
                    .error(R.drawable.ic_account_circle_black_large)
                    .into(avatarImage);
        }

        // setup the fake toolbar
        fakeToolbar = (ViewGroup) findViewById(R.id.fake_toolbar);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(fakeToolbar.getLayoutParams());
        // The top margin equals the status bar height, so the fake toolbar sits below the system
        // status bar instead of under it.
        lp.setMargins(0, getStatusBarHeight(), 0, 0);
        fakeToolbar.setLayoutParams(lp);

        // setup the backdrop
        ImageView backdrop = (ImageView) findViewById(R.id.backdrop);
        // When the context is not an Activity, the backdrop is made taller by the status bar
        // height. For example, a 200 px backdrop with a 24 px status bar becomes 224 px.
        if (!(this.getContext() instanceof Activity)) {
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(backdrop.getLayoutParams());
            int newHeight = lp2.height + getStatusBarHeight();
            lp2.height = newHeight;
            backdrop.setLayoutParams(lp2);
        }

        packageViewContainer = (ViewGroup) findViewById(R.id.packageViewContainer);

        packageViewCloseButton = (ImageView) packageViewContainer.findViewById(R.id.pkg_view_close_button);
        // Tears down the embedded package overlay: removes the PackageView, hides the button and
        // container, and detaches this view as its expand/collapse listener. Nothing happens when
        // no package is showing.
        packageViewCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(LOG_TAG, "clicked on the close button");
                if (currentPackageView != null) {
                    packageViewContainer.removeView(currentPackageView);
                    packageViewCloseButton.setVisibility(GONE);
                    packageViewContainer.setVisibility(GONE);
                    currentPackageView.setExpandCollapseListener(null); // release the object so GC can do its thing
                    currentPackageView = null; // de-reference so GC can release reference
                }
            }
        });

        followButton = (Button) findViewById(R.id.follow_text);
        followButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles following based on whether the logged-in user's sourcesFollowed contains
                // this source's id. The button label is not changed here; it changes when syncUI()
                // runs on a SourcesFollowedUpdateEvent.
                if (UserManager.instance().loggedInUser().sourcesFollowed.contains(source.id)){
                    UserManager.instance().unfollowSource(source.id, source.name, null);
                } else {
                    UserManager.instance().followSource(source.id, source.name, null);
                }
            }
        });

        // syncUI() runs after followButton is assigned, so the initial label reflects the
        // current follow state.
        syncUI();

        // Starts the first package page, with offset 0 and limit 18.
        if (source != null) {
            loadPackages(Integer.toString(source.id));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        Log.d(LOG_TAG, "attacking listener");
        super.onAttachedToWindow();
        // Registration is paired with the unregister in onDetachedFromWindow(), so follow events
        // reach the view only while it is in a window.
        MuseApplication.globalEventBus().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(LOG_TAG, "unregistering listener");
        MuseApplication.globalEventBus().unregister(this);
    }

    // the first load fetches a larger page than the following ones
    private void loadPackages(final String sourceId) {
        loading = true;
        int limit = 12;
        // Worked sequence: the first call asks for 18 packages at offset 0. After 18 arrive, the
        // next asks for 12 at offset 18, then for 12 at offset 30, because the offset passed below
        // is adapter.getCount().
        if (!init) {
            limit = 18;
            init = true;
        }

        Log.d(LOG_TAG, "trying to load packages");
        PackageManager manager = PackageManager.instance();
        manager.fetchSourcePackages(sourceId, new BaseManager.MuseManagerCallback<MusePackage>() {
            @Override
            public void onSuccess(final List<MusePackage> results) {
                Log.d(LOG_TAG, "got resuls from loading packages"+results.size());
                // Results are appended on the main thread. loading is cleared only after the
                // append, so the next scroll-triggered request uses the updated count as its
                // offset.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(LOG_TAG, "settings result on the UI thread");
                        adapter.getPackages().addAll(results);
                        adapter.notifyDataSetChanged();

                        pkgGridView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                });

            }

            @Override
            public void onFailure(MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception e) {
                Log.d(LOG_TAG, "packages lookup failed. " + response);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure, the spinner is still replaced by the grid, so the user sees
                        // whatever packages are already loaded.
                        pkgGridView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                });
                // Clearing loading lets a later scroll retry the same page, since the adapter
                // count did not change.
                loading = false;
            }
        }, adapter.getCount(), limit);
    }

    /**
     * Fills the description, website and name right away from the Source already held, then asks
     * the server for the same source only to read its counters.
     */
    private void loadSourceData() {
        SourceManager manager = SourceManager.instance();

        if (source != null) {
            if (source.aboutMe != null) {
                // aboutMe is rendered as HTML. A null value clears the field instead of leaving
                // layout text.
                descriptionText.setText(Html.fromHtml(source.aboutMe));
            } else {
                descriptionText.setText("");
            }

            webSiteLink.setText(source.websiteUrl);

            sourceId = Integer.toString(source.id);
            sourceNameText.setText(source.name);

        }

        Log.d(LOG_TAG, "fetching from the server");
        // On success, the three counters are written on the main thread. On failure, they keep
        // whatever the inflated layout shows.
        manager.fetchSource(sourceId, new BaseManager.MuseManagerObjectCallback<Source>() {
            @Override
            public void onSuccess(final Source object) {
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
            public void onFailure(MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception e) {
                Log.d(LOG_TAG, "failed to the source data");
            }
        });
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns its pixel size, or 0
     * when the resource id is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void selectedPackage(MusePackage pkg) {
        // delegate to the listener if not null
        if (packageListener != null) {
            Log.d(LOG_TAG, "delegating to the package listener");
            packageListener.showPackage(pkg);
        } else {
            Log.d(LOG_TAG, "use default embedded view");
            ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            currentPackageView = new PackageView(getContext(), null, 400f, pkg);
            // the embedded package view doesn't link back to its source
            currentPackageView.setAllowSourceLinking(false);

            packageViewContainer.addView(currentPackageView, 0, params);
            packageViewCloseButton.bringToFront();
            packageViewCloseButton.setVisibility(VISIBLE);
            packageViewContainer.setVisibility(VISIBLE);
            currentPackageView.setExpandCollapseListener(this);
            invalidate();
        }
    }

    @Override
    public void expandDetails() {
        packageViewCloseButton.setVisibility(GONE);
    }

    @Override
    public void expandDetailsFinished() {
        // do nothing
    }

    @Override
    public void collapseDetails() {
        // display the close button after the animation is finished
    }

    @Override
    public void collapseDetailsFinished() {
        packageViewCloseButton.setVisibility(VISIBLE);
    }

    /**
     * Passes the layout sync on to the embedded PackageView. It does nothing when no package is
     * showing.
     */
    public void syncLayout() {
        if (isShowingPackageView()) {
            currentPackageView.syncLayout();
        }
    }

    public boolean isShowingPackageView() {
        return currentPackageView != null;
    }

    @Subscribe
    public void onEvent(SourcesFollowedUpdateEvent event) {
        syncUI();
    }

    private void syncUI() {
        // Chooses the label and colour by whether the logged-in user's sourcesFollowed contains
        // this source's id. The null check allows calls before followButton is assigned.
        if (UserManager.instance().loggedInUser().sourcesFollowed.contains(source.id)){
            if (followButton != null) {
                followButton.setText("Following");
                followButton.setTextColor(MuseApplication.globalAppContext()
                        .getResources().getColor(R.color.muse_grey));
            }
        } else {
            if (followButton != null) {
                followButton.setText("Follow");
                followButton.setTextColor(MuseApplication.globalAppContext()
                        .getResources().getColor(R.color.muse_off_white));
            }
        }
    }

    /**
     * Always reports the touch as consumed.
     */
    public boolean onTouch (View view, MotionEvent motionEvent) {
        return true;
    }

}
