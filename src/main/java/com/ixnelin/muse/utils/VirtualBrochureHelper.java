/*
 * Drives a paged image viewer used both on the lock screen and on the regular package screen. It
 * builds up to three page entries (cover, secondary, alternate) from whichever package holder
 * singleton the lock flag selects, hands them to a ViewPager adapter, and wires the sliding
 * details panel and the share, save and exit controls. mVirtualBrochureContainer must be assigned
 * before setVirtualBrochure or setVirtualBrochureImageList runs. On the lock screen, swiping onto
 * a page of another package or past the list end reports a flip, moves the next cached package
 * into LockScreenPackageHolder and rebuilds the pager. packageCache and saveUnsaveHelper receive
 * this instance and work on its public fields.
 */
package com.ixnelin.muse.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.SourceProfileActivity;
import com.ixnelin.muse.activities.lockscreen.LockScreenActivity;
import com.ixnelin.muse.adapters.VirtualBrochureViewPagerAdapter;
import com.ixnelin.muse.holders.LockScreenPackageHolder;
import com.ixnelin.muse.holders.PackageHolder;
import com.ixnelin.muse.holders.SourceHolder;
import com.ixnelin.muse.models.LockScreenImageModel;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.PageModel;
import com.ixnelin.muse.models.SourceModel;
import com.ixnelin.muse.views.DepthPageTransformer;
import com.ixnelin.muse.views.HackyViewPagerContainer;
import com.ixnelin.muse.views.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

public class VirtualBrochureHelper implements VirtualBrochureViewPagerAdapter.OnPackageImageSelectedListener {

	/**
	 * Intent extra key that openSourceProfilePage sets to true so the profile screen can tell it
	 * was opened from here.
	 */
	private static String IS_FROM_BROCHURE_SCREEN = "from_brochure_screen";

	/**
	 * Every view lookup below goes through this activity, so its layout must contain all the ids
	 * used in this class.
	 */
	public Activity mActivity = null;

	public boolean isLockScreen = false;
	public boolean isSavedPackage = false;

	public HackyViewPagerContainer mVirtualBrochureContainer = null;
	public VirtualBrochureViewPagerAdapter virtualBrochureViewPagerAdapter = null;
	public List<LockScreenImageModel> packageImagesList = null;
	public RadioButton[] pageIndicatorRadioButton = null;
	/**
	 * Index of the selected pager page, kept in step by onPageSelected; the share button and the
	 * share action read the entry at this index.
	 */
	public int currentPosition = 0;

	/**
	 * The engage callback fires only when this flag and isPackageFlipped are both true; this class
	 * only reads it, so it has to be set from outside.
	 */
	public boolean isPackageNexted = false;
	public boolean isPackageFlipped = false;
	public boolean isPackageEngageRegistered = false;
	public boolean isPackageViewRegistered = false;

	/**
	 * currPackageId is refreshed on each list build, and the save handler copies it into
	 * prevPackageId just before saving.
	 */
	public long prevPackageId = 0, currPackageId = 0;
	/**
	 * Collects the package id of every entry dropped from the front of the list in
	 * loadNextPackage, with no repeats; it is never cleared here.
	 */
	public final List<Long> shownPackageIds = new ArrayList<Long>();

	public boolean shareImageActive = false;
	public boolean navigatedToSourceProfile = false;

	/**
	 * Used both as the anchor point and as the expand target, so expanding and anchoring go to the
	 * same offset.
	 */
	private float ANCHOR_POINT = 1.0f;

	/**
	 * Both helpers get this instance, so they can read and change the list, the flags and the ids
	 * kept here.
	 */
	public LockScreenVirtualBrochurePackageCache packageCache = new LockScreenVirtualBrochurePackageCache(
			this);

	public VirtualBrochureSaveUnsaveHelper saveUnsaveHelper = new VirtualBrochureSaveUnsaveHelper(
			this);

	/**
	 * True while the pager is dragging or settling, false once it goes idle.
	 */
	public boolean isScrolling = false;

	/**
	 * Optional; when null, no view or engage events are reported.
	 */
	OnRegisterPackageActionListener mRegisterPackageCallback;

