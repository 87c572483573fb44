package com.ixnelin.muse.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.adapters.PagerPackagesAdapter;
import com.ixnelin.muse.listeners.ExpandCollapseListener;
import com.ixnelin.muse.transformers.MusePageTransformer;
import com.ixnelin.muse.util.LockscreenUtil;
import com.ixnelin.muse.util.NonSwipeableViewPager;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

/**
 * Lockscreen page: routes touches on the overlay either to the package pager or to a vertical
 * unlock drag, runs the phone and camera drag buttons, and hides or restores its controls through
 * ExpandCollapseListener.
 */
public class LockscreenFragment extends Fragment implements ExpandCollapseListener, GestureDetector.OnGestureListener {

	LayoutInflater mInflater;
	private static String LOG_TAG = "LockscreenActivity";
	
	// Tracks gesture taps/swipes/and flings/etc
	private static final String DEBUG_TAG = "Gestures"; 

	// Changes depending on the mode of interaction with the lockscreen
	private static int UNSET = 0;
	/**
	 * Values for mode. mode goes back to UNSET at the end of every gesture, while lastMode keeps
	 * the last non-idle value so animations that outlive the gesture know which control was
	 * dragged.
	 */
	private static int HORIZ_SCROLL = 1;
	private static int UNLOCK_ANIM = 2;
	private static int PHONE = 3;
	private static int CAMERA = 4;
	private int mode = UNSET;

	/*
	 * On the lockscreen buttons, the multiplier controls how fast the icons
	 * dismiss and it controls how quickly the details fade out when unlocking
	 */
	private static int MULTIPLIER = 2;

	/*
	 * Scales the unlock icon larger or down smaller
	 */
	private static float ICON_SCALE_FACTOR =  1.50f;

	/*
	 * The wrapper view
	 */
	public View wrapperView;
	
	/*
	 * The adapter that holds the pages
	 */
	private PagerPackagesAdapter adapter;
	
	/*
	 * Holds all the info about the details at top
	 */
	private ViewGroup lockscreenInfoContainer;
	
	/*
	 * Holds all the unlock action items
	 */
	private ViewGroup lockscreenActionsContainer;

	/*
	 * Various Views
	 */
	private ImageView lockIcon;
	private ViewGroup expandIconContainer;
	private ImageView upArrowImage;
	private ImageView phoneButton;
	private ImageView cameraButton;
	private ImageView phoneHaloImage;
	private ImageView cameraHaloImage;

	private ViewGroup phoneContainer;
	private ViewGroup cameraContainer;
	public WindowManager winManager;
	private TextView titleText;

	/*
	 * Helper booleans
	 */
	private boolean vibrateFlag = false;

	/*
	 * Views for the pager pages
	 */
	private NonSwipeableViewPager packagesPager;

	/*
	 * Views for touch events
	 */
	private View overlayView;
	private View alphaView;

	/*
	 * Primitive types for touch/drag events
	 */
	private float swipeSlop;
	private float minAlpha;
	
	/*
	 * Used to track down/up events to determine if a swipe is taking place
	 */
	private MotionEvent startMotionEvent = null;

	/*
	 * Listener handed to the pager adapter
	 */
	private LockscreenFragment self = this;

	/*
	 * Move things back to their last set position when control changes
	 * If you eliminate this, you'll see a button jutting out a bit higher
	 * than the other button that you dragged
	 */
	private float dragDiff = 0;

	/*
	 * Sometimes I need to know if the details are expanded
	 */
	private boolean detailsExpanded = false;

	/*
	 * To set a boolean to true if a down event was sent
	 * so other events know to track down/up changes
	 */
	private boolean sentTouchDown = false;

	/*
	 * Sometimes you move it so fast the position
	 * gets set wrong. Detect a quick fling and move it.
	 */
	private boolean didFling = false;
	
	/*
	 * Touch position where the unlock drag started
	 */
	private float slopX;
	private float slopY;
	
	/*
	 * Start and end values for phone and camera
	 */
	private float phoneStartX = 0;
	private float phoneStartY = 0;
	private float cameraStartX = 0;
	private float cameraStartY = 0;
	
