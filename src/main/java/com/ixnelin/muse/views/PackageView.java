/*
 * Shows one content package as a full-screen background photo with an info panel that moves
 * between a collapsed strip near the bottom, an expanded text view and a zoomable full-photo view,
 * with the current state kept in the shared mode field. initPackage fills the panel from a
 * MusePackage, and expandDetails, collapseDetails and their no-animation variants move the panel
 * by changing its top margin between 0 and topMargin, which a one-time layout listener works out
 * from measured heights. Product, shopping cart and web page screens are added on top of
 * main_container on demand, and viewClosed removes them newest first. Share intents, the share
 * view and the web view are built lazily, and progress of each expand and collapse is reported to
 * an optional ExpandCollapseListener.
 */
package com.ixnelin.muse.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.SourceDetailsActivity;
import com.ixnelin.muse.adapters.ProductListAdapter;
import com.ixnelin.muse.listeners.ExpandCollapseListener;
import com.ixnelin.muse.listeners.LockUnlockListener;
import com.ixnelin.muse.listeners.ProductSelectionListener;
import com.ixnelin.muse.listeners.ShoppingCartLaunchListener;
import com.ixnelin.muse.listeners.ShowUrlListener;
import com.ixnelin.muse.listeners.ViewClosedListener;
import com.ixnelin.muse.managers.BaseManager;
import com.ixnelin.muse.managers.SourceManager;
import com.ixnelin.muse.managers.UserManager;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.models.Product;
import com.ixnelin.muse.models.Source;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.transformations.CircularImageTransformation;
import com.ixnelin.muse.util.LockscreenUtil;
import com.ixnelin.muse.util.MuseNetworkCode;
import com.ixnelin.muse.util.TwoTapUtil;
import com.gartebex.shareeverywhere.ShareView;
import com.ortiz.touch.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the listener interfaces itself and passes this to the adapter, the scroll view and
 * every product and cart screen it creates, so all of their callbacks come back to this view.
 */
public class PackageView extends RelativeLayout implements ExpandCollapseListener, ShowUrlListener, ProductSelectionListener, ViewClosedListener, ShoppingCartLaunchListener {

    private static String LOG_TAG = "PackageView";

    private ViewGroup rootView;
    private ViewGroup packageInfoBackgroundContainer;
    private ViewGroup packageInfoContainer;
    private ViewGroup packageInfoButtonContainer;
    private ExpandableHeightGridView gridView;
    private ProductListAdapter adapter;
    private OverscrollDetectScrollView textScrollview;
    private TextView packageText;
    private TextView packageLink;
    private TextView packageTitleText;
    private ViewGroup mainContainer;

    private ViewGroup packageTitleTextContainer;
    private ImageView downArrowImageIcon;
    private ImageButton closeIconImage;
    private ImageView textIconImage;
    private ImageView likeIconImage;
    private ImageView shareIconImage;
    private TextView avatarNameText;
    private ImageView avatarImage;

    private ViewGroup sourceView;
    private PopupSourceDetailsView popupSourceView;
    private ViewGroup arrowImageContainer;

    private LinearLayout packageUrlLayout;
    private WebView packageUrlWebview;
    private ImageButton packageUrlWebviewCloseButton;
    private ProgressBar packageUrlWebviewProgressBar;
    private ViewGroup packageUrlWebviewHeader;
    private ViewGroup packageUrlWebviewContainer;

    private ImageView backgroundImageView;
    private TouchImageView backgroundPhotoImageView;
    private ImageView shopImage;
    /**
     * Holds one of the five constants below; the animators set ANIMATING on every frame and
     * EXPANDED or COLLAPSED when they end, and the click handlers check it, so taps during an
     * animation are ignored.
     */
    private int mode = COLLAPSED;
    /**
     * Only written, reset to COLLAPSED when a new package is loaded.
     */
    private int lastMode = COLLAPSED;

    /**
     * Duration in milliseconds shared by the expand and collapse animators, the overlay fade and
     * makeAnimation.
     */
    private int OPEN_DETAILS_ANIM_DURATION = 200;

    private MusePackage musePackage;
    private Product product;

    /**
     * Copied from topMargin in init while that field still holds its initial 0, so the panel
     * starts with no top margin until the layout listener sets the measured one.
     */
    private int marginTopPixels = 0;
    /**
     * Status bar height added to the expanded panel's top padding and to the web page's top
     * padding; it is measured only in init, and only when addStatusBarPadding is already true
     * there.
     */
    private int statusBarHeightPixels = 0;
    /**
     * package_info_container_padding in pixels; the expanded panel uses it as bottom padding and,
     * plus the status bar height, as top padding.
     */
    private int packageInfoContainerPadding = 0;

    private boolean didInit = false;

    /**
     * Told whether the background photo loaded or failed; the avatar image does not report here.
     */
    private PackageImageLoadListener imageLoadListener = null;

    private ExpandCollapseListener listener = null;
    private LockUnlockListener lockUnlockListener = null;

    /**
     * Collapsed top margin of the info panel in pixels, set by the layout listener in init;
     * expanding animates the margin from here to 0 and collapsing animates it back.
     */
    private float topMargin = 0;

    /**
     * When false, tapping the source name in the expanded panel only logs and fetches nothing.
     */
    private boolean allowSourceLinking = true;

    private boolean addStatusBarPadding = false;

    /**
     * Top-level product screen; while it exists, a further selected product opens as nestedPdv
     * above it instead of replacing it.
     */
    private ProductDetailsView pdv;

    /**
     * Passed to each ProductDetailsView created afterwards; only the two-argument selectedProduct
     * changes it.
     */
    private boolean showShoppingCart = false;

    /**
     * Cart screen created by showShoppingCart; viewClosed removes it after any nested product
     * screen and before pdv.
     */
    ShoppingCartView shoppingCartView = null;

    /**
     * Guards initializePackageUrlWebview so the web layout is inflated and added to main_container
     * only once.
     */
    private boolean didInitWebview = false;

    /**
     * Values for mode; PHOTODETAIL is the full-screen zoomable photo and PINENTRY is set from
     * outside through setMode.
     */
    public final static int EXPANDED = 0;
    public final static int ANIMATING = 1;
    public final static int COLLAPSED = 2;
    public final static int PHOTODETAIL = 3;
    public final static int PINENTRY = 4;