	public static interface OnRegisterPackageActionListener {
		public void onRegisterEngagePackage(PackageModel pack);

		public void onRegisterViewPackage(PackageModel pack);
	}

	public VirtualBrochureHelper(Activity activity, boolean lock,
			boolean packageSaved,
			OnRegisterPackageActionListener registerPackageCallback) {
		mActivity = activity;
		isLockScreen = lock;
		isSavedPackage = packageSaved;

		mRegisterPackageCallback = registerPackageCallback;
	}

	/**
	 * Sets the panel's collapsed height from the dimension resource, makes the covered fade
	 * transparent, and sets it as overlayed so it lies on top of the pager.
	 */
	public void setCustomSlideUpPanel() {
		SlidingUpPanelLayout mLayout = (SlidingUpPanelLayout) mActivity
				.findViewById(R.id.packageviewer_details_sliding_layout);
		mLayout.setPanelHeight((int) mActivity.getResources().getDimension(
				R.dimen.slideup_panel_height));
		mLayout.setAnchorPoint(ANCHOR_POINT);
		mLayout.setEnableDragViewTouchEvents(true);
		mLayout.setCoveredFadeColor(mActivity.getResources().getColor(
				android.R.color.transparent));
		mLayout.setOverlayed(true);
	}

	/**
	 * Only the lock screen starts package caching here; the other screen only auto-loads more
	 * packages.
	 */
	public void setVirtualBrochure() {
		if (isLockScreen) {
			setVirtualBrochureImageList(true);
		} else {
			setVirtualBrochureImageList(false);
		}
	}

