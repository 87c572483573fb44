/*
 * Shows a package's cover image over the lock screen in a three-page pager. Page 1 holds the cover
 * and is shown first. Swiping to page 0 finishes the activity and queues a "skipped" action;
 * swiping to page 2 hides the pager, shows the brochure panel and queues "engaged". onCreate sets
 * the window flags and picks a VirtualBrochureHelper mode, then initViews builds the pager and
 * brochure before attaching the page listener. The package and cover page come from the
 * LockScreenPackageHolder singleton, and every action goes through PackageActionHelper except for
 * static packages, which queue nothing.
 */
package com.ixnelin.muse.activities.lockscreen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixnelin.muse.R;
import com.ixnelin.muse.adapters.LockScreenDigitalClockViewPagerAdapter;
import com.ixnelin.muse.adapters.LockScreenTextClockViewPagerAdapter;
import com.ixnelin.muse.holders.LockScreenPackageHolder;
import com.ixnelin.muse.models.LockScreenImageModel;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.PageModel;
import com.ixnelin.muse.services.lockscreen.LockScreenService;
import com.ixnelin.muse.utils.FileCacheHelper;
import com.ixnelin.muse.utils.PackageActionHelper;
import com.ixnelin.muse.utils.ViewUtil;
import com.ixnelin.muse.utils.VirtualBrochureHelper;
import com.ixnelin.muse.views.HackyViewPagerContainer;
import com.ixnelin.muse.views.SlidingUpPanelLayout;
import com.ixnelin.muse.views.ViewPagerContainer;

import java.util.ArrayList;
import java.util.List;

public class LockScreenActivity extends LockScreenBaseActivity implements VirtualBrochureHelper.OnRegisterPackageActionListener{
	/**
	 * Static, so every instance shares it. checkKeyguardStatus sets it to true in each onCreate.
	 * It selects the wallpaper background, the secure image path in setLockScreenImageList and the
	 * hiding of the secure image on a left swipe.
	 */
	private static boolean isSecureKeyguard = false;
	private ImageView mSecureImageview = null;
	private ImageView mBlankImageview = null;
	private SlidingUpPanelLayout mVirtualBrochurePanel = null;
	public ViewPagerContainer mLockScreenContainer = null;

	private PagerAdapter lockScreenViewPagerAdapter = null;
	private List<LockScreenImageModel> lockScreenImageList = null;

	private VirtualBrochureHelper brochureHelper = null;

	/**
	 * Last selected pager page, -1 until setLockScreenImageList moves to page 1. onPageScrolled
	 * compares the scroll position against it to tell a drag toward page 0 from one toward page 2.
	 */
	private int prevPosition = -1;
	/**
	 * Makes clearLockscreen skip its first call: the first run only clears this flag, and later
	 * runs finish the activity and clear the file cache.
	 */
	private boolean initialize = true;

	private VirtualBrochureHelper.OnRegisterPackageActionListener mRegisterPackageActionCallback = null;

	/**
	 * Set at the first focus callback and never reset, so from then on every onPause finishes the
	 * activity.
	 */
	private boolean hasWindowFocusChanged = false;