	/**
	 * Inflates the layout, reads the drag thresholds from dimens and wires every touch listener.
	 * The layout is inflated against container without attaching it, since the fragment manager
	 * adds the returned view.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.d(LOG_TAG, "CALLED ON CREATE");
		wrapperView = inflater.inflate(R.layout.activity_main, container, false);
		mInflater = inflater;
		
		// Manages getting our slop values
		LockscreenUtil lockUtil = LockscreenUtil.getInstance(getActivity());
		swipeSlop = lockUtil.getSlop();

		// Used for translating
		lockscreenInfoContainer = (ViewGroup) wrapperView
				.findViewById(R.id.lockscreen_info_container);

		lockscreenActionsContainer = (ViewGroup) wrapperView
				.findViewById(R.id.lockscreen_actions_container);

		// Lock image, needs to be scaled down
		lockIcon = (ImageView) wrapperView.findViewById(R.id.lock_icon);
		
		// Up arrow that indicates that you can unlock
		upArrowImage = (ImageView) wrapperView.findViewById(R.id.up_arrow_image);

		// Drag distance needed to trigger the phone or camera
		phoneCameraUnlockDistance = (int) getResources().getDimension(R.dimen.phone_drag_distance);

		// Initialize phone image
		phoneButton = (ImageView) wrapperView.findViewById(R.id.phone_button);

		// Halo images start hidden
		phoneHaloImage = (ImageView) wrapperView.findViewById(R.id.phone_halo);
		// Halos start at scale 0, so they are invisible until ACTION_DOWN sets them to 1.
		phoneHaloImage.setScaleX(0);
		phoneHaloImage.setScaleY(0);

		cameraHaloImage = (ImageView) wrapperView.findViewById(R.id.camera_halo);
		cameraHaloImage.setScaleX(0);
		cameraHaloImage.setScaleY(0);
		
		// Phone button and its container
		phoneContainer = (ViewGroup) wrapperView
				.findViewById(R.id.phone_button_container);

		phoneButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent ev) {

				final int action = ev.getAction();

				MotionEvent.obtain(ev).recycle();
				switch (action & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_MOVE: {

					// Straight-line distance from the down point, e.g. dx 30 and dy 40 give 50. It
					// is negated because doUnlockAnimation only scales icons for drag distances <=
					// 0.
					int dist = (int) Math.sqrt(Math.pow(phoneStartX - ev.getX(), 2) + Math.pow(phoneStartY - ev.getY(), 2));
					doUnlockAnimation(-1 * dist);
					
					// vibrateFlag makes the vibration fire once per crossing of the threshold.
					// Dropping back below re-arms it, and a distance exactly equal to the
					// threshold changes nothing.
					if (!vibrateFlag && dist > phoneCameraUnlockDistance) {
						vibrateFlag = true;
						vibrate();
					} else if (vibrateFlag && dist < phoneCameraUnlockDistance) {
						vibrateFlag = false;
					}

					break;
				}

				case MotionEvent.ACTION_DOWN: {
					
					// Show the phone halo image
					phoneStartX = ev.getX();
					phoneStartY = ev.getY();
					phoneHaloImage.setScaleX(1);
					phoneHaloImage.setScaleY(1);
					
					// Enum to keep an eye on it, here's where we go to the phone
					// state
					mode = PHONE;
					// lastMode outlives the reset to UNSET on ACTION_UP, which the spring-back
					// frames rely on.
					lastMode = PHONE;
					break;
				}

				case MotionEvent.ACTION_UP: {

					phoneHaloImage.setScaleX(0);
					phoneHaloImage.setScaleY(0);
					
					// See if it was far over enough
					int dist = (int) Math.sqrt(Math.pow(phoneStartX - ev.getX(), 2) + Math.pow(phoneStartY - ev.getY(), 2));
					// Strictly greater, so releasing exactly at the threshold springs back.
					if (dist > phoneCameraUnlockDistance) {

						Intent i = new Intent("android.intent.action.DIAL", null);
						startActivity(i);
						completeUnlockAnimation();

					} else {
						phoneContainer.setBackgroundColor(Color.TRANSPARENT);
						returnUnlockAnimation();
					}

					vibrateFlag = false;
					mode = UNSET;

					break;
				}

				default: {
					break;
				}
				
				}

				// Consuming every event keeps the MOVE and UP events coming to this button.
				return true;
			}
		});

		// Init and set on touch listener
		cameraButton = (ImageView) wrapperView.findViewById(R.id.camera_button);
		cameraContainer = (ViewGroup) wrapperView.findViewById(R.id.camera_button_container);
		cameraButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent ev) {

				MotionEvent.obtain(ev).recycle();
				final int action = ev.getAction();
				switch (action & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_DOWN: {

					mode = CAMERA;
					lastMode = CAMERA;
					cameraHaloImage.setScaleX(1);
					cameraHaloImage.setScaleY(1);
					cameraStartX = ev.getX();
					cameraStartY = ev.getY();
					break;
				}

				case MotionEvent.ACTION_MOVE: {

					int dist = (int) Math.sqrt(Math.pow(cameraStartX - ev.getX(), 2) + Math.pow(cameraStartY - ev.getY(), 2));
					doUnlockAnimation(-1 * dist);
					
					if (!vibrateFlag && dist > phoneCameraUnlockDistance) {
						vibrateFlag = true;
						vibrate();
					} else if (vibrateFlag && dist < phoneCameraUnlockDistance) {
						vibrateFlag = false;
					}

					break;
				}

				case MotionEvent.ACTION_UP: {
					
					// See if it was far over enough
					int dist = (int) Math.sqrt(Math.pow(cameraStartX - ev.getX(), 2) + Math.pow(cameraStartY - ev.getY(), 2));
					vibrateFlag = false;
					if (dist > phoneCameraUnlockDistance) {
						
						launchCamera();
						completeUnlockAnimation();
						Log.d(LOG_TAG, "should launch camera: compare "+phoneCameraUnlockDistance+" to "+dist);

					} else {
						cameraContainer.setBackgroundColor(Color.TRANSPARENT);
						returnUnlockAnimation();
					}

					mode = UNSET;
					break;
				}
				}

				return true;
			}
		});

		// Use this for determining the drag distance delta
		unlockDistance = (int) getResources().getDimension(R.dimen.muse_unlock_distance);

		// Gets pager and plugs in the packages adapter
		packagesPager = (NonSwipeableViewPager) wrapperView.findViewById(R.id.packages_pager);
		packagesPager.setOffscreenPageLimit(2);
		packagesPager.setPageTransformer(true, new MusePageTransformer(null));

		adapter = new PagerPackagesAdapter(getChildFragmentManager(), packagesPager, 400F);
		adapter.setListener(self);
		packagesPager.storeAdapter(adapter);
		Log.d(LOG_TAG, "init pager");

		/*
		 * I need to track pagers move events to move up
		 */
		overlayView = wrapperView.findViewById(R.id.overlay_view);
		