    //polls the webview interface periodically
    private Timer timer = null;

    /**
     * Product screen opened from inside pdv; viewClosed removes it first and then asks the cart to
     * reload its list.
     */
    private ProductDetailsView nestedPdv;

    /**
     * When set, it handles a tapped source instead of the activity or inline popup fallbacks in
     * initPackage.
     */
    private ShowSourceListener showSourceListener;

    public interface ShowSourceListener {
        public void openSource(Source src);
    }

    public void setMode(int mode) {
        this.mode = mode;
        // Entering PIN entry snaps the panel to collapsed without animation and removes every
        // stacked product and cart screen.
        if (mode == PINENTRY) {
            collapseDetails(false);
            viewClosedAll();
            // collapseDetails(false) leaves mode at COLLAPSED, so PINENTRY has to be stored again
            // after it.
            this.mode = mode;
        }
    }

    public PackageView(Context context) {
        super(context);

        this.init();
    }

    public PackageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.init();
    }

    /**
     * The padding flag and package are assigned before init because init reads both: the flag
     * decides whether the status bar is measured and the package decides whether share intents are
     * built.
     */
    public PackageView(Context context, AttributeSet attrs, float topMargin, MusePackage pack, boolean addStatusBarPadding) {
        super(context, attrs);

        this.addStatusBarPadding = addStatusBarPadding;
        this.musePackage = pack;

        this.init();
        this.initPackage(pack);
    }

    public PackageView(Context context, AttributeSet attrs, float topMargin, MusePackage pack) {
        this(context, attrs, topMargin, pack, false);
    }

    /**
     * statusBarHeightPixels is measured only in init, so calling this after construction does not
     * change that height; it only affects what initializePackageUrlWebview does later.
     */
    public void setAddStatusBarPadding(boolean addPadding) {
        this.addStatusBarPadding = addPadding;
    }

    public void setShowSourceListener(ShowSourceListener listener) {
        showSourceListener = listener;
    }

    public interface PackageImageLoadListener {
        public void imageLoaded();
        public void imageFailed();
    }

    public void setImageLoadingListener(PackageImageLoadListener listener) {
        this.imageLoadListener = listener;
    }

    public void setAllowSourceLinking(boolean allowSourceLinking) {
        this.allowSourceLinking = allowSourceLinking;
    }

    /**
     * Starts an animated collapse and refills the views immediately, so the new package's content
     * is already shown while the panel slides down.
     */
    public void loadNewPackage(MusePackage pack) {

        Log.d(LOG_TAG, "loading new package");

        this.musePackage = pack;

        collapseDetails();

        this.initPackage(pack);

        this.lastMode = COLLAPSED;
    }

    public MusePackage getMusePackage() {
        return this.musePackage;
    }
    /**
     * True only when the package and its product list exist and the list has at least one entry.
     */
    public boolean hasProducts() {
        return (this.musePackage != null && this.musePackage.products != null && this.musePackage.products.size() > 0);
    }

    /**
     * Inflates fragment_package into this view, looks up the children, wires the fixed buttons and
     * installs a one-time layout listener that computes topMargin; package-specific content is
     * left to initPackage.
     */
    private void init() {
        rootView = (ViewGroup) this.inflate(this.getContext(), R.layout.fragment_package, this);

        packageInfoBackgroundContainer = (ViewGroup) rootView.findViewById(R.id.package_info_background_container);
        packageInfoContainer = (ViewGroup) rootView.findViewById(R.id.package_info_container);
        packageInfoButtonContainer = (ViewGroup) rootView.findViewById(R.id.package_info_button_container);

        mainContainer = (ViewGroup) this.findViewById(R.id.main_container);

        dividerView = rootView.findViewById(R.id.divider);

        textScrollview = (OverscrollDetectScrollView)rootView.findViewById(R.id.package_text_scrollview);
        textScrollview.setExpandCollapseListener(this);
        // Below API 17 the text scroll view, which reports expand and collapse to this view, is
        // kept disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textScrollview.setEnabled(false);
        } else {
            textScrollview.setEnabled(true);
        }

        packageText = (TextView)rootView.findViewById(R.id.package_text);
        packageLink = (TextView)rootView.findViewById(R.id.package_link);

        marginTopPixels = (int)topMargin;

        // Builds fresh params from the panel's width and height and sets only the top margin; the
        // same pattern is repeated wherever the margin changes.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(packageInfoBackgroundContainer.getLayoutParams());
        params.setMargins(0, marginTopPixels, 0, 0);

        packageInfoBackgroundContainer.setLayoutParams(params);

        if (this.addStatusBarPadding) {
            this.statusBarHeightPixels = LockscreenUtil.getInstance(this.getContext()).getStatusBarHeight();
        }
        else {
            this.statusBarHeightPixels = 0;
        }

        packageInfoContainerPadding = (int)this.getResources().getDimension(R.dimen.package_info_container_padding);

        this.didInit = true;

        shopImage = (ImageView)rootView.findViewById(R.id.shop_image);
        // down arrow collapses the details
        downArrowImageIcon = (ImageView)rootView.findViewById(R.id.down_arrow_image);
        // The down arrow always starts an animated collapse, whatever the mode.
        downArrowImageIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                collapseDetails();
            }
        });

        // show text button
        textIconImage = (ImageView)rootView.findViewById(R.id.show_text_icon_image);
        // Leaves the full-photo view and brings the text panel back in expanded mode.
        textIconImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePhotoDetails();
            }
        });

        // like button
        likeIconImage = (ImageView)rootView.findViewById(R.id.like_icon_image);
        likeIconImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                likeButtonTapped();
            }
        });

        // X close button for photo (fullscreen) view
        closeIconImage = (ImageButton)rootView.findViewById(R.id.close_icon_image);
        // Leaves the full-photo view straight to the collapsed layout without animation.
        closeIconImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showCollapsedViewNoAnim();
            }

        });

        backgroundImageView = (ImageView)rootView.findViewById(R.id.background_image_view);
        backgroundPhotoImageView = (TouchImageView)rootView.findViewById(R.id.photo_details_image_view);


        packageTitleText = (TextView)rootView.findViewById(R.id.package_title_text);
        packageTitleTextContainer = (ViewGroup)rootView.findViewById(R.id.title_container);

        avatarNameText = (TextView)rootView.findViewById(R.id.source_avatar_name);
        avatarImage = (ImageView)this.findViewById(R.id.source_avatar_image);

        sourceView = (ViewGroup)this.findViewById(R.id.source_view);

        arrowImageContainer = (ViewGroup)this.findViewById(R.id.up_arrow_image_container);

        // The share links are built from musePackage as it is at this moment. initPackage
        // rebuilds them for each package.
        if (this.musePackage != null) {
            sharedIntents = new Intent[]{this.getEmailIntent(), this.getTxtIntent()};
        }

        gridView = (ExpandableHeightGridView)rootView.findViewById(R.id.product_gridview);
        // The adapter starts empty; expandDetails copies the package's products into it on each
        // expand, and taps on a product reach selectedProduct through setListener.
        adapter = new ProductListAdapter(this.getContext(), new ArrayList<Product>());
        adapter.setListener(this);
        gridView.setExpanded(true);
        gridView.setAdapter(adapter);

        // Height of the bottom action bar, subtracted when the collapsed margin is computed below.
        final float bottomBarHeight = this.getResources().getDimension(R.dimen.action_button_height);

        // this is where we fix the layout of the package info view after the layout is done
        ViewTreeObserver vto = packageInfoBackgroundContainer.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int pkgInfoHeight = packageInfoBackgroundContainer.getHeight();
                int screenheight = rootView.getHeight();
                // Example: a root height of 1920, a panel height of 400 and a bar height of 144
                // give a collapsed top margin of 1376, putting the panel's bottom edge right above
                // the bar.
                int tmpTopMargin = screenheight - pkgInfoHeight - ((int)bottomBarHeight );

                // A panel height of 0 means it has not been measured yet, so the old margin is
                // kept; while expanded or animating only the field changes, so the open panel is
                // not pushed down.
                if (pkgInfoHeight > 0 && tmpTopMargin != topMargin) {
                    topMargin = tmpTopMargin;

                    if (mode != EXPANDED && mode != ANIMATING) {
                        resetLayout();
                    }
                }

                // The listener removes itself on its first call, so topMargin comes from the first
                // layout pass only; the removal method has a different name before API 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    packageInfoBackgroundContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    packageInfoBackgroundContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

            }
        });


    }

    //only init the share view if we're ever going to use it.
    private boolean didInitShareView = false;
    private void initShareView() {

        // Looks up the share view once and gives it the current intents; after that, initPackage
        // pushes new intents to it. Picking a share target goes through unlockToSharePackage.
        if (!this.didInitShareView) {
            this.shareView = (ShareView)rootView.findViewById(R.id.share_view);
            this.shareView.setShareIntent(sharedIntents);
            this.shareView.setOnShareTargetSelectedListener(new ShareView.OnShareTargetSelectedListener() {
                @Override
                public void onShareTargetSelected(ShareView shareView, Intent intent) {
                    unlockToSharePackage();
                }
            });

            didInitShareView = true;
        }
    }

    public void initPackage(final MusePackage musePackage) {

        // A null package is logged and ignored, leaving the previous content and listeners in
        // place.
        if (musePackage == null) {
            Log.e(LOG_TAG, "Tried to load package but package is null");
            return;
        }

        this.musePackage = musePackage;

        // The intents embed the package id, so they are rebuilt for every package and pushed to
        // the share view if it already exists.
        sharedIntents = new Intent[]{this.getEmailIntent(), this.getTxtIntent()};
        if (this.didInitShareView) {
            this.shareView.setShareIntent(sharedIntents);
        }

        if (musePackage.description != null) {
            // The description is HTML; the parsed text keeps its link spans so the links remain
            // clickable.
            Spannable s = (Spannable)Html.fromHtml(musePackage.description);

            // Adds, over each link, an extra span whose draw state turns underlining off and
            // paints the text white.
            for (URLSpan u : s.getSpans(0, s.length(), URLSpan.class)) {
                s.setSpan(new UnderlineSpan() {
                    public void updateDrawState(TextPaint tp) {
                        tp.setUnderlineText(false);
                        tp.setColor(Color.WHITE);
                    }
                }, s.getSpanStart(u), s.getSpanEnd(u), 0);

            }

            packageText.setText(s);

        } else {
            packageText.setText("");
        }
        packageLink.setText(musePackage.url);
        // This text replaces the URL set on the line before, so the label shows the source name
        // sentence while its click handler still opens musePackage.url.
        packageLink.setText("Keep reading this story on " + musePackage.sourceName + ".");
        packageLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link only reacts in expanded mode; taps while collapsed, animating or in
                // photo mode do nothing.
                if (mode == EXPANDED) {
                    showUrl(musePackage.url);
                }
            }
        });
        packageTitleText.setText(musePackage.title);
        // Tapping the title toggles between collapsed and expanded; during an animation or in
        // photo mode the tap is ignored.
        packageTitleTextContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode == COLLAPSED) {
                    expandDetails();
                } else if (mode == EXPANDED) {
                    collapseDetails();
                }
            }
        });
        // The arrow can only collapse, and only when the panel is fully expanded.
        arrowImageContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode == EXPANDED) {
                    collapseDetails();
                }
            }
        });

        avatarNameText.setText(musePackage.sourceName);
        avatarNameText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The source name is only tappable while expanded, and source linking must be
                // allowed.
                if (mode == EXPANDED) {

                    if (allowSourceLinking) {

                        // Fetches the full Source by id; the result is posted to the main looper
                        // so the view work runs on the UI thread whichever thread delivers the
                        // callback.
                        SourceManager.instance().fetchSource(Integer.toString(musePackage.sourceId), new BaseManager.MuseManagerObjectCallback<Source>() {
                            @Override
                            public void onSuccess(final Source source) {

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Opening order: the caller's ShowSourceListener first,
                                        // then a new SourceDetailsActivity when the context is an
                                        // activity, otherwise an inline popup.
                                        if (showSourceListener != null) {
                                            showSourceListener.openSource(source);

                                        } else if (PackageView.this.getContext() instanceof Activity) {
                                            Intent intent = new Intent(PackageView.this.getContext(), SourceDetailsActivity.class);
                                            intent.putExtra("source", source);
                                            intent.putExtra("title", source.name);
                                            PackageView.this.getContext().startActivity(intent);
                                        } else {
                                            // The inline popup replaces whatever sourceView held
                                            // and fills it; while sourceView is visible,
                                            // syncLayout also refreshes the popup.
                                            popupSourceView = new PopupSourceDetailsView(PackageView.this.getContext(), source);
                                            sourceView.removeAllViews();
                                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                            sourceView.addView(popupSourceView, params);
                                            sourceView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure(MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception e) {
                                // A failed fetch is only logged, so the tap has no visible effect.
                                Log.d(LOG_TAG, "call to server failed to get source: + " + serverCode);
                            }

                        });

                    } else {
                        Log.d(LOG_TAG, "disabled source linking");
                    }

                }

            }
        });

        // A non-empty URL gets a circular crop and an error drawable; otherwise only the
        // placeholder setting is used, with no transformation.
        if(musePackage.sourceProfileImageUrl != null && musePackage.sourceProfileImageUrl.length() > 0) {
            Picasso.with(this.getContext()).load(musePackage.sourceProfileImageUrl)
                .placeholder(R.drawable.avatar_placeholder)
                .error(R.drawable.ic_account_circle_black_large)
                .transform(new CircularImageTransformation())
                .into(avatarImage);
        } else {
            Picasso.with(this.getContext()).load(musePackage.sourceProfileImageUrl)
                .placeholder(R.drawable.avatar_placeholder)
                .into(avatarImage);
        }

        // Only this background load reports to imageLoadListener, on success or on error.
        Picasso.with(this.getContext()).load(musePackage.imageUrl()).into(backgroundImageView, new Callback() {
            @Override
            public void onSuccess() {
                if (imageLoadListener != null) {
                    imageLoadListener.imageLoaded();
                }
            }

            @Override
            public void onError() {
                if (imageLoadListener != null) {
                    imageLoadListener.imageFailed();
                }
            }
        });

        // The shop icon is shown only when the package has at least one product.
        if (musePackage.products != null && musePackage.products.size() > 0) {
            shopImage.setVisibility(View.VISIBLE);
        } else {
            shopImage.setVisibility(View.GONE);
        }
        // Applies the saved state of the new package to the like icon, so it must run after
        // musePackage has been replaced above.
        this.syncLayout();
    }

    //init the webview lazily (only when a url is shown).
    private void initializePackageUrlWebview() {
        // The flag is set first, so this body runs at most once per PackageView; every later
        // showUrl reuses the same WebView.
        if (!this.didInitWebview) {
            this.didInitWebview = true;

            // Inflated without a parent, then added to main_container and raised so it covers the
            // package and any stacked product screens.
            final ViewGroup webViewLayout = (ViewGroup)this.inflate(this.getContext(), R.layout.package_url_webview, null);
            ViewGroup mainContainer = (ViewGroup)PackageView.this.findViewById(R.id.main_container);
            mainContainer.addView(webViewLayout);
            mainContainer.bringChildToFront(webViewLayout);
            webViewLayout.setVisibility(View.VISIBLE);

            RelativeLayout header = (RelativeLayout) findViewById(R.id.package_webview_header);
            // Consumes taps on the header so they do not reach the views underneath the web
            // layout.
            header.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //meant to swallow onclick events for the header
                }
            });

            this.packageUrlLayout = (LinearLayout)this.findViewById(R.id.package_webview_layout);

            // With status bar padding the page starts below the status bar; otherwise it uses the
            // full height.
            if (this.addStatusBarPadding) {
                this.packageUrlLayout.setPadding(0, this.statusBarHeightPixels, 0, 0);
            } else {
                this.packageUrlLayout.setPadding(0, 0, 0, 0);
            }

            this.packageUrlWebview = (WebView)this.findViewById(R.id.package_webview);

            this.packageUrlWebview.requestFocus(View.FOCUS_DOWN);
            // Gives the WebView focus on touch down and up, so fields on the page can take
            // keyboard input; returning false lets the WebView still handle the touch.
            this.packageUrlWebview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_DOWN:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;

                        default:
                            break;
                    }
                    return false;
                }
            });

            this.packageUrlWebviewProgressBar = (ProgressBar)this.findViewById(R.id.package_webview_progress_bar);
            // Tints the indeterminate spinner to the app's off-white; showUrl applies the same
            // filter again each time it shows the spinner.
            this.packageUrlWebviewProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.muse_off_white), PorterDuff.Mode.SRC_ATOP);

            this.packageUrlWebviewHeader = (ViewGroup)this.findViewById(R.id.package_webview_header);
            this.packageUrlWebviewContainer = (ViewGroup)this.findViewById(R.id.package_webview_layout);

            // The spinner is hidden when a page finishes loading and shown again by showUrl for
            // the next one.
            this.packageUrlWebview.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    PackageView.this.packageUrlWebviewProgressBar.setVisibility(View.GONE);
                    super.onPageFinished(view, url);
                }
            });

            // Pinch zoom without on-screen zoom buttons, plus JavaScript, DOM storage and database
            // storage for the loaded pages.
            this.packageUrlWebview.getSettings().setBuiltInZoomControls(true);
            this.packageUrlWebview.getSettings().setDisplayZoomControls(false);
            this.packageUrlWebview.getSettings().setJavaScriptEnabled(true); //enable javascript
            this.packageUrlWebview.getSettings().setDomStorageEnabled(true);
            this.packageUrlWebview.getSettings().setDatabaseEnabled(true);

            // The database directory under the app's data folder is set only below API 19, where
            // this setting still takes effect.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                this.packageUrlWebview.getSettings().setDatabasePath("/data/data/" + webViewLayout.getContext().getPackageName() + "/databases/");
            }

            this.packageUrlWebviewCloseButton = (ImageButton)this.findViewById(R.id.package_webview_close_button);
            this.packageUrlWebviewCloseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Before hiding the layout, the page is blanked, with clearView below API 18
                    // and about:blank otherwise, so the old page does not stay loaded behind it.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        PackageView.this.packageUrlWebview.clearView();
                    } else {
                        PackageView.this.packageUrlWebview.loadUrl("about:blank");
                    }

                    PackageView.this.packageUrlLayout.setVisibility(View.GONE);
                }
            });

        }
    }

    /**
     * Line between the title area and the text; it is shown and faded together with the text and
     * button container.
     */
    private View dividerView;

    @Override
    public void expandDetails() {

        // Text, divider and buttons are made fully transparent before being made visible, so they
        // fade in from nothing instead of flashing at full opacity.
        this.textScrollview.setAlpha(0f);

        Log.d(LOG_TAG, "top margin is: " + topMargin);
        this.dividerView.setAlpha(0f);
        this.packageInfoButtonContainer.setAlpha(0f);
        this.packageInfoBackgroundContainer.setBackgroundColor(this.getResources().getColor(R.color.text_overlay_background));

        textScrollview.setVisibility(View.VISIBLE);
        this.dividerView.setVisibility(View.VISIBLE);
        this.packageInfoButtonContainer.setVisibility(View.VISIBLE);

        // With a single value the animator runs from 0 up to topMargin; each frame subtracts that
        // value from topMargin, moving the margin from topMargin down to 0.
        ValueAnimator marginAnimator = ValueAnimator.ofInt((int)topMargin);

        textScrollview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Hardware layers make the per-frame alpha and padding changes cheaper; the end listener
        // turns them off again.
        packageInfoContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        marginAnimator.setDuration(this.OPEN_DETAILS_ANIM_DURATION);
        marginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(packageInfoBackgroundContainer.getLayoutParams());
                // Example: with topMargin 1200 and an animated value of 300, the margin is 900,
                // the top padding is a quarter of padding plus status bar and the alpha is 0.25.
                params.setMargins(0, (int) (topMargin - (Integer) animation.getAnimatedValue()), 0, 0);
                packageInfoContainer.setPadding(0, Math.round( (((Integer) animation.getAnimatedValue()) * 1.0f / topMargin) * (packageInfoContainerPadding + statusBarHeightPixels) ), 0, packageInfoContainerPadding);
                packageInfoBackgroundContainer.setLayoutParams(params);

                float layeralpha = ((Integer) animation.getAnimatedValue()) * 1.0f / topMargin;
                textScrollview.setAlpha(layeralpha);
                dividerView.setAlpha(layeralpha);
                packageInfoButtonContainer.setAlpha(layeralpha);

                // Set on every frame, so while the animation runs the click handlers that test for
                // COLLAPSED or EXPANDED do nothing.
                mode = ANIMATING;


            }
        });
        marginAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d(LOG_TAG,"expanded");
                mode = EXPANDED;

                // The text always opens scrolled to the top, and the scroll view's stored position
                // is reset to match.
                textScrollview.scrollTo(0,0);
                textScrollview.setLastPosition(0);

                if (listener != null) {
                    listener.expandDetailsFinished();
                }
                textScrollview.setLayerType(View.LAYER_TYPE_NONE, null);
                packageInfoContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                // Runs this view's own finish step as well, which builds the share view.
                expandDetailsFinished();
            }
        });
        // The listener hears about the expand before the animation starts and again through
        // expandDetailsFinished when it ends.
        if (listener != null) {
            listener.expandDetails();
        }

        // Title and source name may wrap over several lines while expanded.
        packageTitleText.setSingleLine(false);
        avatarNameText.setSingleLine(false);

        marginAnimator.start();

        // Products are copied into the adapter on each expand, so the grid always shows the
        // current package's list.
        if (musePackage.products != null) {
            adapter.getProducts().clear();
            adapter.getProducts().addAll(musePackage.products);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts the panel straight into the final expanded state: margin 0, full padding, full opacity
     * and mode EXPANDED, with the same listener calls and product refresh as the animated version.
     */
    public void expandDetailsNoAnim() {

        this.textScrollview.setAlpha(0f);

        Log.d(LOG_TAG, "top margin is: " + topMargin);
        this.dividerView.setAlpha(0f);
        this.packageInfoButtonContainer.setAlpha(0f);
        this.packageInfoBackgroundContainer.setBackgroundColor(this.getResources().getColor(R.color.text_overlay_background));

        textScrollview.setVisibility(View.VISIBLE);
        this.dividerView.setVisibility(View.VISIBLE);
        this.packageInfoButtonContainer.setVisibility(View.VISIBLE);


        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(packageInfoBackgroundContainer.getLayoutParams());
        params.setMargins(0, 0, 0, 0);
        packageInfoContainer.setPadding(0, packageInfoContainerPadding + statusBarHeightPixels, 0, packageInfoContainerPadding);
        packageInfoBackgroundContainer.setLayoutParams(params);

        float layeralpha = 1f;
        textScrollview.setAlpha(layeralpha);
        dividerView.setAlpha(layeralpha);
        packageInfoButtonContainer.setAlpha(layeralpha);

        Log.d(LOG_TAG, "expanded");
        mode = EXPANDED;

        textScrollview.scrollTo(0,0);
        textScrollview.setLastPosition(0);

        // Both listener calls happen back to back because there is no animation in between.
        if (listener != null) {
            listener.expandDetails();
            listener.expandDetailsFinished();
        }
        expandDetailsFinished();

        if (musePackage.products != null) {
            adapter.getProducts().clear();
            adapter.getProducts().addAll(musePackage.products);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Needs the background image to be loaded as a BitmapDrawable, since its bitmap is copied into
     * the zoomable view.
     */
    public void showPhotoDetail() {
        mode = PHOTODETAIL;
        backgroundPhotoImageView.setImageBitmap(((BitmapDrawable)backgroundImageView.getDrawable()).getBitmap());

        // initialize zoom
        final float viewHeight = this.getHeight();
        final float viewWidth = this.getWidth();
        // Height-to-width ratios of the view and the image decide which dimension the zoom must
        // make fill the view.
        final float hwViewRatio = (viewHeight/viewWidth);

        final float imageHeight = backgroundPhotoImageView.getDrawable().getIntrinsicHeight();
        final float imageWidth = backgroundPhotoImageView.getDrawable().getIntrinsicWidth();
        final float hwImageRatio = (imageHeight/imageWidth);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                float zoom;
                // Example: for a 1080x1920 view (ratio 1.78) and a 1000x1000 image (ratio 1), the
                // height at scale one is 1000*1080/1000 = 1080, so the zoom is 1920/1080, about
                // 1.78, and the photo covers the full height.
                if (hwViewRatio > hwImageRatio) {
                    float heightAtScaleOne = (imageHeight * viewWidth)/imageWidth;
                    zoom = viewHeight/heightAtScaleOne;

                } else {

                    float widthAtScaleOne = (imageWidth * viewHeight)/imageHeight;
                    zoom = viewWidth/widthAtScaleOne;
                }


                backgroundPhotoImageView.setZoom(zoom);
                // Centers the zoomed photo in both directions.
                backgroundPhotoImageView.setScrollPosition(0.5f, 0.5f);


                Handler handler = new Handler();
                // The panel is hidden 10 ms after the zoom is applied; the close and text buttons
                // then replace the down arrow, and the plain background image is removed behind
                // the zoomable copy.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        packageInfoBackgroundContainer.setBackgroundColor(PackageView.this.getResources().getColor(android.R.color.transparent));
                        packageInfoContainer.setVisibility(View.INVISIBLE);
                        textScrollview.setVisibility(View.INVISIBLE);
                        dividerView.setVisibility(View.INVISIBLE);
                        textIconImage.setVisibility(View.VISIBLE);
                        downArrowImageIcon.setVisibility(View.GONE);
                        closeIconImage.setVisibility(View.VISIBLE);
                        backgroundImageView.setVisibility(View.GONE);
                    }
                }, 10);

            }
        });
    }

    /**
     * Resets everything from the photo or expanded state to the collapsed layout in one step:
     * overlay cleared, text, divider and buttons gone, margin back to topMargin.
     */
    private void showCollapsedViewNoAnim() {

        packageInfoBackgroundContainer.setBackgroundColor(0);
        packageInfoContainer.setVisibility(View.VISIBLE);
        textScrollview.setVisibility(View.GONE);
        dividerView.setVisibility(View.GONE);
        textIconImage.setVisibility(View.GONE);
        packageInfoButtonContainer.setVisibility(View.GONE);
        downArrowImageIcon.setVisibility(View.VISIBLE);
        closeIconImage.setVisibility(View.GONE);
        float[] fs = {0.0f, 0.0f, 0.0f};
        backgroundImageView.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(packageInfoBackgroundContainer.getLayoutParams());

        params.setMargins(0, (int) topMargin, 0, 0);
        packageInfoBackgroundContainer.setLayoutParams(params);
        packageInfoContainer.setPadding(0, 0, 0, 0);

        mode = COLLAPSED;

        // The listener receives the start and finish of the collapse back to back.
        if (listener != null) {
            listener.collapseDetails();
            listener.collapseDetailsFinished();
        }
    }


    //share tap handling
    private Intent[] sharedIntents;
    /**
     * Created lazily by initShareView from sharedIntents.
     */
    private ShareView shareView;

    /**
     * Runs when a share target is picked; with a lock listener the user must confirm a PIN first,
     * and without one the activity-finish broadcast and collapse happen at once.
     */
    public void unlockToSharePackage() {

        if (lockUnlockListener != null) {

            // Posted, so the panel is hidden after doUnlock has returned rather than before the
            // PIN screen is asked for.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "hiding the background container");
                    packageInfoBackgroundContainer.setVisibility(GONE);
                }
            });
            lockUnlockListener.doUnlock(new PinEntryView.AbstractPinEntryListener() {

                @Override
                public void pinConfirmed() {
                    super.pinConfirmed();

                    Log.d(LOG_TAG, "pin was confirmed");

                    // After a confirmed PIN the museFinishActivity broadcast goes out through the
                    // application context, and the panel snaps to collapsed.
                    Intent i = new Intent("museFinishActivity");
                    PackageView.this.getContext().getApplicationContext().sendBroadcast(i);

                    collapseDetails(false);

                }

                @Override
                public void pinFailed() {
                    super.pinFailed();
                }

                @Override
                public void pinCancelled() {
                    super.pinCancelled();

                    Log.d(LOG_TAG, "pin entry cancelled for url input");
                    //just cancel
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(LOG_TAG, "hiding the background container");
                            collapseDetails(false);
                            packageInfoBackgroundContainer.setVisibility(VISIBLE);
                        }
                    });
                }
            });
        } else {

            // Without a lock listener the same broadcast and collapse happen with no PIN step.
            Intent i = new Intent("museFinishActivity");
            this.getContext().getApplicationContext().sendBroadcast(i);

            collapseDetails(false);
        }


    }

    public void likeButtonTapped() {
        // Toggles the saved state through UserManager; the heart tint is updated by syncLayout,
        // which this method does not call.
        if (UserManager.instance().loggedInUser().packagesSaved.contains(musePackage.id)) {
            //already liked... so unlike it
            UserManager.instance().unsavePackage(musePackage.id, musePackage.title);
        } else {
            UserManager.instance().savePackage(musePackage.id, musePackage.title);
        }
    }

    /*
    * Reflects the saved (like) state of the package in the layout
    * */
    public void syncLayout() {
        UserManager.instance().loggedInUser();
        // Red tint for a saved package, white otherwise, checked against the logged-in user's
        // saved ids.
        if (UserManager.instance().loggedInUser().packagesSaved.contains(musePackage.id)) {
            likeIconImage.setColorFilter(android.graphics.Color.argb(255, 255, 0, 0));
        } else {
            likeIconImage.setColorFilter(android.graphics.Color.argb(255, 255, 255, 255));
        }

        // An inline source popup, when shown, is also brought up to date.
        if (this.isShowingSourceView() && popupSourceView != null) {
            popupSourceView.syncLayout();
        }
    }

    /**
     * Leaves the full-photo view and shows the text panel over the photo overlay color, setting
     * mode to EXPANDED; the panel's margin and padding are left as they were.
     */
    public void hidePhotoDetails() {
        this.packageInfoBackgroundContainer.setBackgroundColor(this.getResources().getColor(R.color.photo_overlay_color));
        packageInfoContainer.setVisibility(View.VISIBLE);
        textScrollview.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.VISIBLE);
        textIconImage.setVisibility(View.GONE);
        downArrowImageIcon.setVisibility(View.VISIBLE);
        closeIconImage.setVisibility(View.GONE);
        backgroundImageView.setVisibility(View.VISIBLE);

        mode = EXPANDED;

    }

    @Override
    public void collapseDetails() {
        collapseDetails(true);
    }

    /**
     * Moves the panel back to topMargin and hides the text, divider and buttons; animated runs the
     * margin change together with an overlay fade, otherwise the final state is applied at once.
     */
    public void collapseDetails(boolean animated) {


        // As in expandDetails, the value runs from 0 to topMargin, but here it is used directly as
        // the margin, so the panel moves down from 0 to topMargin.
        ValueAnimator marginAnimator = ValueAnimator.ofInt((int)topMargin);
        int duration = this.OPEN_DETAILS_ANIM_DURATION;
        marginAnimator.setDuration(duration);

        // The children are made visible first so they can fade out; the end listener or the
        // non-animated branch sets them to GONE.
        dividerView.setVisibility(View.VISIBLE);
        packageInfoButtonContainer.setVisibility(View.VISIBLE);
        textScrollview.setVisibility(View.VISIBLE);
        packageInfoBackgroundContainer.setBackgroundColor(0);

        marginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(packageInfoBackgroundContainer.getLayoutParams());

                params.setMargins(0, (Integer)animation.getAnimatedValue(), 0, 0);

                if ((Integer)animation.getAnimatedValue() < OPEN_DETAILS_ANIM_DURATION / 2) {

                }

                packageInfoBackgroundContainer.setLayoutParams(params);
                // Example: with topMargin 1200 and value 300, the margin is 300, the top padding
                // is three quarters of padding plus status bar and the alpha is 0.75.
                packageInfoContainer.setPadding(0, Math.round( (1.0f - (((Integer) animation.getAnimatedValue()).intValue() * 1.0f / topMargin)) * (packageInfoContainerPadding + statusBarHeightPixels) ), 0, 0);

                float layeralpha =  1.0f - (((Integer)animation.getAnimatedValue()).intValue() * 1.0f / topMargin);

                textScrollview.setAlpha(layeralpha);
                dividerView.setAlpha(layeralpha);
                packageInfoButtonContainer.setAlpha(layeralpha);

                mode = ANIMATING;
            }
        });

         marginAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the panel reaches the bottom, the text, divider and buttons are removed
                // from layout and mode becomes COLLAPSED.
                dividerView.setVisibility(View.GONE);
                packageInfoButtonContainer.setVisibility(View.GONE);
                textScrollview.setVisibility(View.GONE);

                mode = COLLAPSED;

                if (listener != null) {
                    listener.collapseDetailsFinished();
                }
            }
        });



        // Fades the panel background from the text overlay color to 0, which is fully transparent;
        // ArgbEvaluator blends each color channel separately instead of interpolating the raw int.
        ObjectAnimator overlayFadeAnimator = ObjectAnimator.ofInt(packageInfoBackgroundContainer, "backgroundColor", new int[]{
                getResources().getColor(R.color.text_overlay_background),
                0}).setDuration(duration);

        overlayFadeAnimator.setEvaluator(new ArgbEvaluator());

        if (animated) {
            AnimatorSet set = new AnimatorSet();
            // Both animators share the same duration, so the margin and the overlay finish
            // together.
            set.play(marginAnimator).with(overlayFadeAnimator);
            set.start();

            // listener.collapseDetails is called right after start, and collapseDetailsFinished
            // only from the end listener.
            if (listener != null) {
                listener.collapseDetails();
            }
        }
        else {
            if (listener != null) {
                listener.collapseDetails();
            }

            // Without animation the final collapsed state is applied directly and the animators
            // built above are never started.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(packageInfoBackgroundContainer.getLayoutParams());
            params.setMargins(0, (int)topMargin, 0, 0);
            packageInfoBackgroundContainer.setLayoutParams(params);
            packageInfoContainer.setPadding(0, 0, 0, 0);
            textScrollview.setAlpha(0f);
            dividerView.setAlpha(0f);
            packageInfoButtonContainer.setAlpha(0f);
            mode = COLLAPSED;

            dividerView.setVisibility(View.GONE);
            packageInfoButtonContainer.setVisibility(View.GONE);
            textScrollview.setVisibility(View.GONE);

            if (listener != null) {
                listener.collapseDetailsFinished();
            }

        }


    }

    /**
     * Builds a vertical translation of fromMargin minus toMargin pixels; when it ends, the panel
     * is snapped to the expanded layout with margin 0, full padding and mode EXPANDED.
     */
    private TranslateAnimation makeAnimation(int fromMargin, int toMargin) {
        TranslateAnimation animation = new TranslateAnimation( 0, 0, 0, fromMargin - toMargin );
        animation.setDuration( OPEN_DETAILS_ANIM_DURATION );
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(packageInfoBackgroundContainer.getLayoutParams());
                params.setMargins(0, 0, 0, 0);
                packageInfoBackgroundContainer.setLayoutParams(params);
                packageInfoContainer.setPadding(0, packageInfoContainerPadding + statusBarHeightPixels, 0, packageInfoContainerPadding);
                mode = EXPANDED;

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return animation;
    }

    /**
     * Returns to collapsed without animation from expanded or photo mode and stops any polling
     * timer; a collapsed panel is left as it is.
     */
    public void resetUI() {
        if (mode == EXPANDED) {
            collapseDetails(false);
        }
        else if (mode == PHOTODETAIL) { //aka photo large detail
            hidePhotoDetails();
            collapseDetails(false);
        }

        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public void setExpandCollapseListener(ExpandCollapseListener listener) {
        this.listener = listener;
    }
    public void setLockUnlockListener(LockUnlockListener listener) { this.lockUnlockListener = listener; }

    public void setTopMargin(float topMargin) {
    }

    /**
     * Applies the current topMargin to the panel; the layout listener calls it when the measured
     * value changes while not expanded.
     */
    public void resetLayout() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(packageInfoBackgroundContainer.getLayoutParams());
        params.setMargins(0, (int)topMargin, 0, 0);
        packageInfoBackgroundContainer.setLayoutParams(params);
        invalidate();

    }

    public int getMode()
    {
        return this.mode;
    }


    //NOTE: you NEVER need to call this again, it will be called by expanddetails automatically
    @Override
    public void expandDetailsFinished() {
        // Posted to the main looper, so the share view is built after the current expand callback
        // has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PackageView.this.initShareView();
            }
        });
    }

    @Override
    public void collapseDetailsFinished() {

    }

    @Override
    public void showUrl(String url) {
        // Creates the web layout on first use, then shows the header, layout and spinner before
        // loading the URL.
        this.initializePackageUrlWebview();

        packageUrlWebviewHeader.setVisibility(View.VISIBLE);
        packageUrlLayout.setVisibility(View.VISIBLE);
        packageUrlWebviewProgressBar.setVisibility(View.VISIBLE);
        packageUrlWebviewProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.muse_off_white), PorterDuff.Mode.SRC_ATOP);
        packageUrlWebview.loadUrl(url);

    }

    private boolean isShowingSourceView() {
        // Visible means an inline source popup was opened by the source name tap.
        return sourceView.getVisibility() == View.VISIBLE;
    }

    public void hideText() {
    }

    public void showText() {
    }


    /**
     * Stores whether product screens should show the cart and remembers the product for
     * showShoppingCart before opening the details.
     */
    public void selectedProduct(Product product, boolean showShoppingCart) {

        this.showShoppingCart = showShoppingCart;
        this.product = product;

        selectedProduct(product);
    }

    @Override
    public void selectedProduct(Product product) {

        // With a top-level product screen already open, the new product is stacked above it as a
        // nested screen, passing true as the last argument; otherwise it becomes the top-level
        // screen.
        if (this.pdv != null) {
            this.nestedPdv = new ProductDetailsView(this.getContext(), product, this.musePackage, this, this, this.lockUnlockListener, this, this.showShoppingCart, this.addStatusBarPadding, true);
            this.mainContainer.addView(nestedPdv);
            this.mainContainer.bringChildToFront(nestedPdv);
        }
        else {
            this.product = product;

            this.pdv = new ProductDetailsView(this.getContext(), product, this.musePackage, this, this, this.lockUnlockListener, this, this.showShoppingCart, this.addStatusBarPadding, false);
            this.mainContainer.addView(pdv);
            this.mainContainer.bringChildToFront(pdv);
        }

    }

    @Override
    public void showShoppingCart() {

        // A new cart view is made on each call for the last product stored by selectedProduct, and
        // viewClosed later removes it.
        this.shoppingCartView = new ShoppingCartView(this.getContext(), this.musePackage, this.product, this.addStatusBarPadding, this.lockUnlockListener, this, this);
        this.mainContainer.addView(this.shoppingCartView);
        this.mainContainer.bringChildToFront(this.shoppingCartView);
    }



    //start the timer, asks the webview for its data every second after a one second delay
    private void startCallbackTimer() {
        // A cancelled Timer cannot schedule again, which is why closeWebview and resetUI set the
        // field to null after cancelling.
        if (timer == null) {
            timer = new Timer();
        }
        // Runs every 1000 ms after a first delay of 1000 ms, on the Timer's own thread, so the
        // WebView call is posted to the main looper.
        timer.scheduleAtFixedRate(new TimerTask() {
            public synchronized void run() {

                Log.d(LOG_TAG, "running the callback");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Asks the page for postMessagesJSON() and passes the result to onData;
                        // this needs the page to define that function and this object to be
                        // reachable from the page as android.
                        packageUrlWebview.loadUrl("javascript:android.onData(postMessagesJSON())");
                    }
                });

            }
        }, 1000, 1000);
    }

    /**
     * Called from page JavaScript, which does not run on the UI thread, so closing the page is
     * posted to the main looper; every action other than close_pressed is ignored.
     */
    @JavascriptInterface
    public void onData(String value) {

        String action = TwoTapUtil.getTwoTapAction(value);
        if (action != null && action.equals("close_pressed")) {
            Log.d(LOG_TAG, "closing webview");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    closeWebview();
                }
            });
        }
    }


    /**
     * Blanks and hides the page as the close button does, and also stops the polling timer.
     */
    private void closeWebview() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            PackageView.this.packageUrlWebview.clearView();
        } else {
            PackageView.this.packageUrlWebview.loadUrl("about:blank");
        }

        // The container and packageUrlLayout refer to the same view, package_webview_layout, so
        // showUrl makes this visible again.
        packageUrlWebviewContainer.setVisibility(GONE);

        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }


    /**
     * Closes only the topmost stacked screen: a nested product screen first, then the cart, then
     * the top-level product screen, refreshing the screen left below where needed.
     */
    @Override
    public void viewClosed() {

        if (this.nestedPdv != null) {
            this.mainContainer.removeView(this.nestedPdv);
            this.nestedPdv = null;

            // Going back from a product opened inside the flow reloads the cart's product list.
            this.shoppingCartView.loadProductList();
        }
        else if (this.shoppingCartView != null) {
            this.mainContainer.removeView(this.shoppingCartView);
            this.shoppingCartView = null;

            // Closing the cart updates the item count shown on the top-level product screen.
            this.pdv.updateShoppingCartCount();
        }
        else if (this.pdv != null) {
            this.mainContainer.removeView(this.pdv);
            this.pdv = null;
        }
    }

    /**
     * Removes every stacked product and cart screen at once, for example when setMode switches to
     * PINENTRY.
     */
    public void viewClosedAll() {
        if (this.nestedPdv != null) {
            mainContainer.removeView(nestedPdv);
            nestedPdv = null;
        }
        if (this.shoppingCartView != null) {
            mainContainer.removeView(shoppingCartView);
            shoppingCartView = null;
        }

        if (this.pdv != null) {
            mainContainer.removeView(pdv);
            pdv = null;
        }
    }

    private Intent getEmailIntent() {

        // Share link made of the share_base_url string, /s/ and the package id; for id 42 the body
        // is the base URL followed by /s/42.
        String body = this.getResources().getString(R.string.share_base_url) + "/s/" + this.musePackage.id;

        Intent intent = new Intent(Intent.ACTION_SEND);
        // NEW_TASK lets the chooser start the target even when this view's context is not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The message/rfc822 type offers the intent to email apps.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Check out this content from Muse!");
        intent.putExtra(Intent.EXTRA_TEXT, body);

        return intent;
    }

    /**
     * Plain text variant of the same share link, for messaging apps; the subject and link match
     * the email intent.
     */
    private Intent getTxtIntent() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String shareBody = this.getResources().getString(R.string.share_base_url) + "/s/" + this.musePackage.id;


        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this content from Muse!");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        return sharingIntent;
    }

    /**
     * Loads every link in the same WebView instead of handing it to another app, and logs when
     * each page finishes.
     */
    public class ourViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        public void onPageFinished(WebView view, String url)
        {
            Log.d(LOG_TAG, "page loaded and finished");
            super.onPageFinished(view, url);


        }
    }

    /**
     * Position of this view in its container; -1 until setPosition is called.
     */
    private int position = -1;
    public void setPosition(int position) {
        this.position = position;
    }
    public int getPosition() {
        return this.position;
    }
}
