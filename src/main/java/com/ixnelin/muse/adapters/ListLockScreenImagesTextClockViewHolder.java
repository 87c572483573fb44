/*
 * Holds the views of one lock-screen page that shows time with a TextClock, filled by
 * LockScreenTextClockViewPagerAdapter right after inflation.
 */
package com.ixnelin.muse.adapters;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;

class ListLockScreenImagesTextClockViewHolder {
	ProgressBar lockScreenProgressBar;
	ImageView lockScreenImageView;
	TextView pageInfoTextView;
	TextClock lockScreenTextClockView;
	TextView lockScreenDateTextview;
	RelativeLayout lockScreenDetailsRelativeLayout;

}
