/*
 * Groups a zoomable PhotoView, a progress bar and a caption for one package image.
 */
package com.ixnelin.muse.adapters;

import android.widget.ProgressBar;
import android.widget.TextView;

import uk.co.senab.photoview.PhotoView;

class ListPackgeImagesViewHolder {
	PhotoView packagePhotoView;
	ProgressBar packageImageProgressBar;
	TextView pageInfoTextView;

}
