/*
 * Holds the views of one lock-screen page that shows time with a DigitalClock, filled by
 * LockScreenDigitalClockViewPagerAdapter right after inflation.
 */
package com.ixnelin.muse.adapters;

import android.widget.DigitalClock;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

class ListLockScreenImagesDigitalClockViewHolder {
	ProgressBar lockScreenProgressBar;
	ImageView lockScreenImageView;
	TextView pageInfoTextView;
	DigitalClock lockScreenDigitalClockView;
	TextView lockScreenDateTextview;
	RelativeLayout lockScreenDetailsRelativeLayout;

}
