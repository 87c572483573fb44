/*
 * Groups the views of one intro-screen page so IntroScreenViewPagerAdapter can look them up once
 * and set them per branch.
 */
package com.ixnelin.muse.adapters;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class ListIntroScreenImagesViewHolder {
	RelativeLayout introScreenLayout;
	ImageView introScreenImageView;
	TextView introScreenTextView;
	TextView introScreenSubTextView;
	TextView introScreenMiddleTextView;
	FrameLayout frameLayout;

}
