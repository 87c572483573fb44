/*
 * Builds lock-screen pager pages that show a stored page bitmap with a DigitalClock and the date
 * over it, inflating each page fresh. If a model has no page and no details, it gets an empty
 * transparent page. For the other pages, the secure-keyguard flag decides whether the bitmap is
 * shown or the image is blanked. Each of these content pages first runs CacheCleaner, then sets
 * its image and, when details are wanted, the clock font and today's date from DateUtil. The view
 * returned by instantiateItem is the key used by destroyItem and isViewFromObject.
 */
package com.ixnelin.muse.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DigitalClock;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.holders.LockScreenPackageHolder;
import com.ixnelin.muse.models.LockScreenImageModel;
import com.ixnelin.muse.models.PageModel;
import com.ixnelin.muse.utils.CacheCleaner;
import com.ixnelin.muse.utils.DateUtil;

import java.util.List;

public class LockScreenDigitalClockViewPagerAdapter extends PagerAdapter {

	private Context mContext = null;
	private List<LockScreenImageModel> lockScreenImageList = null;
	/**
	 * When true, content pages show no image, only the optional clock and date.
	 */
	private boolean mIsSecureKeyguard  = false;
	
	public LockScreenDigitalClockViewPagerAdapter(Context context, List<LockScreenImageModel> lockScreenImageList, boolean isSecureKeyguard) {
		mContext = context;
		this.lockScreenImageList = lockScreenImageList;
		mIsSecureKeyguard = isSecureKeyguard;
	}

	/**
	 * Replaces the list and the flag together; the pager is not notified here.
	 */
	public void setPackageImagesList(List<LockScreenImageModel> lockScreenImageList, boolean isSecureKeyguard) {
		this.lockScreenImageList = lockScreenImageList;
		mIsSecureKeyguard = isSecureKeyguard;
	}

	/**
	 * Suppresses the lint warning for setBackground, a call added in API 16.
	 */
	@SuppressLint("NewApi")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ListLockScreenImagesDigitalClockViewHolder viewHolder = null;
		View view = null;

		view = View.inflate(mContext, R.layout.lockscreen_image_item_digitalclock, null);
		viewHolder = new ListLockScreenImagesDigitalClockViewHolder();
		viewHolder.lockScreenProgressBar = (ProgressBar) view
				.findViewById(R.id.item_lockscreen_image_progressbar);
		viewHolder.lockScreenImageView = (ImageView) view
				.findViewById(R.id.item_lockscreen_image_imageview);
		viewHolder.pageInfoTextView = (TextView) view
				.findViewById(R.id.item_lockscreen_page_info_textview);
		viewHolder.lockScreenDetailsRelativeLayout = (RelativeLayout) view
                .findViewById(R.id.item_lockscreen_details_layout);
		viewHolder.lockScreenDigitalClockView = (DigitalClock) view
                .findViewById(R.id.item_lockscreen_time_digitalClock);
		viewHolder.lockScreenDateTextview = (TextView) view
                .findViewById(R.id.item_lockscreen_date_textview);

		// Defaults are spinner on, details and date hidden; the branches below change only what
		// they need.
		viewHolder.lockScreenProgressBar.setVisibility(View.VISIBLE);
		viewHolder.lockScreenDetailsRelativeLayout.setVisibility(View.GONE);
        viewHolder.lockScreenDateTextview.setVisibility(View.GONE);
        
		LockScreenImageModel lockScreenPackage = lockScreenImageList.get(position);
		
		// With neither a page nor details the page is left empty and transparent; a model with
		// details but no page still takes the content branch.
		if (lockScreenPackage.getLockScreenPage() == null && lockScreenPackage.showLockScreenDetails() == false ) {
			viewHolder.lockScreenProgressBar.setVisibility(View.GONE);
			viewHolder.lockScreenImageView.setImageDrawable(null);
            // LockScreenPackageHolder picks setBackgroundDrawable for older platforms and
            // setBackground otherwise.
            if (LockScreenPackageHolder.getInstance().isBelowJellyBean()) {
                viewHolder.lockScreenImageView.setBackgroundDrawable(null);
            } else {
                viewHolder.lockScreenImageView.setBackground(null);
            }
			viewHolder.lockScreenImageView.setImageLevel(mContext.getResources().getColor(android.R.color.transparent));
			viewHolder.pageInfoTextView.setVisibility(View.GONE);
		} else {
            //Clear Cache
            CacheCleaner cacheCleaner = new CacheCleaner();
            // Runs each time a content page is built, before its bitmap is read.
            cacheCleaner.clearCache();
            
			if (!mIsSecureKeyguard) {
				try {
					PageModel page = lockScreenPackage.getLockScreenPage();
					if (page != null) {

						// The bitmap is returned directly on this thread; a null result leaves the
						// image empty.
						Bitmap imageBitmap = page.getImageBitmapFile();
						if (null != imageBitmap) {
							viewHolder.lockScreenImageView.setImageBitmap(imageBitmap);
							// Logs with the current time in milliseconds as the tag and a fixed
							// message.
							Long time = System.currentTimeMillis();
							String timeTag = Long.toString(time);
							Log.v(timeTag, "timeafterAdapter");
						}

					}

				} catch (Exception e) {
					// Any exception while reading or setting the bitmap is logged and swallowed,
					// so the page is still added with its black background.
					Log.e("Exception in Lockscreen image loading",
							"" + e.getMessage());
				}

                // A black background fills whatever area the bitmap does not cover.
                if (LockScreenPackageHolder.getInstance().isBelowJellyBean()) {
                    viewHolder.lockScreenImageView.setBackgroundDrawable(mContext.getResources().getDrawable(android.R.color.black));
                } else {
                    viewHolder.lockScreenImageView.setBackground(mContext.getResources().getDrawable(android.R.color.black));
                }
			} else {
				// On a secure keyguard the spinner is hidden and the image cleared, so none of the
				// page bitmap appears.
				viewHolder.lockScreenProgressBar.setVisibility(View.GONE);
				viewHolder.lockScreenImageView.setImageDrawable(null);
				viewHolder.lockScreenImageView.setBackground(null);
				viewHolder.lockScreenImageView.setImageLevel(mContext.getResources().getColor(android.R.color.transparent));
			}
			
			// The font is loaded from assets again for every page built with details.
			if(lockScreenPackage.showLockScreenDetails()){
	            AssetManager am = mContext.getAssets();
	            Typeface faceLight = Typeface.createFromAsset(am,String.format("fonts/%s", "helvetica-neue-light.ttf"));
	            
	            viewHolder.lockScreenDigitalClockView.setTypeface(faceLight);
	            viewHolder.lockScreenDateTextview.setTypeface(faceLight);
				viewHolder.lockScreenDetailsRelativeLayout.setVisibility(View.VISIBLE);
				viewHolder.lockScreenDateTextview.setVisibility(View.VISIBLE);
				// The date text is fixed when the page is built; only the clock widget updates
				// itself.
				viewHolder.lockScreenDateTextview.setText(DateUtil.convertDateToDefaultString(mContext));
			}
		}
		
		// The inflated view is added here and returned, so it is both the page and its key.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// object is the view returned by instantiateItem, so it can be removed directly.
		container.removeView((View) object);

	}

	@Override
	public int getCount() {
		return lockScreenImageList != null ? lockScreenImageList.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