	/**
	 * Held so onDestroy can unsubscribe the same instance that initializeReceiver registered.
	 */
	private PhoneStateListener phoneStateListener = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the base class registers its finish receiver
		// and sets the orientation with the views already inflated.
		setContentView(R.layout.activity_lockscreen_layout);
		super.onCreate(savedInstanceState);
		Log.v(Long.toString(System.currentTimeMillis()), "timeonCreateLockScreen");
		checkKeyguardStatus();
		// If adding the hardware-accelerated flag set throws, the same call is retried with
		// FLAG_TOUCHABLE_WHEN_WAKING in its place, so show-when-locked and secure are requested
		// either way.
		try 
		{
			// Show the window over the lockscreen and keep it secure
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_SECURE);
		} catch (Exception e)
		{
			Log.e("Exception in LockScreenActivity", "" + e.getMessage());
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_SECURE);
		}
		try 
		{
			// Making this activity, the callback for OnRegisterPackageActionListener
			mRegisterPackageActionCallback = this;
		} catch (ClassCastException e) 
		{ 
			throw new ClassCastException(toString() + " must implement OnSelectedListener"); 
		}
		// A function id of 2 builds the helper with its third argument true (coupon); any other
		// id, or no package, builds it with false. The listener passed is this activity, whose
		// onRegister methods queue engage and view actions.
		PackageModel packageModel = LockScreenPackageHolder.getInstance().getPackage();
		if(packageModel != null && packageModel.getFunctionId() == 2)
		{
			// Coupon package
			this.brochureHelper = new VirtualBrochureHelper(this, true, true, mRegisterPackageActionCallback);
		} else 
		{
			// Normal package
			this.brochureHelper = new VirtualBrochureHelper(this, true, false, mRegisterPackageActionCallback);
		}
		// checkKeyguardStatus has already set isSecureKeyguard to true, so whether the wallpaper
		// is used depends on the KitKat check.
		if(LockScreenPackageHolder.getInstance().isKitkatOrAbove() && isSecureKeyguard)
		{
			// KITKAT or above
			try 
			{
				// In KITKAT, get the previous wallpaper and set it as the 
				// background for the activity
				WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
				Drawable wallpaperDrawable = wallpaperManager.getDrawable();
				this.getWindow().setBackgroundDrawable(wallpaperDrawable);
			} catch (Exception e)
			{
				Log.e("Exception in LockScreenActivity", "" + e.getMessage());
			}
		}
		// Also clear the lockscreenImage
		this.clearLockScreenImage();
		// A "kill" extra equal to 1 calls finish(). That call does not end onCreate, so initViews
		// and the receiver setup below still run.
		if (getIntent() != null && 
				getIntent().hasExtra("kill")) 
		{
			if(getIntent().getExtras().getInt("kill") == 1)
			{
				finish();
			}
		}
		this.initViews();
		// Initialize the phone receiver to finish lockscreen
		this.initializeReceiver();
		
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		// Because hasWindowFocusChanged turns true at the first focus callback, once the window
		// has gained or lost focus, any pause finishes the activity instead of leaving it paused
		// in the background.
		if(hasWindowFocus() || this.hasWindowFocusChanged)
		{
			this.finish();
		}
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		this.hasWindowFocusChanged = true;
	}


	@Override
	public void onDestroy() 
	{
		// LISTEN_NONE unsubscribes the call-state listener from initializeReceiver before the base
		// class removes its finish receiver.
		if(this.phoneStateListener != null)
		{
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
			this.phoneStateListener = null;
		}
		super.onDestroy();
	}

	/**
	 * The empty body consumes the back key. Leaving relies on the swipes, the pause handling, the
	 * kill extra or a finish broadcast.
	 */
	@Override
	public void onBackPressed() 
	{
		// Back is disabled on the lockscreen
	}

	/**
	 * Does nothing while the helper's shareImageActive flag is set. Otherwise it starts a
	 * background thread: the first call only clears initialize, and each later call finishes the
	 * activity and clears the file cache through FileCacheHelper.
	 */
	private void clearLockscreen()
	{
		if(!this.brochureHelper.shareImageActive)
		{
			new Thread() {
				@Override
				public void run()
				{
					if(!initialize)
					{
						LockScreenActivity.this.finish();
						// Clear the cache
						FileCacheHelper fileCache = new FileCacheHelper();
						fileCache.clearCache();
					}
					initialize = false;
				}
			}.start();
		}
	}

	/********************************************************************
	 * All the below items are for adding receiver to finish lockscreen: 
	 ********************************************************************/
	private void initializeReceiver()
	{
		// Subscribes a LockScreenService.CustomPhoneStateListener to call-state changes through
		// TelephonyManager. Any exception is only logged, so the lock screen still opens without
		// the listener.
		try 
		{
			// Let the lock screen service start, and listen to the 
			// call state
			startLockScreenService();
			this.phoneStateListener = new LockScreenService.CustomPhoneStateListener();
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneStateListener, 
					PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Exception e)
		{
			Log.e("LockScreenActivitiy:Exc:01", "" + e.getMessage());
		}
	}
	private void startLockScreenService()
	{
		
	}
	/********************************************************************
	 * Functionality to render the Kitkat and Non Kitkat images starts:
	 ********************************************************************/
	private void initViews() 
	{
		mSecureImageview = (ImageView) findViewById(R.id.lockscreen_secure_imageview);
		mBlankImageview = (ImageView) findViewById(R.id.lockscreen_blanck_imageview);
		mVirtualBrochurePanel = (SlidingUpPanelLayout) findViewById(R.id.packageviewer_details_sliding_layout);
		mLockScreenContainer = (ViewPagerContainer) findViewById(R.id.lockscreen_image_pager_container);
		// Initially:
		// Secure lockscreen is VISIBLE
		// VirtualBrochureRL is GONE
		// LockScreenContainer is VISIBLE
		this.mSecureImageview.setVisibility(View.VISIBLE);
		this.mVirtualBrochurePanel.setVisibility(View.GONE);
		this.mLockScreenContainer.setVisibility(View.VISIBLE);
		// The helper's container field is filled before setCustomSlideUpPanel and
		// setVirtualBrochure run. setLockScreenImageList attaches the pager adapter before
		// initializeLockScreenListeners adds the listener to the same ViewPager.
		this.brochureHelper.mVirtualBrochureContainer = (HackyViewPagerContainer) findViewById(R.id.packageimage_pager_container);
		this.brochureHelper.setCustomSlideUpPanel();
		this.setLockScreenImageList();
		this.brochureHelper.setVirtualBrochure();
		this.initializeLockScreenListeners();

	}

	private void initializeLockScreenListeners() 
	{
		// Pages are 0 (blank), 1 (cover) and 2 (blank), as built by getLockScreenImagesList.
		// Settling on 2 opens the brochure and settling on 0 unlocks.
		mLockScreenContainer.getViewPager().setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		{
			@Override
			public void onPageSelected(int position) 
			{
				prevPosition = position;
				switch (position) 
				{
				case 2:
					onSwipeLeft();
					break;
				case 0:
					onSwipeRight();
					break;
				default:
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) 
			{
				// ViewPager reports the leftmost visible page. Dragging from page 1 toward 0 gives
				// position 0, which is below prevPosition 1, so the panel is hidden. Dragging
				// toward 2 gives position 1, which is not below 1, so the panel is made visible.
				if (position < prevPosition) // Towards right
				{
					if(mVirtualBrochurePanel.getVisibility() != View.GONE)
					{
						mVirtualBrochurePanel.setVisibility(View.GONE);
					}
				} else // Towards left
				{
					if(mVirtualBrochurePanel.getVisibility() != View.VISIBLE)
					{
						mVirtualBrochurePanel.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	/**
	 * Shows the blank image, hides the pager and the brochure panel, then replaces the cover slot
	 * and every brochure page with models that hold no page and notifies both adapters. Each step
	 * is skipped while its view or list is still null.
	 */
	private void clearLockScreenImage()
	{
		// We need to clear:
		if(this.mBlankImageview != null && 
				this.mBlankImageview.getVisibility() != View.VISIBLE)
		{
			// 1. The default image
			this.mBlankImageview.setVisibility(View.VISIBLE);
		}
		if(this.mLockScreenContainer != null 
				&& this.mLockScreenContainer.getVisibility() == View.VISIBLE)
		{
			// 2. The default lockscreen container
			this.mLockScreenContainer.setVisibility(View.GONE);
		}
		if(this.mVirtualBrochurePanel != null 
				&& this.mVirtualBrochurePanel.getVisibility() == View.VISIBLE)
		{
			// 3. Registration container
			this.mVirtualBrochurePanel.setVisibility(View.GONE);
		}
		// 4. Reset the cover page and do notifyDataSetChanged()
		if(this.lockScreenImageList != null && this.lockScreenImageList.size() >= 2)
		{
			// Index 1 is the cover slot. Its replacement has a null page with details off, the
			// same shape as blank slots 0 and 2.
			this.lockScreenImageList.set(1, 
					this.getLockScreenImageModel(1, null, false));
			this.lockScreenViewPagerAdapter.notifyDataSetChanged();
		}
		// 5. Also clear the virtual brochure image
		if(this.brochureHelper.packageImagesList != null)
		{
			int packageImagesListSize = 
					this.brochureHelper.packageImagesList.size();
			for(int pageCount = 0; pageCount < packageImagesListSize; pageCount++)
			{
				this.brochureHelper.packageImagesList.set(pageCount, 
						this.brochureHelper.getVirtualBrochureImageModel(pageCount, null));
			}
			this.brochureHelper.virtualBrochureViewPagerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Page 0 was reached: the activity finishes, and a "skipped" action is queued when the holder
	 * has a package.
	 */
	private void onSwipeRight() 
	{
		unlockScreen();
		PackageModel packageModel = 
				LockScreenPackageHolder.getInstance().getPackage();
		// Register a skip action
		if(packageModel != null)
		{
			registerPackageSkipAction(packageModel);
		}
	}

	private void onSwipeLeft() 
	{
		// From here the sensor decides the orientation, overriding the portrait lock that the base
		// class sets on phones, so the brochure can be viewed in landscape.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		if(isSecureKeyguard && this.mSecureImageview != null 
				&& this.mSecureImageview.getVisibility() == View.VISIBLE)
		{
			// Hide the secure keyguard
			this.mSecureImageview.setVisibility(View.GONE);
		}
		mLockScreenContainer.setVisibility(View.GONE);
		// REGISTER AN ENGAGE PACKAGE ACTION
		PackageModel packageModel = 
				LockScreenPackageHolder.getInstance().getPackage();
		if(packageModel != null)
		{
			Log.w("Lockscreen Brochure", "No of pages:" + packageModel.getPages().size());
			registerPackageEngageAction(packageModel);
		}
		if (!mLockScreenContainer.isHardwareAccelerated()) 
		{
			mLockScreenContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Landscape hides the pane and cancels the panel auto-adjust; any other orientation shows
		// the pane and restores auto-adjust. Zoom is on in both cases. Both branches use the
		// brochure adapter that setVirtualBrochure sets up during initViews.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
		{
			brochureHelper.hidePane();
			brochureHelper.virtualBrochureViewPagerAdapter.setZoomable(true);
			brochureHelper.virtualBrochureViewPagerAdapter.cancelAutoAdjustPanel();
		} else 
		{
			brochureHelper.showPane();
			brochureHelper.virtualBrochureViewPagerAdapter.setZoomable(true);
			brochureHelper.virtualBrochureViewPagerAdapter.setAutoAdjustPanel();
		}
	}
	
	
	
	public void unlockScreen()
	{
		finish();
	}

	/**
	 * Reads the package from the holder itself rather than taking it as a parameter, so a package
	 * must be loaded: a null package throws at isStaticPackage.
	 */
	public void registerPackageExitAction()
	{
		// REGISTER AN EXIT PACKAGE ACTION
		PackageModel packageModel = 
				(PackageModel )LockScreenPackageHolder.getInstance().getPackage();
		if(packageModel.isStaticPackage() == false) 
		{
			long packageId = packageModel.getId();
			List<Long> packageIds = new ArrayList<Long>();
			packageIds.add(packageId);
			PackageActionHelper packageActionHelper = 
					new PackageActionHelper(this, false);
			packageActionHelper.addToPackageActionQueue(packageIds, "exit");
		}
	}
	
	/**
	 * Each register method has the same shape. It puts the package id in a one-element list and
	 * passes it to a new PackageActionHelper with a label: "viewed" here, and "skipped", "engaged"
	 * and "exit" in the others.
	 */
	private void registerPackageViewAction(PackageModel packageModel)
	{
		// REGISTER A VIEWED PACKAGE ACTION
		if(packageModel.isStaticPackage() == false) 
		{
			long packageId = packageModel.getId();
			List<Long> packageIds = new ArrayList<Long>();
			packageIds.add(packageId);
			PackageActionHelper packageActionHelper = 
					new PackageActionHelper(this, false);
			packageActionHelper.addToPackageActionQueue(packageIds, "viewed");
		}
	}

	private void registerPackageSkipAction(PackageModel packageModel)
	{
		// REGISTER A SKIPPED PACKAGE ACTION
		if(packageModel.isStaticPackage() == false) 
		{
			long packageId = packageModel.getId();
			List<Long> packageIds = new ArrayList<Long>();
			packageIds.add(packageId);
			PackageActionHelper packageActionHelper = 
					new PackageActionHelper(this, false);
			packageActionHelper.addToPackageActionQueue(packageIds, "skipped");
		}
	}
	
	private void registerPackageEngageAction(PackageModel packageModel)
	{
		// REGISTER A ENGAGED PACKAGE ACTION
		if(packageModel.isStaticPackage() == false) 
		{
			long packageId = packageModel.getId();
			List<Long> packageIds = new ArrayList<Long>();
			packageIds.add(packageId);
			PackageActionHelper packageActionHelper = 
					new PackageActionHelper(this, false);
			packageActionHelper.addToPackageActionQueue(packageIds, "engaged");
		}
	}


	/**
	 * With a secure keyguard the list is built once for setSecureLockscreen and then again for the
	 * adapter. Each getLockScreenImagesList call replaces lockScreenImageList, so the adapter,
	 * logPackageInfo and clearLockScreenImage all work on the second list.
	 */
	private void setLockScreenImageList()
	{
		Log.w("LockScreenActivitiy:LockScreenImagesList", "Starting");
		if(LockScreenActivity.this.isSecureKeyguard)
		{
			// When a secured keyguard is set,
			// we need to get the image
			this.getLockScreenImagesList();
			this.setSecureLockscreen();
		}
		ViewPager viewPager = mLockScreenContainer.getViewPager();
		if(LockScreenPackageHolder.getInstance().isBelowJellyBeanMR1())
		{
			// Below jellybeanMr1, use the digital clock adapter for lockscreen
			lockScreenViewPagerAdapter = 
					new LockScreenDigitalClockViewPagerAdapter(
							this.getApplicationContext(),
							this.getLockScreenImagesList(),
							isSecureKeyguard);
		} else 
		{
			// For jellybeanMr1 and above, use the textclock adapter for keyguard
			lockScreenViewPagerAdapter = 
					new LockScreenTextClockViewPagerAdapter(
							this.getApplicationContext(),
							this.getLockScreenImagesList(),
							isSecureKeyguard);
		}
		viewPager.setAdapter(lockScreenViewPagerAdapter);
		// An offscreen limit of 1 keeps both neighbours of the cover page created. Unclipped
		// children may draw outside the pager's bounds.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setClipChildren(false);
		// Debug
		this.logPackageInfo();
		// With a package and cover the list has three entries and the pager opens on the cover.
		// When either is missing, the single blank entry also passes this check.
		if(lockScreenImageList.size() > 0)
		{
			viewPager.setCurrentItem(1);
			prevPosition = 1;
		}
		Log.w("LockScreenActivitiy:LockScreenImagesList", "Stoping");
	}

	@SuppressLint("NewApi")
	private void setSecureLockscreen()
	{
		// Needs the cover slot, so with fewer than two entries nothing is shown. A cover bitmap is
		// set on the secure image view and queues a "viewed" action. Load errors are only logged,
		// and the black background and visibility are still applied.
		if(this.lockScreenImageList != null && 
				this.lockScreenImageList.size() >= 2)
		{
			try 
			{
				PageModel pageModel = 
						this.lockScreenImageList.get(1).getLockScreenPage();
				if(pageModel != null)
				{
					Bitmap bitmap = pageModel.getImageBitmapFile();
					if(bitmap != null) 
					{
						mSecureImageview.setImageBitmap(bitmap);
						Log.v(Long.toString(System.currentTimeMillis()), "timeAfterSetBitmap");
						this.registerPackageViewAction(
								LockScreenPackageHolder.getInstance().getPackage());
					}
				}
			} catch (Exception e)
			{
				Log.e("Exception in Lockscreen image loading", "" + e.getMessage());
			}
			// Set the background to black.
			if(LockScreenPackageHolder.getInstance().isBelowJellyBean())
			{
				Log.v(Long.toString(System.currentTimeMillis()), "timeBeforeSetBlack");
				mSecureImageview.setBackgroundDrawable(
						getResources().getDrawable(
								android.R.color.black));
				Log.v(Long.toString(System.currentTimeMillis()), "timeAfterSetBlack");

			} else 
			{
				mSecureImageview.setBackground(
						getResources().getDrawable(
								android.R.color.black));
			}
			// Make the secure image view visible
			mSecureImageview.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Logs one line per non-null page, keyed by page id, with a flag each for name, raw bytes and
	 * bitmap. For example, a page with a name and a bitmap but no bytes logs "[Has,Null,Has]".
	 */
	private void logPackageInfo()
	{
		for(int pageCount = 0; pageCount < this.lockScreenImageList.size(); pageCount++)
		{
			// Debug
			PageModel page = this.lockScreenImageList.get(pageCount).getLockScreenPage();
			if(page != null)
			{
				String debugString = "";
				debugString += "[";
				if(page.getName() == null)
				{
					debugString += "Null,";
				} else
				{
					debugString += "Has,";
				}
				if(page.getImageByteFile() == null)
				{
					debugString += "Null,";
				} else 
				{
					debugString += "Has,";
				}
				if(page.getImageBitmapFile() == null)
				{
					debugString += "Null";
				} else 
				{
					debugString += "Has";
				}
				debugString += "]";
				Log.w(page.getId() + ":[name,byte,bitmap]", "" + debugString);
			}
		}
	}

	/**
	 * Always starts with blank slot 0. A missing package or cover page shows a toast, finishes the
	 * activity and returns that single entry. Otherwise the cover goes in slot 1 with details on,
	 * followed by blank slot 2, for three entries in all.
	 */
	private List<LockScreenImageModel> getLockScreenImagesList() 
	{
		lockScreenImageList = new ArrayList<LockScreenImageModel>();
		lockScreenImageList.add(getLockScreenImageModel(0, null, false));
		PackageModel packageModel = 
				LockScreenPackageHolder.getInstance().getPackage();
		if(packageModel == null)
		{
			ViewUtil.showToastMessage(this, 
				this.getString(R.string.label_no_package_downloaded_available),
					Toast.LENGTH_SHORT);
			this.finish();
			return lockScreenImageList;
		}
		PageModel coverPageModel = 
				LockScreenPackageHolder.getInstance().getCoverPage();
		// Check for lockScreenPage
		if(coverPageModel == null) 
		{
			LockScreenPackageHolder.getInstance().getPackage().getId();
			ViewUtil.showToastMessage(this, getString(R.string.label_no_package_image_available),
				Toast.LENGTH_SHORT);
			this.finish();
			return lockScreenImageList;
		}
		lockScreenImageList.add(getLockScreenImageModel(1, coverPageModel, true));
		lockScreenImageList.add(getLockScreenImageModel(2, null, false));
		return lockScreenImageList;
	}

	/**
	 * Builds one pager entry. The index is its slot, a null page marks a blank slot, and the flag
	 * is passed to showLockScreenDetails.
	 */
	private LockScreenImageModel getLockScreenImageModel(int index, PageModel lockScreenPage, boolean showDetailLockScreen) 
	{
		LockScreenImageModel lockscreenImageModel = new LockScreenImageModel();
		lockscreenImageModel.setIndex(index);
		lockscreenImageModel.setLockScreenPage(lockScreenPage);
		lockscreenImageModel.showLockScreenDetails(showDetailLockScreen);
		return lockscreenImageModel;
	}
	
	/********************************************************************
	 * Functionality to render the Kitkat and Non Kitkat images ends:
	 ********************************************************************/

	@Override
	public void onRegisterEngagePackage(PackageModel packageModel) 
	{
		this.registerPackageEngageAction(packageModel);
	}
	@Override
	public void onRegisterViewPackage(PackageModel packageModel) 
	{
		this.registerPackageViewAction(packageModel);
	}
	
	/**
	 * Sets the shared flag without querying the keyguard, so every instance takes the secure path.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void checkKeyguardStatus()
	{
		isSecureKeyguard = true;
	}
	
	
}