		/*
		 * This is just the view that dims the background
		 */
		alphaView = wrapperView.findViewById(R.id.alpha_view);

		/*
		 * Title text
		 */
		titleText = (TextView) wrapperView.findViewById(R.id.text_title);

		// Handles gestures like fling
		final GestureDetectorCompat mDetector = new GestureDetectorCompat(getActivity(), this);
		mDetector.setOnDoubleTapListener(null);
		mDetector.setIsLongpressEnabled(false);

		/*
		 * Routes touches either to the pager or to the unlock drag
		 */
		overlayView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent ev) {

				MotionEvent.obtain(ev).recycle();
				// Every event goes to the detector so onFling can end the unlock with the fling
				// velocity.
				mDetector.onTouchEvent(ev);
				boolean upEventFlag = false;

				final int action = ev.getAction();
				Log.d(LOG_TAG, "action: " + action);
				switch (action & MotionEvent.ACTION_MASK) {

				/*
				 * Two cases -- you could get unlock anim mode which means
				 * we're moving up and down to dismiss OR you can get horizontal
				 * scroll mode which means you're scrolling the pager
				 */
				case MotionEvent.ACTION_MOVE: {
					
					boolean quarterCheck;
					double dis = Math.hypot(ev.getX() - startX, ev.getY() - startY);
					double angle = Math.toDegrees(Math.atan2(startY - ev.getY(), ev.getX() - startX));

					if (angle <= 0) {
						angle += 360;
					}

					quarterCheck = (((angle > 0 && angle < 45)
							|| (angle <= 360 && angle >= 315)
							|| (angle <= 225 && angle >= 135)) && dis > swipeSlop);
					if (quarterCheck && mode == UNSET) {
						
						mode = HORIZ_SCROLL;
						// The saved down event is moved to the current point and sent as the
						// pager's first event, so the pager's drag starts where horizontal
						// scrolling was chosen.
						startMotionEvent.setLocation(ev.getX(), ev.getY());
						packagesPager.dispatchTouchEvent(startMotionEvent);
						sentTouchDown = true;

					} else if (dis > swipeSlop && mode == UNSET) {
						
						sentTouchDown = true;
						slopY = ev.getY();
						slopX = ev.getX();
						mode = UNLOCK_ANIM;
						lastMode = mode;
						startMotionEvent.setLocation(slopX, slopY);

					} else if (dis < swipeSlop) {
						// Still within the slop, nothing to do
					} else {
						
						/*
						 * Now do the drag up animation
						 */
						if (mode == UNLOCK_ANIM) {
							
							// Screen y grows downward, so a positive difference means an upward
							// drag. For example, slopY 800, y 500 and unlockDistance 250 give 300
							// > 250, which triggers.
							boolean triggerUnlock = (slopY - ev.getY() > unlockDistance);
							if (!vibrateFlag && triggerUnlock) {
								vibrateFlag = true;
								vibrate();
							} else if (vibrateFlag && !triggerUnlock) {
								vibrateFlag = false;
							}
						}
					}
					
					break;
				}

				case MotionEvent.ACTION_DOWN: {
					// A copy is kept because the framework may recycle the event passed in once
					// dispatch returns.
					startMotionEvent = MotionEvent.obtain(ev);
					startY = ev.getY();
					startX = ev.getX();
					break;
				}

				case MotionEvent.ACTION_UP: {
					upEventFlag = true;
					break;
				}

				default: {
					break;
				}
				}

				// Makes sure the pager gets exactly one down event before any moves of this
				// gesture.
				if (!sentTouchDown && mode == HORIZ_SCROLL) {
					packagesPager.dispatchTouchEvent(startMotionEvent);
					sentTouchDown = true;
				}

				// While no mode is chosen the pager still receives the raw stream, so taps and
				// early motion reach it.
				if (mode == HORIZ_SCROLL || mode == UNSET) {
					packagesPager.dispatchTouchEvent(ev);
				}

				if (mode == UNLOCK_ANIM) {
					// Negative while the finger is above slopY, which is the direction
					// doUnlockAnimation acts on.
					doUnlockAnimation(ev.getY() - slopY);
					shouldUnlockPhone = slopY - ev.getY() > unlockDistance;
					if (shouldUnlockPhone) {

					}
				}

				// On release the unlock completes, or springs back unless a fling already
				// completed it. The flags are then cleared for the next gesture.
				if (upEventFlag) {

					vibrateFlag = false;
					if (mode == UNLOCK_ANIM && shouldUnlockPhone && !didFling) {

						completeUnlockAnimation(-2 * lockscreenInfoContainer.getBottom());
						
					} else if (mode == UNLOCK_ANIM && !didFling) {

						returnUnlockAnimation();
					}

					// should unlock gets sent in
					shouldUnlockPhone = false;
					didFling = false;
					mode = UNSET;
					sentTouchDown = false;
				}

				return true;
			}
		});

		expandIconContainer = (ViewGroup) wrapperView
				.findViewById(R.id.expand_icon_container);

		return wrapperView;
	}

	protected void onResumeView() {
		super.onResume();
		Log.d(LOG_TAG, "called on resume now");
	}

	/*
	 * Launch the camera
	 */
	private void launchCamera() {

		Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
        startActivity(i);
		
	}
	
	private void doPhoneAnimation(float dragDistance) {

		phoneButton.getDrawable();
		
	}
	
	private void doCameraAnimation(float dragDistance) {
		
	}
	
	private void completeUnlockAnimation() {
		completeUnlockAnimation(0);
	}
	
	/**
	 * Animates the details from the current drag offset (dragDiff, <= 0) to velocity / 2. A fling
	 * of -3000 px/s ends 1500 px up. fillAfter keeps the end state after the 300 ms run.
	 */
	private void completeUnlockAnimation(float velocity) {

		/*
		 * Flip flop the Y cordinates -- start where you're at
		 * and animate down negative 
		 */
		TranslateAnimation translation = new TranslateAnimation(
				0,
				0,
				dragDiff,
				(velocity / 2));
		translation.setDuration(300);
		translation.setFillAfter(true);
		lockscreenInfoContainer.startAnimation(translation);
		
	}

	/*
	 * Springs the dragged views back to their resting position
	 */
	private void returnUnlockAnimation() {
		
		// Views of the current page are looked up once. With no fragment only the fade is skipped,
		// while the translation and icon scaling still run.
		final PackageFragment frag = (PackageFragment) adapter.getItem(packagesPager.getCurrentItem());
		TextView packageText = null;
		TextView sourceText = null;
		ImageView sourceImage = null;
		if (frag != null) {
			packageText = (TextView) frag.getView().findViewById(R.id.package_title_text);
			sourceText = (TextView) frag.getView().findViewById(R.id.source_avatar_name);
			sourceImage = (ImageView) frag.getView().findViewById(R.id.source_avatar_image);
		}
		
		SpringSystem springSystem = SpringSystem.create();
		Spring spring = springSystem.createSpring();
		
		final TextView packageTitleView = packageText;
		final TextView sourceNameView = sourceText;
		final ImageView sourceAvatarView = sourceImage;
		spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                // You can observe the updates in the spring
                // state by asking its current value in onSpringUpdate.
                float value = (float) spring.getCurrentValue();
                
                // The spring moves from 0 to dragDiff, so dragDiff - value runs from dragDiff back
                // to 0. A drag of -200 therefore returns from -200 to rest.
                float offsetY = dragDiff - value;
                lockscreenInfoContainer.setTranslationY(offsetY);
                
                if (frag != null) {
                
                    // Same fade as during the drag. With dragDiff - value = -100 and
                    // unlockDistance 400 it gives 1 + (-200 / 400) = 0.5. It is clamped at 0
                    // because deep drags go negative.
                    float alpha = 1 + (((dragDiff - value) * MULTIPLIER) / unlockDistance);
                    if (alpha < 0) {
                    	alpha = 0;
                    }
                    
                    packageTitleView.setAlpha(alpha);
                    sourceNameView.setAlpha(alpha);
                    sourceAvatarView.setAlpha(alpha);
                    
                    upArrowImage.setAlpha(alpha);
                }
                
				// 1 - 0.5 * MULTIPLIER * (offset / unlockDistance), capped at ICON_SCALE_FACTOR as
				// during the drag. An offset of -100 with distance 400 gives 1.25, falling to 1 at rest.
				float upscaleDist = Math.min(ICON_SCALE_FACTOR, 1 + ((1 - ICON_SCALE_FACTOR) * ((MULTIPLIER * (dragDiff - value)) / unlockDistance)));
				float downscale = 1 + (((dragDiff - value) * MULTIPLIER) / unlockDistance);
		        if (downscale < 0) {
		        	downscale = 0;
		        }
		        
		        float haloCurrentScale = Math.min(ICON_SCALE_FACTOR, 1 + ((1 - ICON_SCALE_FACTOR) * ((MULTIPLIER * dragDiff) / unlockDistance)));
		        // Starts at haloCurrentScale when value is 0 and shrinks to 0 as value reaches
		        // dragDiff.
		        float haloScale = ((dragDiff - value) * haloCurrentScale) / dragDiff;
		        if (downscale < 0) {
		        	downscale = 0;
		        }
				
		        // lastMode, not mode, because mode is already UNSET when these frames run.
		        if (lastMode == UNLOCK_ANIM) {
		        	
		        	scaleLock(upscaleDist);
		        	scaleCamera(downscale);
		        	scalePhone(downscale);
		        	
		        } else if (lastMode == PHONE) {
		        	
		        	scalePhone(upscaleDist);
		        	scalePhoneHalo(haloScale);
		        	
		        	scaleLock(downscale);
		        	scaleCamera(downscale);
		        	
		        } else if (lastMode == CAMERA) {
		        	
		        	scaleCamera(upscaleDist);
		        	scaleCameraHalo(haloScale);
		        	
		        	scaleLock(downscale);
		        	scalePhone(downscale);
		        }
            }
        });

		// Clamping keeps value from passing dragDiff, which would push the offset positive and
		// scale icons above 1.
		spring.setOvershootClampingEnabled(true);
		// Tension 200, friction 10.
		spring.setSpringConfig(new SpringConfig(200, 10));
        spring.setEndValue(dragDiff);
        
        // Buttons are reset to full size at once, and the spring frames then overwrite the scale
        // for the dragged mode.
        phoneButton.setScaleX(1);
        phoneButton.setScaleY(1);
        cameraButton.setScaleX(1);
        cameraButton.setScaleY(1);
	}

	/*
	 * Used to manage unlock
	 */
	private void doUnlockAnimation(float dragDistance) {

		// dragDistance <= 0 means upward. With pixels 400 and a drag of -100, upscale = 1 - (-100
		// / 400) = 1.25 and downscale = 1 + (-200 / 400) = 0.5. Both reach their limits, 1.5 and
		// 0, at a drag of -pixels / 2.
		int pixels = (int) getResources().getDimension(R.dimen.muse_unlock_distance);
		
		/*
		 * Dim the views and scale up the lock icon to show home coming
		 */
		if (dragDistance <= 0) {
			
			// Scale up
			float upscale = 1 + ((1 - ICON_SCALE_FACTOR) * (((MULTIPLIER * dragDistance) / pixels)));
			if (upscale > ICON_SCALE_FACTOR) {
				upscale = ICON_SCALE_FACTOR;
			}
			
			// Compensate with scaling down
			float downscale = 1 + (((MULTIPLIER * dragDistance) / (pixels)));
			if (downscale < 0) {
				downscale = 0;
			}
			
			/*
			 * The three different possible animations
			 */
			if (mode == UNLOCK_ANIM) {
				
				scaleLock(upscale);
				scaleCamera(downscale);
				scalePhone(downscale);
				
			} else if (mode == CAMERA) {
				
				scaleCameraHalo(upscale);
				scaleCamera(upscale);
				
				scaleLock(downscale);
				scalePhone(downscale);
				
			} else if (mode == PHONE) {
				
				scalePhone(upscale);
				scalePhoneHalo(upscale);
				
				scaleCamera(downscale);
				scaleLock(downscale);
			}
		}
		
		// Downward drags are clamped to 0 so the details never move below their resting place.
		// dragDiff keeps the last offset for the spring-back and completion animations.
		if (dragDistance >= 0) {
			dragDistance = 0;
		}
		
		dragDiff = dragDistance;
		lockscreenInfoContainer.setTranslationY(dragDistance);
		PackageFragment frag = (PackageFragment) adapter.getItem(packagesPager.getCurrentItem());
		if (frag != null) {
			
			TextView packageText = (TextView) frag.getView().findViewById(R.id.package_title_text);
			TextView sourceText = (TextView) frag.getView().findViewById(R.id.source_avatar_name);
			ImageView sourceImage = (ImageView) frag.getView().findViewById(R.id.source_avatar_image);

			float alpha = 1 + (((MULTIPLIER * dragDistance) / pixels));
			if (alpha < 0) {
				alpha = 0;
			}
			
			packageText.setAlpha(alpha);
			sourceText.setAlpha(alpha);
			sourceImage.setAlpha(alpha);
			
			upArrowImage.setAlpha(alpha);
		}
	}

	/*
	 * Hides the lockscreen controls while the details are expanded
	 */
	@Override
	public void expandDetails() {

		// Swiping is disabled and the overlay is hidden, so the expanded details get touches
		// directly.
		packagesPager.setEnableSwipe(false);
		lockscreenActionsContainer.setVisibility(View.GONE);
		lockscreenInfoContainer.setVisibility(View.GONE);
		adapter.setDetailsExpanded(true);
		overlayView.setVisibility(View.GONE);
		expandIconContainer.setVisibility(View.GONE);
	}
	
	/*
	 * Marks the details and the package fragments as expanded
	 */
	@Override
	public void expandDetailsFinished() {
		
		detailsExpanded = true;
		adapter.setDetailsExpanded(true);
	}

	/*
	 * Restores the lockscreen controls once the details are collapsed
	 */
	@Override
	public void collapseDetailsFinished() {
		
		// Reverses expandDetails except for the actions container, which collapseDetails shows
		// earlier.
		lockscreenInfoContainer.setVisibility(View.VISIBLE);
		detailsExpanded = false;
		adapter.setDetailsExpanded(false);
		overlayView.setVisibility(View.VISIBLE);
		packagesPager.setEnableSwipe(true);
		expandIconContainer.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void collapseDetails() {
		lockscreenActionsContainer.setVisibility(View.VISIBLE);
	}

	/*
	 * Start position of the touch events for scrolling
	 */
	private float startY = 0;
	private float startX = 0;

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// Only upward flings (negative velocityY, in pixels per second) faster than 1000 during a
		// vertical unlock drag finish the unlock.
		if (mode == UNLOCK_ANIM && velocityY < -1000) {

			didFling = true;
			completeUnlockAnimation(velocityY);
		}

		return true;
	}

	/*
	 * Short haptic tick
	 */
	private void vibrate() {
		Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// 75 ms tick.
		vibrator.vibrate(75);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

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
		// Lock icon
		lockIcon.setScaleX(scale);
		lockIcon.setScaleY(scale);
	}
	
	/*
	 * Start and ending distances
	 */
	private int phoneCameraUnlockDistance = 0;
	
	/*
	 * Lockscreen distances
	 */
	private int unlockDistance = 0;
	
	/*
	 * Signals that the phone should unlock when the drag ends
	 */
	private boolean shouldUnlockPhone = false;
	
	/*
	 * What the last interaction was
	 */
	private int lastMode = UNSET;
}
