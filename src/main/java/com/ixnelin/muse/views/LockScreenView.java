/*
 * Runs a lock-screen overlay that pages through content packages, lists notifications and gates
 * unlocking behind an optional PIN. initUI inflates the layout and wires the header, the pager,
 * the settings menu, the PIN view and the notification list; the first draw then measures a top
 * margin and attaches the pager's adapter. Touches on the overlay are sorted into pager swipes,
 * which are forwarded to the pager, or an upward unlock drag that shifts and fades the header,
 * while the phone and camera buttons run their own drags. mode, lastMode, dragDiff and vibrateFlag
 * are shared by these handlers and by the spring that returns the header to rest. Releasing past a
 * threshold, or flinging upward fast, unlocks through showPinEntry when a PIN is set and through
 * completeUnlockAnimation otherwise, and both paths reach the listener given to
 * setLockUnlockListener.
 */
package com.ixnelin.muse.views;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.adapters.LockScreenSettingsListAdapter;
import com.ixnelin.muse.adapters.NotificationRecyclerAdapter;
import com.ixnelin.muse.adapters.PackagesAdapter;
import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.events.DefaultBackgroundUpdateEvent;
import com.ixnelin.muse.events.SavedPackagesUpdateEvent;
import com.ixnelin.muse.listeners.ExpandCollapseListener;
import com.ixnelin.muse.listeners.LockUnlockListener;
import com.ixnelin.muse.listeners.PinEntryListener;
import com.ixnelin.muse.listeners.ViewClosedListener;
import com.ixnelin.muse.models.MuseNotification;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.models.Source;
import com.ixnelin.muse.services.FetchPackageInterface;
import com.ixnelin.muse.transformers.MusePageTransformer;
import com.ixnelin.muse.util.NonSwipeableViewPager;
import com.ixnelin.muse.util.SharedPreferencesUtil;
import com.ixnelin.muse.util.SimpleItemTouchHelperCallback;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

import de.greenrobot.event.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as its own listener for the package adapter, the settings adapter, the notification
 * adapter, PIN entry, the gesture detector and the source popup. It also implements transformPage,
 * and this instance is handed to the MusePageTransformer set on the pager, so most callbacks below
 * are entered from those collaborators rather than from this class.
 */
public class LockScreenView extends RelativeLayout implements ExpandCollapseListener, GestureDetector.OnGestureListener, LockUnlockListener, PinEntryListener, LockScreenSettingsListAdapter.SettingsModeChangedListener, PackageView.ShowSourceListener, PopupSourceDetailsView.ShowPackageListener, ViewPager.PageTransformer {

    private static final String LOG_TAG = "LockscreenView";
    private static final String DEBUG_TAG = "Gestures";

    /**
     * Only set here. When it is false, the unlock paths also remove statusOverlay through
     * winManager.
     */
    private boolean enableStatus = true;

    private ViewGroup packageViewContainer;

    /**
     * Looked up again on each hide or unlock. onDestroy uses it to remove wrapperView from the
     * window.
     */
    public WindowManager winManager;
    public RelativeLayout wrapperView;
    private View statusOverlay;
    private View overlayView;
    private TextView titleText;
    private TextView subTitleText;
    private ImageView ellipseImage;
    private ImageView upArrowImage;
    private TextView setupText;
    private ViewGroup expandIconContainer;
    private ViewGroup lockscreenInfoContainer;
    private ViewGroup lockscreenActionsContainer;
    private NonSwipeableViewPager packagesPager;

    private ViewGroup cameraContainer;
    private ViewGroup phoneContainer;

    private ImageView phoneButton;
    private ImageView cameraButton;
    private ImageView phoneHaloImage;
    private ImageView cameraHaloImage;
    private ImageView lockIcon;

    private LockUnlockListener unlockListener;

    private PackagesAdapter adapter;

    /**
     * Gain applied to drag distances before they are divided by the unlock distance. With an
     * unlock distance of 300 px, a drag of -150 px gives 1 + 2 * (-150) / 300 = 0, so fades reach
     * zero at half the distance.
     */
    private static int MULTIPLIER = 2;
    /**
     * Upper bound for the growing icon scale. Because 1 - 1.5 = -0.5, upward drags push the
     * growing icon's scale above 1 until it is clamped here.
     */
    private static float ICON_SCALE_FACTOR = 1.5f;
    /**
     * Set on the first onDraw so that calculateTopMargin and the orientation capture run once.
     * updateOrientation only recalculates after this is true.
     */
    private boolean didInit = false;
    private int currentOrientation = -1;
    /**
     * Highest pager position reached since the last trim, or -1 right after trimPackageList.
     * screenOn resets it to 0, onPageSelected only raises it, and refreshModeChanged shifts it by
     * one.
     */
    private int lastViewedPackage = -1;
    private boolean detailsExpanded = false;

    /**
     * Gesture modes. mode holds the gesture in progress and is reset to UNSET on release. lastMode
     * keeps the last unlock, phone or camera mode, so returnUnlockAnimation knows which icon to
     * shrink back.
     */
    private static int UNSET = 0;
    private static int HORIZ_SCROLL = 1;
    private static int UNLOCK_ANIM = 2;
    private static int PHONE = 3;
    private static int CAMERA = 4;
    /**
     * Whether the saved down event has already been replayed to the pager during the current
     * overlay gesture. It is cleared on release.
     */
    private boolean sentTouchDown = false;

    private int mode = UNSET;
    private int lastMode = UNSET;

    /**
     * Upward travel, in pixels, from the slop point that arms an unlock on release and triggers
     * the vibration.
     */
    private int unlockDistance = 0;

    /**
     * Set by onFling when it has already handled the release, so the overlay's up handler neither
     * completes nor springs back a second time.
     */
    private boolean didFling = false;
    private boolean shouldUnlockPhone = false;

    /**
     * Copy of the overlay's last down event. It is relocated to the current point and replayed to
     * the pager when a swipe turns horizontal.
     */
    private MotionEvent startMotionEvent = null;

    /**
     * Edge detector for the haptic tick. It is set when a drag crosses its threshold, so vibrate
     * fires once per crossing, and cleared when the drag falls back under the threshold or the
     * finger lifts.
     */
    private boolean vibrateFlag = false;

    /**
     * Down point of the current overlay gesture. angleOf and getDistance measure every move
     * against it.
     */
    private float startY = 0;
    private float startX = 0;
    /**
     * Point where the drag first left the slop radius and became an unlock drag. Vertical travel
     * is measured from here, not from the down point.
     */
    private float slopY = 0;
    private float slopX = 0;
    /**
     * Radius, in pixels, inside which a move is not yet classified (except for near-horizontal
     * rightward moves).
     */
    private float swipeSlop = 0;

    /**
     * Not read anywhere in the code shown here.
     */
    private float minAlpha = 0;
    /**
     * Last header offset from doUnlockAnimation. It is never positive, because downward drags are
     * clamped to 0. The spring in returnUnlockAnimation and the PIN translate animation start from
     * it.
     */
    private float dragDiff = 0;
    /**
     * Straight-line distance a phone or camera drag must exceed to launch its action on release.
     */
    private int phoneCameraUnlockDistance = 0;

    /**
     * Down point of the camera button drag, in the button's own coordinates, as reported by
     * MotionEvent.getX/getY.
     */
    private float cameraStartX = 0;
    private float cameraStartY = 0;

    /**
     * Down point of the phone button drag, in the button's own coordinates.
     */
    private float phoneStartX = 0;
    private float phoneStartY = 0;

    private PopupSourceDetailsView popupSourceDetailsView = null;

    private ViewGroup settingsContainer;
    private ListView settingsMenu;
    /**
     * Tracks whether the settings menu is open. Taps on the overlay or the settings container read
     * it to decide whether to close or open the menu.
     */
    private boolean settingsVisible = false;

    private ViewGroup sourceView;

    /**
     * Package view opened from a source popup and shown in packageViewContainer. It is null when
     * nothing is embedded.
     */
    private PackageView currentPackageView = null;
    private ImageView packageViewCloseButton = null;

    /**
     * Alias for this, used by inner listener classes to register this view with the adapter.
     */
    private LockScreenView self;

    /**
     * Whether unlocking needs a PIN. It is read from preferences in initUI and again in
     * lockscreenOpened.
     */
    private boolean pinset = true;
    /**
     * True while the PIN entry is on screen. lockscreenOpened and reinitLockscreenClosed read it.
     */
    private boolean pinShowing = false;
    private ViewGroup pinEntryShade;

    private PinEntryView pinEntryView;

    private RecyclerView notificationListView;
    private NotificationRecyclerAdapter notificationListAdapter;
    private ViewGroup notificationContainer;
    /**
     * Flat list backing the notification adapter. New entries are inserted at index 0, so the
     * newest notifications appear first.
     */
    private ArrayList<MuseNotification> notifications = new ArrayList<MuseNotification>();

    private FetchPackageInterface packageService;

    /**
     * Written here on screen-on, open, hide and destroy. No read of it appears in this class.
     */
    private boolean handleShareEvents = false;

    /**
     * Stays -1 until the first layout measures it. It is given to PackagesAdapter at creation and
     * to embedded PackageViews in showPackage.
     */
    private float topMargin = -1;
    /**
     * X position of the info container, taken at the first layout. transformPage moves the header
     * only once this is non-zero.
     */
    private float xLocal = 0;
    /**
     * Last header alpha computed during an unlock drag. It is clamped to 0 or more.
     */
    private float lastUnlockAlpha = 0;

    /**
     * Holds packages that arrive before an adapter exists. They are appended to currentPackages
     * when an adapter is given that list.
     */
    List<MusePackage> initialPackages = Collections.synchronizedList(new ArrayList<MusePackage>());
    private Lock packageLock = new ReentrantLock();
    private Object lock = new Object();

    /**
     * Posts package-list and pager updates to the looper of the thread that constructed this view.
     * initUI replaces it with a new one on that same thread.
     */
    private Handler handler = new Handler();