	/**
	 * Rebuilds the list and the adapter from the current holder package, sets the start page,
	 * share button, details text, action bar and listeners, then starts caching or loading. Any
	 * exception other than ClassCastException is logged, and every step after the failing one is
	 * skipped, so a null holder package can leave the listeners unset. A null container fails
	 * before the try block and is not caught.
	 */
	public void setVirtualBrochureImageList(boolean startCaching) {

		// The share button stays hidden until the start page is known.
		hideShareButton();

		final ViewPager pager = mVirtualBrochureContainer.getViewPager();

		try {
			virtualBrochureViewPagerAdapter = new VirtualBrochureViewPagerAdapter(
					mActivity.getApplicationContext(),
					getVirtualBrochureImagesList(), this);
			pager.setAdapter(virtualBrochureViewPagerAdapter);
			// Keeps one page on each side alive, so the neighbouring pages are already built when
			// a swipe starts.
			pager.setOffscreenPageLimit(1);

			// Lets pages draw outside the pager's bounds while the depth transformer animates
			// them.
			pager.setClipChildren(false);

			pager.setAlwaysDrawnWithCacheEnabled(true);
			pager.setDrawingCacheEnabled(true);
			pager.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);

			pager.setPageTransformer(true, new DepthPageTransformer());

			// On the lock screen with more than one page, the viewer opens on the second entry;
			// with 3 pages it starts at index 1, with 1 page at index 0. The other screen always
			// starts at 0.
			if (isLockScreen) {
				if (LockScreenPackageHolder.getInstance().getPackage()
						.getPages().size() > 1) {
					currentPosition = 1;
					pager.setCurrentItem(1);
				} else {
					currentPosition = 0;
					pager.setCurrentItem(0);
				}
			} else {
				currentPosition = 0;
				pager.setCurrentItem(0);
			}

			if (isLockScreen) {
				currPackageId = LockScreenPackageHolder.getInstance()
						.getPackage().getId();
			} else {
				currPackageId = PackageHolder.getInstance().getPackage()
						.getId();
			}

			// The share button is hidden only when the start entry exists, has a page, and that
			// page has no bitmap file. An empty list or a null page therefore leaves it shown.
			if (currentPosition < packageImagesList.size()
					&& packageImagesList.get(currentPosition)
							.getLockScreenPage() != null
					&& packageImagesList.get(currentPosition)
							.getLockScreenPage().getImageBitmapFile() == null) {
				hideShareButton();
			} else {
				showShareButton();
			}

			setPackageDetails();
			setPackageActionBar();

			// Listeners are set again on each rebuild, so each rebuild replaces the previous ones.
			initializeVirtualBrochureListeners();

			if (startCaching) {
				packageCache.cachePackages();
			} else {
				packageCache.autoLoadMorePackages();
			}

			setOrientationMode();

			// Gives the adapter the activity, since it was built with the application context.
			virtualBrochureViewPagerAdapter.setActivityContext(mActivity);
		} catch (ClassCastException e) {
			throw new ClassCastException(toString()
					+ " must implement OnSelectedListener");
		} catch (Exception e) {
			Log.e("LockScreenActivitiy:Exception in VirtualBrochure",
					"" + e.getMessage());
		}

	}

	/**
	 * Posting with no delay runs the visibility change after the current message is handled, so it
	 * comes after the setup pass that called it.
	 */
	public void setOrientationMode() {
		Handler mHandler = new Handler();

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setSlidingPanelVisibility();
			}
		}, 0);
	}

	/**
	 * In landscape the details strip is removed from layout; in any other orientation it is shown.
	 */
	private void setSlidingPanelVisibility() {

		if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mActivity.findViewById(R.id.packageimage_details_llayout)
					.setVisibility(View.GONE);
		} else {
			mActivity.findViewById(R.id.packageimage_details_llayout)
					.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces the entry at positionOfPage with one built from pageModel and refreshes the
	 * adapter. The type maps COVER to 0 and SECONDARY to 1, and anything else to 2. A null type
	 * throws. positionOfPage must be a valid list index. The share button then follows this page,
	 * even when it is not the one on screen.
	 */
	public void updateView(int positionOfPage, PageModel pageModel) {
		int positionOfPageType = 0;
		if (pageModel.getType().equals("COVER")) {
			positionOfPageType = 0;
		} else if (pageModel.getType().equals("SECONDARY")) {
			positionOfPageType = 1;
		} else {
			positionOfPageType = 2;
		}
		// The list and the adapter each get their own new model instance for the same page.
		packageImagesList.set(positionOfPage,
				getVirtualBrochureImageModel(positionOfPageType, pageModel));
		virtualBrochureViewPagerAdapter.setPackageImage(positionOfPage,
				getVirtualBrochureImageModel(positionOfPageType, pageModel));

		if (packageImagesList.get(positionOfPage).getLockScreenPage()
				.getImageBitmapFile() == null) {
			hideShareButton();
		} else {
			showShareButton();
		}

		virtualBrochureViewPagerAdapter.notifyDataSetChanged();
	}

	private void setPackageActionBar() {
		if (isLockScreen)
			((ImageView) mActivity
					.findViewById(R.id.packageimage_details_exit_imageview))
					.setVisibility(View.VISIBLE);

		// If the package is not saved, the button offers saving; if it is saved, it offers
		// unsaving.
		if (isSavedPackage == false) {
			showUnsaveAsSaveButton();
		} else {
			showSaveAsUnsaveButton();
		}
	}

	/**
	 * Creates a new list and assigns it to packageImagesList, in the order cover, secondary,
	 * alternate, skipping null pages. Each entry keeps a fixed index (0, 1 or 2) however many
	 * pages are missing. Without a secondary page, the two list positions hold indexes 0 and 2.
	 * Duplicates are skipped as judged by the model's equals.
	 */
	private List<LockScreenImageModel> getVirtualBrochureImagesList()
			throws Exception {
		packageImagesList = new ArrayList<LockScreenImageModel>();

		PageModel coverPageModel, secondaryPageModel, altPageModel;

		if (isLockScreen) {
			Log.w("No of pages", ""
					+ LockScreenPackageHolder.getInstance().getPackage()
							.getPages().size());
			coverPageModel = LockScreenPackageHolder.getInstance()
					.getCoverPage();
			secondaryPageModel = LockScreenPackageHolder.getInstance()
					.getSecondaryPage();
			altPageModel = LockScreenPackageHolder.getInstance()
					.getAlternatePage();
		} else {
			coverPageModel = PackageHolder.getInstance().getCoverPage();
			secondaryPageModel = PackageHolder.getInstance().getSecondaryPage();
			altPageModel = PackageHolder.getInstance().getAlternatePage();
		}

		if (coverPageModel != null) {
			LockScreenImageModel lockScreenImageModel = getVirtualBrochureImageModel(
					0, coverPageModel);

			if (!packageImagesList.contains(lockScreenImageModel)) {
				packageImagesList.add(lockScreenImageModel);
			}
		}

		if (secondaryPageModel != null) {
			LockScreenImageModel lockScreenImageModel = getVirtualBrochureImageModel(
					1, secondaryPageModel);

			if (!packageImagesList.contains(lockScreenImageModel)) {
				packageImagesList.add(lockScreenImageModel);
			}
		}

		if (altPageModel != null) {
			LockScreenImageModel lockScreenImageModel = getVirtualBrochureImageModel(
					2, altPageModel);

			if (!packageImagesList.contains(lockScreenImageModel)) {
				packageImagesList.add(lockScreenImageModel);
			}
		}

		return packageImagesList;
	}

	/**
	 * Appends the pages of each cached package to packageImagesList after the three slots of the
	 * current package. Indexes start at 3. After each package the counter is bumped once more, so
	 * a full first package takes 3, 4 and 5 and the next one starts at 7.
	 */
	private List<LockScreenImageModel> getCachedPackagesImageModel()
			throws Exception {
		if (packageCache != null && packageCache.cachedPackages != null
				&& packageCache.cachedPackages.size() > 0) {
			int counter = 3;

			for (int i = 0; i < packageCache.cachedPackages.size(); i++) {
				counter = addVirtualBrochureCachedImages(counter,
						packageCache.cachedPackages.get(i));
				counter++;
			}
		}

		Log.w("No of total pages", "" + packageImagesList.size());

		return packageImagesList;
	}

	/**
	 * Appends the cover, secondary and alternate pages of cachedPackage, skipping nulls, and
	 * numbers them from startCounter. It returns the next unused index. With all three pages and a
	 * start of 3, it uses 3, 4 and 5 and returns 6. The counter also moves on for a page that is
	 * skipped as a duplicate.
	 */
	public int addVirtualBrochureCachedImages(int startCounter,
			PackageModel cachedPackage) throws Exception {
		int counter = startCounter;

		PackageUtil packageUtil = new PackageUtil();

		packageUtil.setPackage(cachedPackage);

		PageModel coverPageModel = packageUtil.getCoverPage();
		PageModel secondaryPageModel = packageUtil.getSecondaryPage();
		PageModel altPageModel = packageUtil.getAlternatePage();

		if (coverPageModel != null) {
			LockScreenImageModel lockScreenImageModel = getVirtualBrochureImageModel(
					counter++, coverPageModel);

			if (!packageImagesList.contains(lockScreenImageModel)) {
				packageImagesList.add(lockScreenImageModel);
			}
		}

		if (secondaryPageModel != null) {
			LockScreenImageModel lockScreenImageModel = getVirtualBrochureImageModel(
					counter++, secondaryPageModel);

			if (!packageImagesList.contains(lockScreenImageModel)) {
				packageImagesList.add(lockScreenImageModel);
			}
		}

		if (altPageModel != null) {
			LockScreenImageModel lockScreenImageModel = getVirtualBrochureImageModel(
					counter++, altPageModel);

			if (!packageImagesList.contains(lockScreenImageModel)) {
				packageImagesList.add(lockScreenImageModel);
			}
		}

		return counter;
	}

	/**
	 * Every entry starts with its details hidden.
	 */
	public LockScreenImageModel getVirtualBrochureImageModel(int index,
			PageModel pageModel) {
		LockScreenImageModel lockScreenImageModelView = new LockScreenImageModel();
		lockScreenImageModelView.setIndex(index);
		lockScreenImageModelView.setLockScreenPage(pageModel);
		lockScreenImageModelView.showLockScreenDetails(false);

		return lockScreenImageModelView;
	}

	/**
	 * Missing author, title or description become empty strings, so the text never reads "null".
	 * If the holder has no package, the views keep their old text.
	 */
	private void setPackageDetails() {
		PackageModel packageModel;

		if (isLockScreen)
			packageModel = LockScreenPackageHolder.getInstance().getPackage();
		else
			packageModel = PackageHolder.getInstance().getPackage();

		if (packageModel != null) {
			String author = packageModel.getAuthor();
			String description = packageModel.getDescription();
			String title = packageModel.getTitle();

			if (author == null)
				author = "";
			if (description == null)
				description = "";
			if (title == null)
				title = "";

			((TextView) mActivity
					.findViewById(R.id.packageimage_details_author_textview))
					.setText("" + author);
			((TextView) mActivity
					.findViewById(R.id.packageimage_details_desc_textview))
					.setText(title + "\n\n" + description);

			// The description scroll area is shown only when title plus description has
			// non-whitespace text, so a package with both empty hides it.
			if (((TextView) mActivity
					.findViewById(R.id.packageimage_details_desc_textview))
					.getText().toString().trim().length() > 0)
				((ScrollView) mActivity
						.findViewById(R.id.packageimage_details_desc_layout))
						.setVisibility(View.VISIBLE);
			else
				((ScrollView) mActivity
						.findViewById(R.id.packageimage_details_desc_layout))
						.setVisibility(View.GONE);
		}
	}

	private void initializeVirtualBrochureListeners() {
		final ViewPager pager = mVirtualBrochureContainer.getViewPager();

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				try {

					currentPosition = position;

					if (isLockScreen) {
						if (currentPosition < packageImagesList.size()) {
							LockScreenImageModel virtualBrochureImage = packageImagesList
									.get(currentPosition);

							if (virtualBrochureImage.getLockScreenPage()
									.getPackageId() == LockScreenPackageHolder
									.getInstance().getPackage().getId()) {

								// The indicator array can be shorter than the page list or absent,
								// so the index is checked first.
								if (pageIndicatorRadioButton != null
										&& currentPosition < pageIndicatorRadioButton.length) {
									pageIndicatorRadioButton[currentPosition]
											.setChecked(true);
								}
								if (virtualBrochureImage.getLockScreenPage()
										.getImageBitmapFile() == null) {
									hideShareButton();
								} else {
									showShareButton();
								}

								if (isPackageNexted && isPackageFlipped
										&& !isPackageEngageRegistered
										&& mRegisterPackageCallback != null) {
									// The flag is set before the callback so it fires at most once
									// per package, until loadNextPackage clears it.
									isPackageEngageRegistered = true;
									PackageModel pack = LockScreenPackageHolder
											.getInstance().getPackage();

									if (pack != null) {
										mRegisterPackageCallback
												.onRegisterEngagePackage(pack);
									}
								}
							} else {
								flipPackage();
								loadNextPackage(currentPosition);
							}
						} else {
							flipPackage();
							loadNextPackage(currentPosition);
						}
					} else {
						if (pageIndicatorRadioButton != null
								&& currentPosition < pageIndicatorRadioButton.length) {
							pageIndicatorRadioButton[currentPosition]
									.setChecked(true);
						}
						if (currentPosition < packageImagesList.size()) {
							if (packageImagesList.get(currentPosition)
									.getLockScreenPage().getImageBitmapFile() == null) {
								hideShareButton();
							} else {
								showShareButton();
							}
						}
					}
				} catch (Exception e) {
					Log.e("Exception while pager scrolling", "" + e.getMessage());
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Idle is the point at which more packages are requested from the cache; every
				// other state counts as scrolling.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					isScrolling = false;
					packageCache.loadMorePackages();
				} else {
					isScrolling = true;
				}
			}
		});

		((LinearLayout) mActivity
				.findViewById(R.id.packageimage_details_llayout))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						expandOrCollapsePanel();
					}
				});

		((RelativeLayout) mActivity
				.findViewById(R.id.packageimage_details_rlayout))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						expandOrCollapsePanel();
					}
				});

		((LinearLayout) mActivity
				.findViewById(R.id.packageimage_details_button_llayout))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						expandOrCollapsePanel();
					}
				});

		((TextView) mActivity
				.findViewById(R.id.packageimage_details_author_textview))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Navigate to Source Profile (Myprofile)
						if (PackageHolder.getInstance().isMyProfile() == false) {
							expandOrCollapsePanel();
						} else {
							PackageModel packageModel = PackageHolder
									.getInstance().getPackage();

							if (isLockScreen == false && packageModel != null
									&& packageModel.getAuthorId() > 0) {
								openSourceProfilePage(
										packageModel.getAuthorId(),
										packageModel.getAuthor());
							} else {
								expandOrCollapsePanel();
							}
						}
					}
				});

		((SlidingUpPanelLayout) mActivity
				.findViewById(R.id.packageviewer_details_sliding_layout))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						expandOrCollapsePanel();
					}
				});

		((ScrollView) mActivity
				.findViewById(R.id.packageimage_details_desc_layout))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						expandOrCollapsePanel();
					}
				});

		((ScrollView) mActivity
				.findViewById(R.id.packageimage_details_desc_layout))
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							expandOrCollapsePanel();
						}

						return false;
					}
				});

		((LinearLayout) mActivity
				.findViewById(R.id.packageimage_details_desc_llayout))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						expandOrCollapsePanel();
					}
				});

		((TextView) mActivity
				.findViewById(R.id.packageimage_details_desc_textview))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						expandOrCollapsePanel();
					}
				});

		((ImageView) mActivity
				.findViewById(R.id.packageimage_details_share_imageview))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The share is queued before the image is shared. If it fails, for example
						// because currentPosition is past the list end, a toast appears and
						// shareImageActive goes back to false. On success the flag stays true.
						try {
							shareImageActive = true;
							registerPackageShareAction();

							String extraText = getExtraText();
							ImageUtil.shareImage(
									mActivity,
									packageImagesList.get(currentPosition)
											.getLockScreenPage(), extraText);
						} catch (Exception e) {
							ViewUtil.showToastMessage(
									mActivity,
									mActivity
											.getString(R.string.label_unable_to_share_package),
									Toast.LENGTH_SHORT);
							Log.e("Exception in Share:", "" + e.getMessage());
							shareImageActive = false;
						}
					}
				});

		((ImageView) mActivity
				.findViewById(R.id.packageimage_details_save_unsave_imageview))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// prevPackageId is set to the current id before saving. Exceptions from
						// savePackage are caught and ignored, so a failed save leaves the button
						// as it was.
						if (isLockScreen) {
							if (isSavedPackage == false) {
								try {
									prevPackageId = currPackageId;
									saveUnsaveHelper.savePackage();
								} catch (Exception e) {
								}
							} else {
								saveUnsaveHelper.unsavePackage();
							}
						} else {
							if (isSavedPackage == false) {
								try {
									prevPackageId = currPackageId;
									saveUnsaveHelper.savePackage();
								} catch (Exception e) {
								}
							} else {
								saveUnsaveHelper.unsavePackage();
							}
						}
					}
				});

		// The exit button and its cast to LockScreenActivity are set up only on the lock screen.
		// The exit action is registered before the screen unlocks.
		if (isLockScreen) {
			((ImageView) mActivity
					.findViewById(R.id.packageimage_details_exit_imageview))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((LockScreenActivity) mActivity)
									.registerPackageExitAction();
							((LockScreenActivity) mActivity).unlockScreen();
						}
					});
		}
	}

	/**
	 * The chosen source is passed through the SourceHolder singleton at position 0 with the
	 * MYPROFILE_ALL type. The intent itself carries only the from-brochure flag.
	 */
	private void openSourceProfilePage(long sourceId, String sourceName) {
		navigatedToSourceProfile = true;

		SourceModel source = new SourceModel();
		source.setId(sourceId);
		source.setName(sourceName);

		SourceHolder.getInstance().setSource(source);
		SourceHolder.getInstance().setPosition(0);
		SourceHolder.getInstance().setSourceType("MYPROFILE_ALL");

		final Intent i = new Intent(mActivity, SourceProfileActivity.class);
		i.putExtra(IS_FROM_BROCHURE_SCREEN, true);

		mActivity.startActivity(i);
	}

	private String getExtraText() {
		String extraText = "";
		extraText = extraText + "I saw ";

		PackageModel packageModel;

		if (isLockScreen) {
			packageModel = LockScreenPackageHolder.getInstance().getPackage();
		} else {
			packageModel = PackageHolder.getInstance().getPackage();
		}

		if (packageModel != null) {
			extraText = extraText + packageModel.getTitle();
			extraText = extraText + " by ";
			extraText = extraText + packageModel.getAuthor();
		} else {
			extraText = extraText + "this Artwork";
		}

		return extraText + " on Muse - http://gallery-app.example/app.html";
	}

	private void flipPackage() {
		// Queues the "flipped" action on a background thread, and only on the lock screen, for the
		// package held when the swipe is seen (loadNextPackage replaces it right after).
		if (isLockScreen) {
			final long flippedPackageId = LockScreenPackageHolder.getInstance()
					.getPackage().getId();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final List<Long> packageIds = new ArrayList<Long>();

						packageIds.add(flippedPackageId);

						PackageActionHelper packageActionHelper = new PackageActionHelper(
								mActivity, false);
						packageActionHelper.addToPackageActionQueue(
								packageIds, "flipped");
					} catch (Exception e) {
						Log.e("Exception in Flip:", "" + e.getMessage());
					}
				}
			}).start();
		}
	}

	/**
	 * Reports a view of the outgoing package and drops the entries before position. If the cache
	 * holds packages, the outgoing one is removed from the holder and the database, and the first
	 * cached package takes its place. The whole list is then rebuilt with caching on.
	 * shownPackageIds keeps the dropped entries' package ids.
	 */
	private void loadNextPackage(int position) {
		isPackageFlipped = true;
		isPackageEngageRegistered = false;
		isPackageViewRegistered = false;

		if (mRegisterPackageCallback != null) {
			// The view flag is set even when the holder's package is null and no callback is made.
			isPackageViewRegistered = true;
			PackageModel pack = LockScreenPackageHolder.getInstance()
					.getPackage();
			if (pack != null) {
				mRegisterPackageCallback.onRegisterViewPackage(pack);
			}
		}

		// The loop walks backward from min(position, size) - 1 to 0, so each removal leaves the
		// lower indexes in place. With position 3 and five entries, it removes indexes 2, 1 and 0.
		for (int i = Math.min(position, packageImagesList.size()) - 1; i >= 0; i--) {
			long pagePackageId = packageImagesList.get(i).getLockScreenPage()
					.getPackageId();

			if (!shownPackageIds.contains(pagePackageId)) {
				shownPackageIds.add(pagePackageId);
			}

			packageImagesList.remove(i);
		}

		virtualBrochureViewPagerAdapter.notifyDataSetChanged();

		// With an empty cache the holder keeps its current package, and the rebuild below shows it
		// again.
		if (packageCache.cachedPackages.size() > 0) {
			final PackageModel packageToDelete = LockScreenPackageHolder
					.getInstance().getPackage();
			// The outgoing package is captured before the holder is cleared, so it can still be
			// deleted from the database.
			LockScreenPackageHolder.getInstance().clearPackage();
			new LockScreenPackageHelper(false).clearCurrentPackageFromDb(
					mActivity.getApplicationContext(), packageToDelete);

			LockScreenPackageHolder.getInstance().setPackage(
					packageCache.cachedPackages.get(0));
			packageCache.cachedPackages.remove(0);
		}

		packageCache.loadMorePackages();

		// A newly shown lock-screen package starts unsaved, so the action bar built during the
		// rebuild offers saving.
		if (isLockScreen) {
			isSavedPackage = false;
		}

		// This assigns a new packageImagesList and adapter, built only from the holder's package,
		// in place of the trimmed list above.
		setVirtualBrochureImageList(true);
	}

	/**
	 * An expanded or anchored panel collapses; otherwise it expands to ANCHOR_POINT.
	 */
	private void expandOrCollapsePanel() {
		SlidingUpPanelLayout mLayout = (SlidingUpPanelLayout) mActivity
				.findViewById(R.id.packageviewer_details_sliding_layout);
		if (mLayout.isPanelExpanded() || mLayout.isPanelAnchored()) {
			mLayout.collapsePanel();
		} else {
			mLayout.expandPanel(ANCHOR_POINT);
		}
	}

	/**
	 * Picks the holder by the activity's exact runtime class rather than by isLockScreen. Failures
	 * are only logged, so sharing goes on even if queuing the action fails.
	 */
	private void registerPackageShareAction() {
		try {
			List<Long> packageIds = new ArrayList<Long>();

			if (mActivity.getClass() == LockScreenActivity.class) {
				packageIds.add(LockScreenPackageHolder.getInstance()
						.getPackage().getId());
			} else {
				packageIds.add(PackageHolder.getInstance().getPackage().getId());
			}

			PackageActionHelper packageActionHelper = new PackageActionHelper(
					mActivity, false);

			packageActionHelper.addToPackageActionQueue(packageIds, "shared");
		} catch (Exception e) {
			Log.e("Exception in Share:", "" + e.getMessage());
		}
	}

	/**
	 * Page selections reported by the adapter cause no action here.
	 */
	@Override
	public void onPackageImageSelected(int position, boolean showDetails) {
	}

	/**
	 * Collapses the panel if it is not visible, then reapplies the orientation rule and unlocks
	 * pager swiping.
	 */
	public void showPane() {
		SlidingUpPanelLayout mLayout = (SlidingUpPanelLayout) mActivity
				.findViewById(R.id.packageviewer_details_sliding_layout);
		if (!mLayout.isPaneVisible()) {
			mLayout.setCollapsePanel();
		}
		setSlidingPanelVisibility();
		mVirtualBrochureContainer.getViewPager().setLocked(false);
	}

	/**
	 * Hides the panel if it is visible, then reapplies the orientation rule and unlocks pager
	 * swiping, the same as showPane.
	 */
	public void hidePane() {
		SlidingUpPanelLayout mLayout = (SlidingUpPanelLayout) mActivity
				.findViewById(R.id.packageviewer_details_sliding_layout);
		if (mLayout.isPaneVisible()) {
			mLayout.hidePanel();
		}
		setSlidingPanelVisibility();
		mVirtualBrochureContainer.getViewPager().setLocked(false);
	}

	/**
	 * Shows the unsave icon, for a package that is already saved.
	 */
	public void showSaveAsUnsaveButton() {
		ImageView saveUnsavePackageImageView = (ImageView) mActivity
				.findViewById(R.id.packageimage_details_save_unsave_imageview);

		saveUnsavePackageImageView.setImageDrawable(ApplicationContextProvider
				.getContext().getResources()
				.getDrawable(R.drawable.ic_action_unsave));
		saveUnsavePackageImageView.setEnabled(true);
		saveUnsavePackageImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the save icon, for a package that is not saved yet.
	 */
	public void showUnsaveAsSaveButton() {
		ImageView saveUnsavePackageImageView = (ImageView) mActivity
				.findViewById(R.id.packageimage_details_save_unsave_imageview);

		saveUnsavePackageImageView.setImageDrawable(ApplicationContextProvider
				.getContext().getResources()
				.getDrawable(R.drawable.ic_action_save));
		saveUnsavePackageImageView.setEnabled(true);
		saveUnsavePackageImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Swaps the progress bar out for an enabled share button.
	 */
	private void showShareButton() {
		ImageView sharePackageImageView = (ImageView) mActivity
				.findViewById(R.id.packageimage_details_share_imageview);
		ProgressBar sharePackageProgressBar = (ProgressBar) mActivity
				.findViewById(R.id.packageimage_details_share_progressBar);

		sharePackageImageView.setEnabled(true);
		sharePackageImageView.setVisibility(View.VISIBLE);
		sharePackageProgressBar.setVisibility(View.GONE);
	}

	/**
	 * Makes the share button invisible but keeps its layout space, disables it, and shows the
	 * progress bar in its place until a page with a bitmap file is selected.
	 */
	private void hideShareButton() {
		ImageView sharePackageImageView = (ImageView) mActivity
				.findViewById(R.id.packageimage_details_share_imageview);
		ProgressBar sharePackageProgressBar = (ProgressBar) mActivity
				.findViewById(R.id.packageimage_details_share_progressBar);

		sharePackageImageView.setEnabled(false);
		sharePackageImageView.setVisibility(View.INVISIBLE);
		sharePackageProgressBar.setVisibility(View.VISIBLE);
	}
}