    /**
     * Backing list handed to PackagesAdapter through setPackagesList. Appends and trims run in
     * handler posts and notify the adapter afterwards.
     */
    private List<MusePackage> currentPackages = Collections.synchronizedList(new ArrayList<MusePackage>());
    /**
     * Maps a group key to the child notifications seen while that group has no summary. A summary
     * arriving for the group removes those children from the flat list.
     */
    private Hashtable<String, ArrayList<MuseNotification>> groupToNotificationList = new Hashtable<String, ArrayList<MuseNotification>>();
    /**
     * Maps a group key to that group's summary notification. Once a key is present, later children
     * of the group are not added.
     */
    private Hashtable<String, MuseNotification> groupNotificationHash = new Hashtable<String, MuseNotification>();
    private Hashtable<String, Boolean> idHash = new Hashtable<String, Boolean>();


    /**
     * Every constructor runs initUI, so each new instance inflates its layout and registers itself
     * on the global event bus.
     */
    public LockScreenView(Context context) {
        super(context);
        initUI();
    }

    public LockScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    public LockScreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI();
    }

    /**
     * Gives the view the service that fetches more packages. When it is null, screenOn and page
     * changes skip fetching.
     */
    public void setPackageService(FetchPackageInterface argService) {
        packageService = argService;
    }

    private void init(AttributeSet attrs, int defStyle) {
        initUI();
    }

    public void setHandleShareEvents(boolean argHandleShares) {
        handleShareEvents = argHandleShares;
    }

    /**
     * Runs the fetch before restoring the chrome. lastViewedPackage is reset to 0 only when a
     * service exists.
     */
    public void screenOn() {
        if (packageService != null) {
            lastViewedPackage = 0;
            packageService.fetchNewPackagesAsync();
        }
        showUIElements();
        handleShareEvents = true;
    }

    /**
     * The order matters here. The layout must be inflated before the init helpers look up their
     * views, and initHUD creates the adapter that showUIElements and the gesture code rely on
     * later.
     */
    public void initUI() {
        self = this;
        // Registers this view on the global event bus so the @Subscribe methods below receive
        // events. onDestroy unregisters it.
        MuseApplication.globalEventBus().register(this);
        pinset = SharedPreferencesUtil.pinEntryEnabled(getContext());
        handler = new Handler();

        wrapperView = this;
        wrapperView.setBackgroundColor(Color.TRANSPARENT);
        // Inflates the layout as children of this view. Every findViewById below depends on this
        // having run.
        inflate(getContext(), R.layout.lock_screen_view, this);

        initHUD();
        initSourceView();
        initPackageView();
        initPinEntry();
        initNotification();
    }

    private void initHUD() {
        // Read once for the arrow's initial state and its click handler. onPageSelected reads the
        // preference again on each page change.
        final boolean refreshenabled = SharedPreferencesUtil.refreshModeEnabled(getContext());

        // Converted from dimension resources to pixels, so the thresholds scale with screen
        // density.
        swipeSlop = getContext().getResources().getDimension(R.dimen.muse_slop_radius);

        lockscreenInfoContainer = (ViewGroup) wrapperView.findViewById(R.id.lockscreen_info_container);
        lockscreenActionsContainer = (ViewGroup) wrapperView.findViewById(R.id.lockscreen_actions_container);
        settingsContainer = (ViewGroup) wrapperView.findViewById(R.id.settings_container);
        lockIcon = (ImageView) wrapperView.findViewById(R.id.lock_icon);
        upArrowImage = (ImageView) wrapperView.findViewById(R.id.up_arrow_image);
        setupText = (TextView) wrapperView.findViewById(R.id.setup_text);
        ellipseImage = (ImageView) wrapperView.findViewById(R.id.ellipse_image);
        // Expands the current package page. When refresh mode is off, position 0 is the default
        // page and nothing is expanded.
        upArrowImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (packagesPager != null) {
                    int pos = packagesPager.getCurrentItem();
                    if (!refreshenabled && pos == 0) {
                        Log.d(LOG_TAG, "asking to open the default view");
                    }
                    else {
                        // Pages are found by a tag equal to their pager position as a string, for
                        // example "3". The same lookup is repeated throughout this class.
                        View page = packagesPager.findViewWithTag(Integer.toString(packagesPager.getCurrentItem()));
                        if (page != null && (page instanceof PackageView)) {
                            PackageView pkgView = (PackageView) page;
                            pkgView.expandDetails();
                        }
                    }
                }
            }
        });

        // The arrow is shown only in refresh mode with at least one package. The double negative
        // on the size check means the list is empty.
        if (!refreshenabled) {
            upArrowImage.setVisibility(View.GONE);
        }
        else {
            if (currentPackages == null || !(currentPackages.size() != 0)) {
                upArrowImage.setVisibility(View.GONE);
            }
            else {
                upArrowImage.setVisibility(View.VISIBLE);
            }
        }

        phoneCameraUnlockDistance = (int) getResources().getDimension(
                R.dimen.phone_drag_distance);

        phoneButton = (ImageView) wrapperView.findViewById(R.id.phone_button);
        phoneHaloImage = (ImageView) wrapperView.findViewById(R.id.phone_halo);
        // The halos start at scale 0, so they stay invisible until a button drag begins.
        phoneHaloImage.setScaleX(0);
        phoneHaloImage.setScaleY(0);
        cameraHaloImage = (ImageView) wrapperView.findViewById(R.id.camera_halo);
        cameraHaloImage.setScaleX(0);
        cameraHaloImage.setScaleY(0);

        phoneContainer = (ViewGroup) wrapperView.findViewById(R.id.phone_button_container);
        // Phone drag. A down event grows the halo and sets PHONE mode. Each move feeds the negated
        // straight-line distance to doUnlockAnimation. On release, the distance decides between
        // opening the dialer and springing the icons back.
        phoneButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                MotionEvent event = MotionEvent.obtain(ev);
                final int action = ev.getAction();
                switch (action & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:
                        phoneStartX = ev.getX();
                        phoneStartY = ev.getY();
                        phoneHaloImage.setScaleX(1);
                        phoneHaloImage.setScaleY(1);
                        mode = PHONE;
                        lastMode = PHONE;
                        break;

                    case MotionEvent.ACTION_UP:

                        phoneHaloImage.setScaleX(0);
                        phoneHaloImage.setScaleY(0);

                        // Euclidean distance from the down point. For example, a down at (0, 0)
                        // and an up at (30, 40) gives 50 px.
                        int dist = (int) Math.sqrt(Math.pow((phoneStartX - ev.getX()), 2) + Math.pow((
                                (phoneStartY - ev.getY())), 2));

                        // With a PIN, the dialer starts only after the PIN is confirmed, and
                        // showPinEntry's wrapper then closes the lock screen. Without a PIN, the
                        // dialer opens and the unlock completes at once.
                        if (dist > phoneCameraUnlockDistance) {
                            if (pinset) {
                                showPinEntry(new PinEntryView.AbstractPinEntryListener() {
                                    @Override
                                    public void pinConfirmed() {
                                        launchPhone();
                                    }
                                });
                            }
                            else {
                                launchPhone();
                                completeUnlockAnimation();
                            }

                        }
                        else {
                            phoneContainer.setBackgroundColor(Color.TRANSPARENT);
                            returnUnlockAnimation();
                        }
                        // Per-gesture state is cleared for the next drag. lastMode stays PHONE so
                        // a spring-back can still shrink the phone icon.
                        vibrateFlag = false;
                        mode = UNSET;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        int dist2 = (int) Math.sqrt(Math.pow((phoneStartX - ev.getX()), 2) + Math.pow((
                                (phoneStartY - ev.getY())), 2));

                        // The distance is negated because doUnlockAnimation scales icons only for
                        // values of 0 or less, which it treats as upward travel.
                        doUnlockAnimation(dist2 * -1);

                        // Vibrates once when the drag first passes the threshold, and re-arms when
                        // it falls back under.
                        if (!vibrateFlag && dist2 > phoneCameraUnlockDistance) {
                            vibrateFlag = true;
                            vibrate();
                        }
                        else if (vibrateFlag && dist2 < phoneCameraUnlockDistance) {
                            vibrateFlag = false;
                        }
                        break;
                }
                // Consuming every event keeps this button receiving the move and up events of its
                // own drag.
                return true;

            }
        });

        cameraButton = (ImageView) wrapperView.findViewById(R.id.camera_button);
        cameraContainer = (ViewGroup) wrapperView.findViewById(R.id.camera_button_container);
        // Camera drag, with the same distance rules as the phone drag. It differs only in clearing
        // vibrateFlag before deciding and in logging the compared distances.
        cameraButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                MotionEvent event = MotionEvent.obtain(ev);
                final int action = ev.getAction();

                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        mode = CAMERA;
                        lastMode = CAMERA;
                        cameraHaloImage.setScaleX(1);
                        cameraHaloImage.setScaleY(1);
                        cameraStartX = ev.getX();
                        cameraStartY = ev.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                        int dist = (int) Math.sqrt(Math.pow((cameraStartX - ev.getX()), 2) + Math
                                .pow(((cameraStartY - ev.getY())), 2));
                        vibrateFlag = false;

                        if (dist > phoneCameraUnlockDistance) {

                            // Without a PIN, the camera starts and the unlock completes. With a
                            // PIN, the camera starts only after the PIN is confirmed.
                            if (!pinset) {
                                launchCamera();
                                completeUnlockAnimation();
                            }
                            else {
                                showPinEntry(new PinEntryView.AbstractPinEntryListener() {
                                    @Override
                                    public void pinConfirmed() {
                                        launchCamera();
                                    }
                                });
                            }

                            Log.d(LOG_TAG, "should launch camera: compare " +
                                    phoneCameraUnlockDistance + " to " + dist);
                        }
                        else {
                            cameraContainer.setBackgroundColor(Color.TRANSPARENT);
                            returnUnlockAnimation();
                        }
                        // lastMode is left at CAMERA so returnUnlockAnimation shrinks the camera
                        // icon and halo.
                        mode = UNSET;
                        break;

                    case MotionEvent.ACTION_MOVE: {
                        int dist2 = (int) Math.sqrt(Math.pow((cameraStartX - ev.getX()), 2) + Math.pow(
                                ((cameraStartY - ev.getY())), 2));

                        doUnlockAnimation(dist2 * -1);

                        if (!vibrateFlag && dist2 > phoneCameraUnlockDistance) {
                            vibrateFlag = true;
                            vibrate();
                        }
                        else if (vibrateFlag && dist2 < phoneCameraUnlockDistance) {
                            vibrateFlag = false;
                        }
                        break;
                    }
                }

                return true;

            }
        });

        unlockDistance = (int) getResources().getDimension(R.dimen.muse_unlock_distance);

        packagesPager = (NonSwipeableViewPager) wrapperView.findViewById(R.id.packages_pager);

        // Keeps up to two pages on each side of the current one alive, so findViewWithTag can
        // still reach nearby pages.
        packagesPager.setOffscreenPageLimit(2);
        packagesPager.setPageTransformer(true, new MusePageTransformer(this));

        // topMargin is still -1 at this point. calculateTopMargin later pushes the measured value
        // with setTopMarginHeight and sets the adapter on the pager.
        adapter = new PackagesAdapter(getContext(), topMargin);
        adapter.setListener(self);
        adapter.setLockUnlockListener(self);
        adapter.setShowSourceListener(self);
        // The list is handed to the adapter first and the buffered packages are appended
        // afterwards, so the adapter sees them through the same list object. cacheInit then runs
        // over the merged contents.
        if (currentPackages != null) {
            adapter.setPackagesList(currentPackages);
            currentPackages.addAll(initialPackages);
            initialPackages.clear();
            adapter.cacheInit();
        }
        packagesPager.storeAdapter(adapter);

        packagesPager.setOnSwipeOutListener(new NonSwipeableViewPager.OnSwipeOutListener() {
            @Override
            public void onSwipeOutAtEnd() {
                Log.d("swipe Out At End ", "swipe end");
            }

        });

        // On each page selection: the arrow visibility is recomputed, the furthest page is
        // recorded, more packages are requested and the adapter's cache is re-evaluated around the
        // new position.
        packagesPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            // This method will be invoked when the current page is scrolled
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                final boolean refreshenabled = SharedPreferencesUtil.refreshModeEnabled(getContext());

                if (!refreshenabled && position == 0) {
                    upArrowImage.setVisibility(View.GONE);
                }
                else {
                    if (currentPackages == null || !(currentPackages.size() != 0)) {
                        upArrowImage.setVisibility(View.GONE);
                    }
                    else {
                        upArrowImage.setVisibility(View.VISIBLE);
                    }
                }

                // if the last viewed package # is less than the current
                //    set it to the current package.
                if (lastViewedPackage < position) {
                    // The furthest page only grows here. Visiting pages 0, 1, 2 and then going
                    // back to 1 leaves the value at 2.
                    lastViewedPackage = position;
                }

                // load in another package if needed
                if (packageService != null) {
                    packageService.fetchNewPackagesAsync();
                }

                // Lets the adapter adjust what it keeps loaded around the selected position.
                adapter.evalCache(position);

            }

            @Override
            // Called when the scroll state changes:
            // SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING or SCROLL_STATE_SETTLING
            public void onPageScrollStateChanged(int state) {

            }
        });

        overlayView = wrapperView.findViewById(R.id.overlay_view);

        titleText = (TextView) wrapperView.findViewById(R.id.text_title);
        subTitleText = (TextView) wrapperView.findViewById(R.id.text_subtitle);

        // Used only for onFling. Double taps and long presses are switched off, so the other
        // gesture callbacks do nothing.
        final GestureDetectorCompat mDetector = new GestureDetectorCompat(getContext(), this);
        mDetector.setOnDoubleTapListener(null);
        mDetector.setIsLongpressEnabled(false);

        // Main classifier for the overlay. Every event first goes to the gesture detector, then
        // moves decide between forwarding to the pager and driving the unlock drag, and the
        // release settles the outcome.
        overlayView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                MotionEvent event = MotionEvent.obtain(ev);
                mDetector.onTouchEvent(ev);
                boolean upEventFlag = false;

                final int action = ev.getAction();
                switch (action & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:
                        // The obtained copy is kept so it can be relocated and replayed to the
                        // pager if the gesture turns horizontal.
                        startMotionEvent = event;

                        startY = ev.getY();
                        startX = ev.getX();

                        // A tap anywhere on the overlay closes an open settings menu.
                        if (settingsVisible) {
                            hideSettingsMenu();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        upEventFlag = true;
                        break;

                    case MotionEvent.ACTION_MOVE:

                        // angleOf counts 0 degrees as rightward and 90 as upward. Angles strictly
                        // between 0 and 45, or from 315 to 360, switch to horizontal scrolling at
                        // once. Angles from 135 to 225 switch only once the move passes swipeSlop,
                        // because && binds tighter than ||. Example: from (100, 100) to (110, 98),
                        // the angle is about 11.3 degrees, which is horizontal.
                        double angle = angleOf(startX, startY, ev);
                        double dis = getDistance(startX, startY, ev);
                        float yDraggedDistance = ev.getY();

                        // if within bounds of angles and we've traveled far enough to prevent an overslide
                        if ((angle > 0 && angle < 45 || angle <= 360 && angle >= 315 ||
                                (angle <= 225 && angle >= 135 && (dis > swipeSlop))) && mode == UNSET) {
                            mode = HORIZ_SCROLL;
                            // Moves the saved down event to the current point before replaying it,
                            // so the pager's drag starts where the finger is now.
                            startMotionEvent.setLocation(ev.getX(), ev.getY());
                            packagesPager.dispatchTouchEvent(startMotionEvent);
                        }
                        // else we moved far enough in the right direction
                        else if (dis > swipeSlop && mode == UNSET) {

                            sentTouchDown = true;
                            slopY = ev.getY();
                            slopX = ev.getX();
                            mode = UNLOCK_ANIM;
                            lastMode = mode;

                            startMotionEvent.setLocation(slopX, slopY);

                        }
                        // outside the "dead zone" and doing an unlock animation
                        else if (!(dis < swipeSlop) && mode == UNLOCK_ANIM) {

                            // Example: slopY 800, current y 450 and unlockDistance 300 give a
                            // travel of 350, which exceeds 300 and triggers the tick.
                            boolean triggerUnlock = (slopY - ev.getY()) > unlockDistance;
                            if (!vibrateFlag && triggerUnlock) {
                                vibrateFlag = true;
                                vibrate();
                            }
                            else if (vibrateFlag && !triggerUnlock) {
                                vibrateFlag = false;
                            }
                        }
                        break;
                }

                // Makes sure the pager gets one down event before the forwarded moves of a
                // horizontal gesture.
                if (!sentTouchDown && mode == HORIZ_SCROLL) {
                    packagesPager.dispatchTouchEvent(startMotionEvent);
                    sentTouchDown = true;
                }
                // Events are also forwarded while the mode is still UNSET, so plain taps reach the
                // pager's pages.
                if (mode == HORIZ_SCROLL || mode == UNSET) {
                    packagesPager.dispatchTouchEvent(ev);
                }
                if (mode == UNLOCK_ANIM) {
                    // The offset is negative while the finger is above the slop point, which is
                    // the range in which doUnlockAnimation scales the icons.
                    doUnlockAnimation(ev.getY() - slopY);
                    shouldUnlockPhone = ((slopY - ev.getY()) > unlockDistance);
                    if (shouldUnlockPhone) {
                    }
                }

                // On release: past the threshold, a PIN prompt appears (its wrapper unlocks on
                // confirmation), or without a PIN the unlock completes unless a fling already did
                // so. Short of the threshold, the header springs back. The per-gesture flags are
                // then cleared in every case.
                if (upEventFlag) {
                    vibrateFlag = false;
                    if (mode == UNLOCK_ANIM && shouldUnlockPhone) {

                        if (pinset) {
                            showPinEntry(new PinEntryView.AbstractPinEntryListener() {
                                @Override
                                public void pinConfirmed() {
                                }
                            });

                        }
                        else if (!didFling) {
                            completeUnlockAnimation();
                        }
                    }
                    else if (mode == UNLOCK_ANIM && !didFling) {
                        returnUnlockAnimation();
                    }

                    shouldUnlockPhone = false;
                    mode = UNSET;
                    sentTouchDown = false;
                    didFling = false;
                }

                // Returning true keeps the overlay receiving the whole gesture, even after events
                // have been forwarded to the pager.
                return true;
            }

        });

        expandIconContainer = (ViewGroup) wrapperView.findViewById(R.id.expand_icon_container);

        // The settings adapter reports mode changes through refreshModeChanged and unlock requests
        // through doUnlock, both on this view.
        settingsMenu = (ListView) wrapperView.findViewById(R.id.settings_menu);
        LockScreenSettingsListAdapter settingsAdapter = new LockScreenSettingsListAdapter(getContext());
        settingsAdapter.setLockUnlockListener(this);
        settingsMenu.setAdapter(settingsAdapter);
        settingsAdapter.setListener(this);

        // A touch-down on the settings container toggles the menu, with a vibration on opening.
        // Only the down event is consumed.
        settingsContainer.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                MotionEvent event = MotionEvent.obtain(motionEvent);

                // A pointer is down, handle the initial down of that pointer.
                final int action = motionEvent.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    // Push a new finger/pointer down.
                    case MotionEvent.ACTION_DOWN:
                        if (settingsVisible) {
                            hideSettingsMenu();
                        }
                        else {
                            vibrate();
                            showSettingsMenu();
                        }
                        return true;

                }
                return false;

            }
        });

        updateDateTime();
    }

    /**
     * The y axis is flipped so that upward movement counts as positive, and results are mapped
     * into [0, 360). Examples from (100, 100): a point at (100, 50) gives 90 degrees, (50, 100)
     * gives 180 and (100, 150) gives 270.
     */
    public double angleOf(float startX, float startY, MotionEvent event) {
        double deltaY = startY - event.getY();
        double deltaX = event.getX() - startX;
        double result = Math.toDegrees(Math.atan2(deltaY, deltaX));

        return (result < 0) ? (360d + result) : result;
    }

    /**
     * Straight-line distance between the start point and the event, in pixels.
     */
    public double getDistance(float startX, float startY, MotionEvent event) {
        return Math.sqrt(Math.pow((event.getX() - startX), 2) + Math.pow((
                (event.getY() - startY)), 2));
    }

    private void initNotification() {
        // NOTIFICATION LIST
        notificationListView = (RecyclerView) findViewById(R.id.notification_list);
        // Uses the org.solovyev LinearLayoutManager subclass in vertical, non-reversed
        // orientation, with spacing added between items by SpacesItemDecoration.
        LinearLayoutManager layoutManager = new org.solovyev.android.views.llm.LinearLayoutManager(
                getContext(), LinearLayoutManager.VERTICAL, false);
        notificationListView.setLayoutManager(layoutManager);
        notificationListView.addItemDecoration(new SpacesItemDecoration(
                (int) getResources().getDimension(R.dimen.notification_item_divider_size)));

        // populated later
        notificationContainer = (ViewGroup) findViewById(R.id.notification_container);

        // Shown or hidden once here from preferences. hideSettingsMenu, showUIElements and
        // lockscreenOpened apply the same preference again later.
        if (SharedPreferencesUtil.notificationsEnabled(getContext())) {
            notificationContainer.setVisibility(View.VISIBLE);
        }
        else {
            notificationContainer.setVisibility(View.GONE);
        }

        // The adapter is given the notifications list itself. The add and remove methods below
        // change that list and then notify the adapter.
        notificationListAdapter = new NotificationRecyclerAdapter(notifications, getContext());
        notificationListAdapter.setLockUnlockListener(this);
        notificationListView.setAdapter(notificationListAdapter);

        // Attaches touch-driven item handling, defined by SimpleItemTouchHelperCallback over the
        // notification adapter, to the list.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(notificationListAdapter);
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(notificationListView);
    }

    /**
     * Restores the clock text hidden by showSettingsMenu. Notifications return only when the
     * preference allows them.
     */
    private void hideSettingsMenu() {
        settingsMenu.setVisibility(View.GONE);
        settingsVisible = false;
        titleText.setVisibility(View.VISIBLE);
        subTitleText.setVisibility(View.VISIBLE);

        // only show the notifications if we want to be able to see them
        if (SharedPreferencesUtil.notificationsEnabled(getContext())) {
            notificationContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The menu takes the place of the clock and the notifications while it is open.
     */
    private void showSettingsMenu() {
        settingsMenu.setVisibility(View.VISIBLE);
        settingsVisible = true;
        notificationContainer.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        subTitleText.setVisibility(View.GONE);
    }

    private void initSourceView() {
        sourceView = (ViewGroup) findViewById(R.id.source_view);
    }

    /**
     * The close button removes the embedded package view, clears its listener and shows the source
     * popup layer again. The container consumes all touches so they do not reach the pager
     * underneath.
     */
    private void initPackageView() {
        packageViewContainer = (ViewGroup) findViewById(R.id.package_view_container);
        packageViewCloseButton = (ImageView) packageViewContainer.findViewById(R.id.pkg_view_close_button);
        packageViewCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                {
                    Log.d(LOG_TAG, "clicked on the close button");
                    if (currentPackageView != null) {
                        packageViewContainer.removeView(currentPackageView);
                        packageViewContainer.setVisibility(View.GONE);
                        currentPackageView.setExpandCollapseListener(null);
                        currentPackageView = null;
                    }

                    sourceView.setVisibility(View.VISIBLE);
                }
            }
        });

        packageViewContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

    }

    /**
     * The PIN view starts with this instance as its listener until showPinEntry installs a
     * wrapper. The shade consumes touches so nothing behind the PIN prompt reacts.
     */
    private void initPinEntry() {
        pinEntryView = (PinEntryView) findViewById(R.id.pin_entry_view);
        pinEntryView.setPinEntryListener(this);
        pinEntryShade = (ViewGroup) findViewById(R.id.pin_entry_shade);
        pinEntryShade.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The first draw comes after a layout pass, so the margin measurement and the orientation
        // capture are deferred until then.
        if (!didInit) {
            didInit = true;

            calculateTopMargin();

            currentOrientation = getResources().getConfiguration().orientation;
        }
    }

    /**
     * Registers a global layout listener that computes the pager's top margin as the container
     * height minus the info bar and the action button heights. For example, 1920 - 200 - 120 gives
     * 1600 px.
     */
    protected void calculateTopMargin() {
        wrapperView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        float bottomBarHeight = getResources().getDimension(R.dimen.action_button_height);
                        float infoBarHeight = getResources().getDimension(R.dimen.bar_height);

                        ViewGroup container = (ViewGroup) self.wrapperView.findViewById(R.id.container);

                        // The info container's x position is captured once, at the first layout
                        // that reaches this point.
                        if (xLocal == 0) {
                            xLocal = lockscreenInfoContainer.getX();
                        }

                        float height = container.getHeight();
                        float newMargin = height - infoBarHeight - bottomBarHeight;

                        // The listener stays registered until a layout yields a margin different
                        // from the stored one, and is removed only after it has been applied.
                        if (newMargin != topMargin) {
                            topMargin = newMargin;
                            if (adapter == null) {
                                adapter.setListener(self);
                                adapter.setLockUnlockListener(self);
                                adapter.setShowSourceListener(self);
                                if (currentPackages != null) {
                                    adapter.setPackagesList(currentPackages);
                                    currentPackages.addAll(initialPackages);
                                    initialPackages.clear();
                                    packagesPager.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                }
                                packagesPager.storeAdapter(adapter);
                                packagesPager.getAdapter().notifyDataSetChanged();
                            }
                            else {
                                // Pushes the new margin and reattaches the adapter so the pages
                                // are rebuilt with it.
                                adapter.setTopMarginHeight(topMargin);
                                packagesPager.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }
                            wrapperView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                    }
                });

        updateDateTime();
    }

    /**
     * NEW_TASK is set because the dialer is started from a view's context rather than from an
     * activity task, and NO_ANIMATION suppresses the transition.
     */
    private void launchPhone() {
        Intent i = new Intent(Intent.ACTION_DIAL, null);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getContext().startActivity(i);
    }

    /**
     * Finds the activity that handles image capture and starts that component as a launcher MAIN
     * intent. If nothing resolves, or the start throws, the exception is only logged.
     */
    private void launchCamera() {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            ResolveInfo mInfo = getContext().getPackageManager().resolveActivity(i, 0);
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(mInfo.activityInfo.packageName,
                    mInfo.activityInfo.name));
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
        catch (Exception e) {
            Log.i(LOG_TAG, "Unable to launch camera: " + e);
        }
    }

    private void evalCollapseExpandIndicator(int position) {
        final boolean refreshenabled = SharedPreferencesUtil.refreshModeEnabled(getContext());
        int idx = 0;
        if (!refreshenabled) {
            int i = idx + 1;
        }
    }

    private void doPhoneAnimation(float dragDistance) {
        final android.graphics.drawable.Drawable d = phoneButton.getDrawable();
    }

    private void doCameraAnimation(float dragDistance) {

    }

    /**
     * Completes the unlock with zero velocity.
     */
    private void completeUnlockAnimation() {
        completeUnlockAnimation(0f);
    }

    /**
     * Broadcasts "museFinishActivity", then hides the view. On API 18 and below it is removed from
     * the window manager, but only if it is shown; newer versions just set it to GONE.
     * Notifications are cleared afterwards if the preference asks for it.
     */
    public void hideLockscreen() {
        winManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        handleShareEvents = false;

        Context context = getContext().getApplicationContext();
        context.sendBroadcast(new Intent("museFinishActivity"));

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (wrapperView.isShown()) {
                winManager.removeView(wrapperView);
            }
        }
        else {
            setVisibility(View.GONE);
        }

        if (SharedPreferencesUtil.shouldClearAfterUnlock(getContext())) {
            resetNotifications();
        }
    }

    /**
     * Without a PIN, the unlock is reported and the overlay is hidden at once, and velocity is not
     * used. With a PIN, the PIN view is shown and the header and notifications slide from dragDiff
     * to velocity / 2 over 300 ms, staying there afterwards. A fling of -3000 px/s ends at -1500
     * px.
     */
    private void completeUnlockAnimation(float velocity) {

        if (!pinset) {
            pinEntryView.setVisibility(View.GONE);
            unlockListener.didUnlock();

            winManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

            hideLockscreen();

            if (!enableStatus) {
                winManager.removeView(statusOverlay);
            }
        }
        else {
            pinEntryView.setVisibility(View.VISIBLE);

            TranslateAnimation translation = new TranslateAnimation(0, 0, dragDiff, velocity /
                    2);
            translation.setDuration(300);
            translation.setFillAfter(true);

            lockscreenInfoContainer.startAnimation(translation);
            notificationContainer.startAnimation(translation);
        }

    }

    private void unlockFromPin() {
        hideLockscreen();
        showUIElements();

        unlockListener.didUnlock();
        if (!enableStatus) {
            winManager.removeView(statusOverlay);
        }
    }

    /**
     * Springs the header back to rest after a drag that fell short. The spring starts at 0 and
     * moves to dragDiff, and each update uses dragDiff - value, so the offset runs from dragDiff
     * back to 0. Example: with dragDiff -150 and unlockDistance 300, the alpha goes from 0 at the
     * start to 1 at the end.
     */
    private void returnUnlockAnimation() {
        final boolean refreshenabled = SharedPreferencesUtil.refreshModeEnabled(getContext());
        TextView packageText = null;
        TextView sourceText = null;
        ImageView sourceImage = null;
        ImageView shopImage = null;
        final PackageView finalPkgView;

        // The default page has no package text, so only the clock, setup text and ellipse are
        // faded back.
        if (!refreshenabled && packagesPager.getCurrentItem() == 0) {
            finalPkgView = null;
        }
        else {
            View page = packagesPager.findViewWithTag(Integer.toString(packagesPager.getCurrentItem()));

            PackageView pkgView = null;
            if (page != null && (page instanceof PackageView)) {
                pkgView = (PackageView) page;
            }

            if (pkgView != null) {
                packageText = (TextView) pkgView.findViewById(R.id.package_title_text);
                sourceText = (TextView) pkgView.findViewById(R.id.source_avatar_name);
                sourceImage = (ImageView) pkgView.findViewById(R.id.source_avatar_image);
                shopImage = (ImageView) pkgView.findViewById(R.id.shop_image);
            }
            finalPkgView = pkgView;
        }

        SpringSystem springSystem = SpringSystem.create();
        Spring spring = springSystem.createSpring();
        final TextView packageTextView = packageText;
        final TextView sourceTextView = sourceText;
        final ImageView sourceImageView = sourceImage;
        final ImageView shopImageView = shopImage;
        spring.addListener(new SimpleSpringListener() {

            @Override
            public void onSpringUpdate(Spring spring) {
                float value = (float) spring.getCurrentValue();

                float offset = (dragDiff - value);
                lockscreenInfoContainer.setTranslationY(offset);
                notificationContainer.setTranslationY(offset);

                // Fades are restored only when a package page was found, or when the current page
                // is the default page.
                if (finalPkgView != null || (!refreshenabled && packagesPager.getCurrentItem() == 0)) {

                    float alpha = 1 + ((dragDiff - value) * ((float) MULTIPLIER)) /
                            ((float) unlockDistance);
                    if (alpha < 0) {
                        alpha = 0;
                    }

                    // The four package views are looked up together, so checking one of them
                    // stands for all.
                    if (packageTextView != null) {
                        packageTextView.setAlpha(alpha);
                        sourceTextView.setAlpha(alpha);
                        sourceImageView.setAlpha(alpha);
                        shopImageView.setAlpha(alpha);
                        upArrowImage.setAlpha(alpha);
                    }

                    setupText.setAlpha(alpha);
                    ellipseImage.setAlpha(alpha);
                    titleText.setAlpha(alpha);
                    subTitleText.setAlpha(alpha);
                }

                // The same curve doUnlockAnimation uses, applied to the shrinking offset. An
                // offset of -150 at a distance of 300 gives 1 + 2 * (-150) / 300 * (-0.5) = 1.5,
                // which is the cap.
                float upscaleDist = 1 + (((float) MULTIPLIER) * (dragDiff - value) / ((float) unlockDistance)) *
                        (1f - ICON_SCALE_FACTOR);
                if (upscaleDist > ICON_SCALE_FACTOR) {
                    upscaleDist = ICON_SCALE_FACTOR;
                }
                // The same offset gives 1 + 2 * (-150) / 300 = 0 for icons that shrank during the
                // drag, so they grow back to 1 as the offset reaches 0.
                float downscale = 1 + ((dragDiff - value) * (float) MULTIPLIER) /
                        ((float) unlockDistance);

                if (downscale < 0) {
                    downscale = 0;
                }

                // haloScale starts at the halo's scale for the current drag and shrinks to 0 with
                // the spring. With dragDiff -75 and unlockDistance 300, haloCurrentScale is 1.25,
                // so haloScale runs from 1.25 down to 0.
                float haloCurrentScale = Math.min(ICON_SCALE_FACTOR, 1 + (((float) MULTIPLIER) * dragDiff / ((float) unlockDistance)) * (1f - ICON_SCALE_FACTOR));
                float haloScale = ((dragDiff - value) * haloCurrentScale) / dragDiff;
                if (downscale < 0) {
                    downscale = 0;
                }
                // lastMode decides which icon was growing: the lock for an overlay drag, the phone
                // or camera for a button drag. The other icons return from their shrunken scale.
                if (lastMode == UNLOCK_ANIM) {
                    scaleLock(upscaleDist);
                    scaleCamera(downscale);
                    scalePhone(downscale);
                }
                else if (lastMode == PHONE) {
                    scalePhone(upscaleDist);
                    scalePhoneHalo(haloScale);
                    scaleLock(downscale);
                    scaleCamera(downscale);
                }

                else if (lastMode == CAMERA) {
                    scaleCamera(upscaleDist);
                    scaleCameraHalo(haloScale);
                    scaleLock(downscale);
                    scalePhone(downscale);
                }

            }

        });

        // haloScale divides by dragDiff, and a zero end value would give the spring no travel, so
        // a tiny non-zero value is used instead.
        if (dragDiff == 0) {
            dragDiff = 0.01f;
        }

        // Clamping stops the spring from overshooting past dragDiff, which would push the header
        // below its rest position.
        spring.setOvershootClampingEnabled(true);
        // Tension 200 and friction 10. Setting the end value starts the motion.
        spring.setSpringConfig(new SpringConfig(200, 10));
        spring.setEndValue(dragDiff);

        // Resets the button scales at once. The spring updates then rescale them frame by frame.
        phoneButton.setScaleX(1);
        phoneButton.setScaleY(1);
        cameraButton.setScaleX(1);
        cameraButton.setScaleY(1);
    }

    /**
     * Maps a drag offset to icon scales, header translation and text alpha. Negative values mean
     * upward travel. Example with pixels 300: an offset of -75 gives an upscale of 1.25, a
     * downscale of 0.5 and an alpha of 0.5.
     */
    private void doUnlockAnimation(float dragDistance) {
        float finalDragDistance = dragDistance;

        int pixels = (int) getResources().getDimension(R.dimen.muse_unlock_distance);
        // Icons are scaled only for upward or zero offsets. Positive offsets leave the icon scales
        // untouched.
        if (dragDistance <= 0) {
            float upscale = 1 + (((float) MULTIPLIER) * dragDistance) / ((float) pixels) *
                    (1f - ICON_SCALE_FACTOR);

            if (upscale > ICON_SCALE_FACTOR) {
                upscale = ICON_SCALE_FACTOR;
            }

            float downscale = 1 + (((float) MULTIPLIER) * dragDistance) / ((float) pixels);

            if (downscale < 0) {
                downscale = 0;
            }
            // mode selects which icon grows with the drag. In camera and phone mode its halo grows
            // too, while the other two icons shrink.
            if (mode == UNLOCK_ANIM) {
                scaleLock(upscale);
                scaleCamera(downscale);
                scalePhone(downscale);
            }
            else if (mode == CAMERA) {
                scaleCameraHalo(upscale);
                scaleCamera(upscale);
                scaleLock(downscale);
                scalePhone(downscale);
            }
            else if (mode == PHONE) {
                scalePhone(upscale);
                scalePhoneHalo(upscale);
                scaleCamera(downscale);
                scaleLock(downscale);
            }
        }
        // A downward drag is clamped to 0 so the header never moves below its rest position.
        if (dragDistance >= 0) {
            finalDragDistance = 0;
        }

        // Stored for returnUnlockAnimation and for the PIN translate in completeUnlockAnimation,
        // which both start from this offset.
        dragDiff = finalDragDistance;
        lockscreenInfoContainer.setTranslationY(finalDragDistance);
        notificationContainer.setTranslationY(finalDragDistance);

        final boolean refreshenabled = SharedPreferencesUtil.refreshModeEnabled(getContext());
        // On the default page, only the clock, setup text and ellipse fade. On a package page, its
        // title, source and shop views fade as well.
        if (!refreshenabled && packagesPager.getCurrentItem() <= 0) {
            if (!refreshenabled) {
                // Example: an offset of -100 with 300 pixels gives 1 - 200 / 300 ≈ 0.33.
                float alpha = 1 + ((float) (MULTIPLIER) * (finalDragDistance)) / ((float) pixels);
                if (alpha < 0) {
                    alpha = 0;
                }
                titleText.setAlpha(alpha);
                subTitleText.setAlpha(alpha);
                lastUnlockAlpha = alpha;
                setupText.setAlpha(alpha);
                ellipseImage.setAlpha(alpha);
            }
        }
        else {
            View page = packagesPager.findViewWithTag(Integer.toString(packagesPager.getCurrentItem()));
            if (page != null && (page instanceof PackageView)) {
                PackageView pkgView = (PackageView) page;
                if (pkgView != null) {
                    final TextView packageText = (TextView) pkgView.findViewById(R.id.package_title_text);

                    final TextView sourceText = (TextView) pkgView.findViewById(R.id.source_avatar_name);
                    final ImageView sourceImage = (ImageView) pkgView.findViewById(R.id.source_avatar_image);
                    final ImageView shopImage = (ImageView) pkgView.findViewById(R.id.shop_image);
                    float alpha = 1 + ((float) (MULTIPLIER) * (finalDragDistance)) / ((float) pixels);
                    if (alpha < 0) {
                        alpha = 0;
                    }
                    packageText.setAlpha(alpha);
                    sourceText.setAlpha(alpha);
                    sourceImage.setAlpha(alpha);
                    shopImage.setAlpha(alpha);
                    upArrowImage.setAlpha(alpha);
                    setupText.setAlpha(alpha);
                    ellipseImage.setAlpha(alpha);
                    titleText.setAlpha(alpha);
                    subTitleText.setAlpha(alpha);
                    lastUnlockAlpha = alpha;
                }
            }
        }
    }

    /**
     * Called by package pages when their details begin to collapse. Only the action buttons come
     * back here; the rest returns in collapseDetailsFinished.
     */
    @Override
    public void collapseDetails() {
        lockscreenActionsContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void collapseDetailsFinished() {
        // Restores what expandDetails hid and re-enables paging. The notifications are shown here
        // without checking the preference.
        lockscreenInfoContainer.setVisibility(View.VISIBLE);
        detailsExpanded = false;
        adapter.setDetailsExpanded(false);
        overlayView.setVisibility(View.VISIBLE);
        packagesPager.setEnableSwipe(true);
        expandIconContainer.setVisibility(View.VISIBLE);

        notificationContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Locks the pager and hides the header, the actions and the overlay, so the expanded page
     * takes all touches.
     */
    @Override
    public void expandDetails() {
        packagesPager.setEnableSwipe(false);
        lockscreenActionsContainer.setVisibility(View.GONE);
        lockscreenInfoContainer.setVisibility(View.GONE);
        adapter.setDetailsExpanded(true);
        overlayView.setVisibility(View.GONE);
        expandIconContainer.setVisibility(View.GONE);
        notificationContainer.setVisibility(View.GONE);
    }

    @Override
    public void expandDetailsFinished() {
        detailsExpanded = true;
        adapter.setDetailsExpanded(true);
    }

    /**
     * Only onFling acts on gestures here. The other detector callbacks return false or do nothing.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {

        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float xVelocity, float yVelocity) {

        // Only flings during an unlock drag count. They must be upward, since negative y is up,
        // and faster than 1000 px/s.
        if (mode == UNLOCK_ANIM) {
            if (yVelocity < -1000.0f) {
                didFling = true;

                // With a PIN, the header and notifications are hidden and the pin entry shown;
                // after confirmation the wrapper in showPinEntry dismisses the lock screen.
                if (pinset) {
                    if (lastUnlockAlpha >= 0) {
                        lockscreenInfoContainer.setVisibility(View.GONE);
                        notificationContainer.setVisibility(View.GONE);
                        titleText.setVisibility(View.GONE);
                        subTitleText.setVisibility(View.GONE);
                    }
                    notificationContainer.setVisibility(View.GONE);

                    showPinEntry(new PinEntryView.AbstractPinEntryListener() {
                        @Override
                        public void pinConfirmed() {
                        }

                        @Override
                        public void pinFailed() {
                            Log.d(LOG_TAG, "wrong pin");
                        }
                    });

                    notificationContainer.setVisibility(View.GONE);
                }
                else {
                    // Without a PIN, unlocks at once. didFling stops the overlay's up handler from
                    // completing or springing back again.
                    completeUnlockAnimation(yVelocity);
                }
            }

        }

        return true;
    }

    @Override
    public void didUnlock() {
    }

    @Override
    public void didLock() {
        unlockListener.didUnlock();
    }

    @Override
    public boolean doUnlock(final PinEntryListener pinListener) {
        if (pinset) {
            showPinEntry(new PinEntryView.AbstractPinEntryListener() {
                @Override
                public void pinConfirmed() {
                    pinListener.pinConfirmed();
                }

                public void pinFailed() {
                    super.pinFailed();
                }

                public void pinCancelled() {
                    pinListener.pinCancelled();
                }
            });
        }
        else {
            pinListener.pinConfirmed();
            completeUnlockAnimation();
        }
        return false;
    }

    @Override
    public void pinConfirmed() {
        closePinEntryAndUnlock();
    }

    /**
     * The lock screen is hidden and its chrome restored before the pin view and its shade go
     * away; the listener hears didUnlock last.
     */
    private void closePinEntryAndUnlock() {
        if (!enableStatus) {
            winManager.removeView(statusOverlay);
        }

        hideLockscreen();
        showUIElements();
        pinEntryView.setVisibility(View.GONE);
        pinEntryShade.setVisibility(View.GONE);
        pinShowing = false;

        unlockListener.didUnlock();
    }

    @Override
    public void pinFailed() {
        Log.d(LOG_TAG, "ping failed");
    }

    @Override
    public void pinCancelled() {
        // Hides the PIN shade and restores the chrome without unlocking.
        hidePinEntry();
    }

    /**
     * Wraps the caller's listener so that a confirmation runs the caller first and then unlocks,
     * and a cancel runs the caller first and then hides the prompt. The PIN view is cleared before
     * it is shown.
     */
    private void showPinEntry(final PinEntryListener listener) {
        pinEntryView.setPinEntryListener(new PinEntryView.AbstractPinEntryListener() {
            @Override
            public void pinConfirmed() {
                listener.pinConfirmed();
                closePinEntryAndUnlock();
            }

            @Override
            public void pinCancelled() {
                listener.pinCancelled();
                hidePinEntry();
            }
        });
        pinEntryView.reset();
        pinEntryView.setVisibility(View.VISIBLE);
        pinEntryShade.setVisibility(View.VISIBLE);
        hideUIElements();
        // Resets the drag visuals and gesture state while the chrome is hidden, so nothing is left
        // half-faded or scaled when the PIN closes.
        reInitUIChrome();
        // reInitUIChrome ends with hideSettingsMenu, which makes the clock, and possibly the
        // notifications, visible again, so they are hidden once more here.
        notificationContainer.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        subTitleText.setVisibility(View.GONE);

        pinShowing = true;
    }

    private void hidePinEntry() {
        pinShowing = false;

        pinEntryShade.setVisibility(View.GONE);
        showUIElements();
    }

    /**
     * Puts every drag effect back at rest: alphas at 1, icons at scale 1, halos at 0 and no
     * translation. It also clears the gesture coordinates and modes, then shows the current
     * package page's text.
     */
    public void reInitUIChrome() {

        upArrowImage.setAlpha(1);
        setupText.setAlpha(1);
        ellipseImage.setAlpha(1);
        titleText.setAlpha(1);
        subTitleText.setAlpha(1);

        scaleCamera(1);
        scaleCameraHalo(0);
        scaleLock(1);
        scalePhone(1);
        scalePhoneHalo(0);
        lockscreenInfoContainer.setTranslationY(0);
        notificationContainer.setTranslationY(0);

        hideSettingsMenu();

        startY = 0;
        startX = 0;
        cameraStartX = 0;
        cameraStartY = 0;
        phoneStartX = 0;
        phoneStartY = 0;
        dragDiff = 0;
        mode = UNSET;
        lastMode = UNSET;
        didFling = false;
        shouldUnlockPhone = false;

        final boolean refreshenabled = SharedPreferencesUtil.refreshModeEnabled(getContext());

        // Page 0 in non-refresh mode is the default page, so only real package pages are asked to
        // show their text.
        if (refreshenabled || packagesPager.getCurrentItem() != 0) {
            View page = packagesPager.findViewWithTag(Integer.toString(packagesPager.getCurrentItem()));

            PackageView pkgView = null;
            if (page instanceof PackageView) {
                pkgView = (PackageView) page;

                if (pkgView != null) {
                    pkgView.showText();
                }
            }

        }
    }

    /**
     * Hides all chrome for the PIN prompt and switches the current package page to PINENTRY mode.
     */
    private void hideUIElements() {
        lockscreenInfoContainer.setVisibility(View.GONE);
        notificationContainer.setVisibility(View.GONE);
        lockIcon.setVisibility(View.GONE);
        cameraButton.setVisibility(View.GONE);
        phoneButton.setVisibility(View.GONE);
        upArrowImage.setVisibility(View.GONE);
        setupText.setVisibility(View.GONE);
        ellipseImage.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        subTitleText.setVisibility(View.GONE);

        final boolean refreshenabled = SharedPreferencesUtil.refreshModeEnabled(getContext());

        if (!refreshenabled && packagesPager.getCurrentItem() == 0) {
            Log.d(LOG_TAG, "current item background from hideUI elements");
        }
        else {
            View page = packagesPager.findViewWithTag(Integer.toString(packagesPager.getCurrentItem()));

            PackageView pkgView = null;
            if (page != null && (page instanceof PackageView)) {
                pkgView = (PackageView) page;
                if (pkgView != null) {
                    final TextView packageText = (TextView) pkgView.findViewById(R.id.package_title_text);
                    final TextView sourceText = (TextView) pkgView.findViewById(R.id.source_avatar_name);
                    final ImageView sourceAvatarImage = (ImageView) pkgView.findViewById(R.id.source_avatar_image);
                    final ImageView shopImage = (ImageView) pkgView.findViewById(R.id.shop_image);
                    packageText.setVisibility(View.GONE);
                    sourceText.setVisibility(View.GONE);
                    pkgView.setMode(PackageView.PINENTRY);
                }
            }

        }
    }

    /**
     * Makes every piece of chrome visible, then hides the arrow again on the default page or when
     * there are no packages. On a package page it restores the text at full alpha, shows the shop
     * icon only if there are products, and returns the page to COLLAPSED mode.
     */
    private void showUIElements() {
        lockscreenInfoContainer.setVisibility(View.VISIBLE);

        if (SharedPreferencesUtil.notificationsEnabled(getContext())) {
            notificationContainer.setVisibility(View.VISIBLE);
        }

        packagesPager.setEnableSwipe(true);
        lockscreenActionsContainer.setVisibility(View.VISIBLE);
        lockscreenInfoContainer.setVisibility(View.VISIBLE);
        adapter.setDetailsExpanded(false);
        overlayView.setVisibility(View.VISIBLE);
        expandIconContainer.setVisibility(View.VISIBLE);
        lockIcon.setVisibility(View.VISIBLE);
        cameraButton.setVisibility(View.VISIBLE);
        phoneButton.setVisibility(View.VISIBLE);
        upArrowImage.setVisibility(View.VISIBLE);
        ellipseImage.setVisibility(View.VISIBLE);
        setupText.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        subTitleText.setVisibility(View.VISIBLE);

        final boolean refreshenabled = SharedPreferencesUtil.refreshModeEnabled(getContext());

        if ((!refreshenabled && packagesPager.getCurrentItem() == 0) ||
                (currentPackages == null || !(currentPackages.size() != 0))) {
            upArrowImage.setVisibility(View.GONE);
        }
        else {
            View page = packagesPager.findViewWithTag(Integer.toString(packagesPager.getCurrentItem()));

            PackageView pkgView = null;
            if (page != null && (page instanceof PackageView)) {
                pkgView = (PackageView) page;
                if (pkgView != null) {
                    final TextView packageText = (TextView) pkgView.findViewById(R.id.package_title_text);
                    final TextView sourceText = (TextView) pkgView.findViewById(R.id.source_avatar_name);
                    final ImageView sourceImage = (ImageView) pkgView.findViewById(R.id.source_avatar_image);
                    final ImageView shopImage = (ImageView) pkgView.findViewById(R.id.shop_image);

                    sourceImage.setVisibility(View.VISIBLE);
                    packageText.setVisibility(View.VISIBLE);
                    packageText.setAlpha(1f);
                    sourceText.setVisibility(View.VISIBLE);
                    sourceText.setAlpha(1f);
                    sourceImage.setAlpha(1f);
                    if (pkgView.hasProducts()) {
                        shopImage.setVisibility(View.VISIBLE);
                        shopImage.setAlpha(1f);
                    }
                    pkgView.setMode(PackageView.COLLAPSED);
                }
            }

            packagesPager.invalidate();
        }
    }

    /**
     * Resets state after the lock screen closes. An open PIN prompt is dismissed along with any
     * expanded details, and on a package page the page is reset and the pager jumps to the first
     * item.
     */
    public void reinitLockscreenClosed() {
        if (pinShowing) {
            hidePinEntry();
            collapseDetails();
            collapseDetailsFinished();
        }

        final boolean refreshenabled = SharedPreferencesUtil.refreshModeEnabled(getContext());

        if (refreshenabled || packagesPager.getCurrentItem() != 0) {
            View page = packagesPager.findViewWithTag(Integer.toString(packagesPager.getCurrentItem()));

            PackageView pkgView = null;
            if (page != null && (page instanceof PackageView)) {
                pkgView = (PackageView) page;
                if (pkgView != null) {
                    pkgView.resetUI();
                }
            }

            if (adapter != null && adapter.getCount() > 0) {
                // Posted through the handler, so the jump to item 0 and the refresh run after the
                // current work on that thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        packagesPager.setCurrentItem(0, false);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Re-reads the PIN preference and the PIN each time the screen opens. Notifications stay
     * hidden while a PIN prompt is up, and any open source popup or embedded package view is taken
     * down.
     */
    public void lockscreenOpened() {
        handleShareEvents = false;
        pinset = SharedPreferencesUtil.pinEntryEnabled(getContext());
        pinEntryView.updatePin();

        if (!pinShowing && SharedPreferencesUtil.notificationsEnabled(getContext())) {
            notificationContainer.setVisibility(View.VISIBLE);
        }
        else {
            notificationContainer.setVisibility(View.GONE);
        }

        if (popupSourceDetailsView != null) {
            sourceView.removeView(popupSourceDetailsView);
            popupSourceDetailsView.setVisibility(View.GONE);
        }
        if (currentPackageView != null) {
            packageViewContainer.removeView(currentPackageView);
            packageViewContainer.setVisibility(View.GONE);
        }

    }

    public void updateOrientation(int newOrientation) {
        // Acts only on a real change, and recalculates only after the first draw. Expanded details
        // are collapsed so the layout is rebuilt from the collapsed state.
        if (newOrientation != currentOrientation) {
            currentOrientation = newOrientation;

            if (didInit) {
                calculateTopMargin();

                if (detailsExpanded) {
                    collapseDetails();
                    collapseDetailsFinished();
                }
            }
        }
    }

    // NOTIFICATION CENTER
    public void removeNotification(MuseNotification notification) {
        // A summary drops its group's bookkeeping entirely. A child is removed from its group list
        // by equals. The flat list match is by id plus package name, for both.
        boolean isSummary = notification.isSummary;
        String groupKey = notification.groupKey;

        // if its a summary item
        if (isSummary && groupKey != null) {
            // remove it from the group hash last
            groupToNotificationList.remove(groupKey);
            groupNotificationHash.remove(groupKey);
        }
        // if its NOT a summary item and a regular group item
        else if (groupKey != null) {
            if (groupToNotificationList.containsKey(groupKey)) {
                groupToNotificationList.get(groupKey).remove(notification);
            }
        }

        removeNotificationFromList(notification);
    }

    /**
     * A summary replaces its known children in the flat list and blocks later children of that
     * group. Ungrouped notifications, and children of groups without a summary, are added or
     * replaced by id. A summary with a null group key matches neither branch and is ignored.
     */
    public void addNotification(MuseNotification notification) {
        boolean isSummary = notification.isSummary;
        String groupKey = notification.groupKey;

        // if its a summary item
        if (isSummary && groupKey != null) {
            groupNotificationHash.put(groupKey, notification);
            // remove the other ones from the list

            // check the group hash, remove the list of existing notifications
            if (groupToNotificationList.containsKey(groupKey)) {
                ArrayList<MuseNotification> existingNotifications = groupToNotificationList.get(groupKey);
                for (MuseNotification sbn : existingNotifications) {
                    removeNotificationFromList(sbn);
                }
                groupToNotificationList.remove(groupKey);
            }

            addOrReplaceNotification(notification);

        }
        // if its NOT a summary item and a regular group item
        else if (!isSummary) {

            // if no group key, add to the list.
            if (groupKey == null || groupKey.trim().length() <= 0) {
                addOrReplaceNotification(notification);
            }
            //            if the list of notifications in the group doesnt contain a "summary" row.
            else {

                // if we dont have the summary version already
                if (!groupNotificationHash.containsKey(groupKey)) {
                    // if our group hash has the item already (holds the notifications we currently know about)
                    if (groupToNotificationList.containsKey(groupKey)) {

                        // check if it's already in the list based on id
                        boolean exists = false;

                        ArrayList<MuseNotification> existList = groupToNotificationList.get(groupKey);
                        for (MuseNotification existingNotification : existList) {

                            String id1 = genNotificationId(existingNotification);
                            String id2 = genNotificationId(notification);

                            if (id1.equals(id2)) {
                                exists = true;
                                break;
                            }
                        }

                        // A duplicate id is not added to the group list twice, but
                        // addOrReplaceNotification below still updates its row.
                        if (!exists) {
                            existList.add(notification);
                        }
                    }
                    // else, add it to the list
                    else {
                        ArrayList<MuseNotification> newList = new ArrayList<MuseNotification>();
                        newList.add(notification);
                        groupToNotificationList.put(groupKey, newList);
                    }

                    // a regular notification update to the group (will be overwritten if summary item)
                    addOrReplaceNotification(notification);
                }
            }
        }

    }

    /**
     * Builds the match key by concatenating the numeric id with the package name. For example, id
     * 7 from package "pkg" gives "7pkg". A null package gives just "7".
     */
    private String genNotificationId(MuseNotification notification) {
        String packagePart = "";
        String idPart = Integer.toString((notification).id);

        if (notification.packageName != null) {
            packagePart = notification.packageName;
        }

        return idPart + packagePart;
    }

    private boolean removeNotificationFromList(MuseNotification notification) {
        boolean removed = false;

        // Stops after the first match, so a removal happens at most once and iteration does not
        // continue over the list it has just changed.
        for (MuseNotification existing : notifications) {

            String id1 = genNotificationId(existing);
            String id2 = genNotificationId(notification);

            if (id1.equals(id2)) {
                notifications.remove(existing);
                notificationListAdapter.notifyDataSetChanged();
                removed = true;
                break;
            }
        }

        return removed;
    }

    /**
     * A match is replaced in place, keeping its row position. Anything new is inserted at index 0.
     * Returns true only if an entry was replaced.
     */
    private boolean addOrReplaceNotification(MuseNotification notification) {
        boolean replaced = false;

        for (int i = 0; i < notifications.size(); i++) {
            String id1 = genNotificationId(notifications.get(i));
            String id2 = genNotificationId(notification);

            if (id1.equals(id2)) {
                // replace.
                notifications.set(i, notification);
                notificationListAdapter.notifyDataSetChanged();
                replaced = true;
                break;
            }
        }

        if (!replaced) {
            notifications.add(0, notification);
            notificationListAdapter.notifyDataSetChanged();
        }

        return replaced;
    }

    /**
     * Replaces both group tables and empties the flat list, so the adapter is notified once with
     * no rows.
     */
    public void resetNotifications() {
        groupNotificationHash = null;
        groupNotificationHash = new Hashtable<String, MuseNotification>();

        groupToNotificationList = null;
        groupToNotificationList = new Hashtable<String, ArrayList<MuseNotification>>();

        notifications.removeAll(notifications);
        notificationListAdapter.notifyDataSetChanged();
    }

    // PACKAGES
    public List<MusePackage> getCurrentPackages() {
        return currentPackages;
    }

    /**
     * Counts the packages after the furthest viewed page, including buffered ones. Refresh mode: 5
     * current, 2 buffered and last viewed 2 give 7 - 3 = 4. Otherwise position 0 is the default
     * page, so the same numbers give 7 - 2 = 5.
     */
    public int getUnseenPackagesCount() {
        final boolean refreshenabled = SharedPreferencesUtil.refreshModeEnabled(getContext());
        if (refreshenabled) {
            return (currentPackages.size() + initialPackages.size()) - (lastViewedPackage + 1);
        }
        else {
            return (currentPackages.size() + initialPackages.size()) - lastViewedPackage;
        }
    }

    /**
     * Removes viewed packages from the front of the list and resets tracking. Nothing happens
     * before a page has been viewed or while the list is empty.
     */
    public void trimPackageList() {
        if (lastViewedPackage >= 0 && currentPackages.size() > 0) {
            Log.d(LOG_TAG, "last viewd package num: " + lastViewedPackage);
            Log.d(LOG_TAG, "pkgsize before: " + currentPackages.size());

            final boolean refreshenabled = SharedPreferencesUtil.refreshModeEnabled(getContext());

            if (refreshenabled) {
                Log.d(LOG_TAG, "sublit start:" + lastViewedPackage + " end: " + currentPackages.size());
            }
            else {
                Log.d(LOG_TAG, "sublit start:" + (lastViewedPackage + 1) + " end: " + (currentPackages.size() - 1));
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (refreshenabled) {
                        // Refresh mode drops positions 0 through lastViewedPackage. For example,
                        // last viewed 2 out of 5 packages leaves 2.
                        currentPackages.subList(0, lastViewedPackage + 1).clear();
                        adapter.setPackagesList(currentPackages);
                        packagesPager.setCurrentItem(0, false);
                        adapter.notifyDataSetChanged();

                        packagesPager.setCurrentItem(0, false);
                        packagesPager.storeAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                    else {
                        // With the default page at position 0, lastViewedPackage pages cover one
                        // fewer package, so only that many are dropped, and none when it is 0.
                        if (lastViewedPackage > 0) {
                            currentPackages.subList(0, lastViewedPackage).clear();
                            adapter.setPackagesList(currentPackages);
                            packagesPager.setCurrentItem(0, false);
                            adapter.notifyDataSetChanged();

                            packagesPager.setCurrentItem(0, false);
                            packagesPager.storeAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // The adapter is told how far indices shifted, and its cache is rebuilt from
                    // position 0. Tracking then restarts at -1.
                    int lastViewedDiff = lastViewedPackage + 1;
                    adapter.updateIndices(lastViewedDiff);
                    adapter.evalCache(0);

                    lastViewedPackage = -1;
                    packagesPager.invalidate();
                }
            });
        }
    }

    public void updatePackages(final List<MusePackage> newPackages) {
        // Appends are posted to the handler when an adapter exists. Otherwise the batch waits in
        // initialPackages until an adapter receives currentPackages. A null list is ignored.
        if (newPackages != null) {
            if (adapter != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentPackages.addAll(newPackages);
                        adapter.notifyDataSetChanged();

                        // The adapter's cache is initialised only when the batch actually added
                        // packages.
                        if (newPackages.size() > 0) {
                            adapter.cacheInit();
                        }

                    }
                });
            }
            else {
                initialPackages.addAll(newPackages);
            }
        }
    }

    private void updateAdapterOnUIThread(final List<MusePackage> newPackages) {
        if (adapter != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setPackagesList(newPackages);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void refreshModeChanged(boolean enabled) {
        // Toggling refresh mode adds or removes the default page at position 0, so the viewed
        // index and the pager position shift by one to stay on the same package.
        Log.d(LOG_TAG, "last viewed package was: " + lastViewedPackage);

        adapter.notifyDataSetChanged();

        if (enabled) {
            if (currentPackages == null || !(currentPackages.size() != 0)) {
                upArrowImage.setVisibility(View.GONE);
                packagesPager.setCurrentItem(0, false);
                adapter.notifyDataSetChanged();

            }
            else {
                // Enabling: last viewed 3 becomes 2, and the pager steps back one page.
                if (lastViewedPackage > 0) {
                    lastViewedPackage--;
                    packagesPager.setCurrentItem(packagesPager.getCurrentItem() - 1, false);
                    upArrowImage.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else {
            // Disabling: the viewed index grows by one to account for the default page, and the
            // pager returns to the start.
            lastViewedPackage++;
            packagesPager.setCurrentItem(0, false);
            upArrowImage.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }

        hideSettingsMenu();

        Log.d(LOG_TAG, "last viewed package is now: " + lastViewedPackage);
    }

    // PACKAGE EVENTS
    @Subscribe
    public void onSavedPackagesUpdateEvent(SavedPackagesUpdateEvent event) {
        // Event bus callback. It re-syncs the current package page, and the embedded package view
        // if there is one, so they reflect the saved-packages update.
        Log.d(LOG_TAG, "got saved package event");
        View page = packagesPager.findViewWithTag(Integer.toString(packagesPager.getCurrentItem()));

        if (page != null && (page instanceof PackageView)) {
            PackageView pkgView = (PackageView) page;
            if (pkgView != null) {
                Log.d(LOG_TAG, "syncing the view to the update event");
                pkgView.syncLayout();
            }

            if (currentPackageView != null) {
                currentPackageView.syncLayout();
            }
        }

    }

    /**
     * Event bus callback. It has the adapter reload its default background and redraw the pages.
     */
    @Subscribe
    public void onDefaultBackgroundUpdateEvent(DefaultBackgroundUpdateEvent event) {
        Log.d(LOG_TAG, "got background update event!!!!!!!");
        if (adapter != null) {
            Log.d(LOG_TAG, "has adapter");
            adapter.reloadDefaultBackground();
            adapter.notifyDataSetChanged();
        }
    }

    // OPEN SOURCE DRAWER
    @Override
    public void openSource(Source source) {
        // A new popup is created on each call. The field keeps the latest one so lockscreenOpened
        // can remove it. On close, the popup drops both listeners, leaves sourceView and clears
        // the field.
        popupSourceDetailsView = new PopupSourceDetailsView(getContext(), source);
        popupSourceDetailsView.setShowPackageListener(this);
        popupSourceDetailsView.setViewClosedListener(new AbstractViewClosedListener() {
            @Override
            public void viewClosed() {
                popupSourceDetailsView.setShowPackageListener(null);
                popupSourceDetailsView.setViewClosedListener(null);

                sourceView.removeView(popupSourceDetailsView);
                sourceView.setVisibility(View.GONE);

                popupSourceDetailsView = null;
            }
        });

        LayoutParams params;
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        sourceView.addView(popupSourceDetailsView, params);
        sourceView.setVisibility(View.VISIBLE);
    }

    // OPEN PACKAGE DRAWER
    @Override
    public void showPackage(MusePackage pkg) {
        // Embeds a full-size package view. It is added at index 0 so the container's other
        // children, including the close button, draw above it.
        Log.d(LOG_TAG, "use default embedded view");
        LayoutParams params;

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        currentPackageView = new PackageView(getContext(), null, topMargin, pkg, true);
        currentPackageView.setAllowSourceLinking(false);
        // put it in the container
        packageViewContainer.addView(currentPackageView, 0, params);
        packageViewCloseButton.setVisibility(VISIBLE);
        packageViewContainer.setVisibility(VISIBLE);

        // Hides the close button while the embedded view's details are expanded and shows it again
        // when they start collapsing.
        currentPackageView.setExpandCollapseListener(new AbstractExpandCollapseListener() {
            @Override
            public void collapseDetails() {
                super.collapseDetails();
                packageViewCloseButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void expandDetailsFinished() {
                super.expandDetailsFinished();
                packageViewCloseButton.setVisibility(View.GONE);
            }
        });

    }

    // PAGE TRANSFORMER

    @Override
    public void transformPage(View page, float position) {
        // Slides and fades the header and notifications together with the item at position 0, once
        // xLocal is known. Example: position -0.25 moves them a quarter of the width left and sets
        // the alpha to 1 - 0.5 = 0.5.
        int lockscreenInfoContainerWidth = getWidth();

        int itemPos = -1;
        if (page instanceof PackageView) {
            itemPos = ((PackageView) page).getPosition();
        }
        else if (page instanceof DefaultBackgroundView) {
            itemPos = ((DefaultBackgroundView) page).getPosition();
        }

        if (xLocal != 0 && itemPos == 0) {
            lockscreenInfoContainer.setTranslationX(position * 1.0f * lockscreenInfoContainerWidth);
            notificationContainer.setTranslationX(position * 1.0f * lockscreenInfoContainerWidth);

            float alpha = 1 + ((float) 2) * position;
            if (alpha < 0) {
                alpha = 0;
            }

            titleText.setAlpha(alpha);
            setupText.setAlpha(alpha);
            subTitleText.setAlpha(alpha);
            ellipseImage.setAlpha(alpha);

            notificationContainer.setAlpha(alpha);
        }
    }

    /**
     * No-op base class, so a listener overrides only the callbacks it needs, as showPackage does.
     */
    public abstract class AbstractExpandCollapseListener implements ExpandCollapseListener {
        @Override
        public void collapseDetails() {
        }

        public void collapseDetailsFinished() {
        }

        @Override
        public void expandDetails() {
        }

        public void expandDetailsFinished() {
        }

    }

    /**
     * No-op base class for close callbacks, so openSource overrides only viewClosed.
     */
    public abstract class AbstractViewClosedListener implements ViewClosedListener {

        @Override
        public void viewClosed() {
        }
    }

    /**
     * A 75 ms tick, used when a drag crosses its threshold and when the settings menu opens.
     */
    private void vibrate() {
        ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(75);
    }

    /**
     * The scale helpers set both axes to the same value, so icons and halos grow and shrink
     * evenly.
     */
    private void scaleCamera(float scale) {
        cameraButton.setScaleX(scale);
        cameraButton.setScaleY(scale);
    }

    private void scalePhone(float scale) {
        phoneButton.setScaleX(scale);
        phoneButton.setScaleY(scale);
    }

    private void scalePhoneHalo(float scale) {
        phoneHaloImage.setScaleX(scale);
        phoneHaloImage.setScaleY(scale);
    }

    private void scaleCameraHalo(float scale) {
        cameraHaloImage.setScaleX(scale);
        cameraHaloImage.setScaleY(scale);
    }

    private void scaleLock(float scale) {
        lockIcon.setScaleX(scale);
        lockIcon.setScaleY(scale);
    }

    public void updateDateTime() {
        // Posted to this view's queue so the text views are updated after the current work. The
        // time uses a 12-hour "h:mm" format without am/pm, and both formats follow the default
        // locale.
        post(new Runnable() {
            @Override
            public void run() {
                Date d = new Date();
                SimpleDateFormat sdfTime = new SimpleDateFormat("h:mm");
                String timeTitle = sdfTime.format(d);
                titleText.setText(timeTitle);

                SimpleDateFormat sdfDay = new SimpleDateFormat("EEEE, MMMM d");
                String subtitleStr = sdfDay.format(d);
                subTitleText.setText(subtitleStr);
            }
        });
    }

    public void onDestroy() {
        // Removes the view from the window only while it is still attached, which is when its
        // window token is non-null. The unregister runs either way.
        if (wrapperView.getWindowToken() != null) {
            winManager.removeView(wrapperView);
            wrapperView.removeAllViews();
        }
        MuseApplication.globalEventBus().unregister(this);
        handleShareEvents = false;
    }

    /**
     * The unlock paths call this listener's didUnlock without checking for null, so it is expected
     * to be set before any unlock can happen.
     */
    public void setLockUnlockListener(LockUnlockListener listener) {
        unlockListener = listener;
    }

}
