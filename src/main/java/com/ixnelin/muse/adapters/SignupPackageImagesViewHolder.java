/*
 * Groups a signup package cell's cover image, selection marker and id label views.
 */
package com.ixnelin.muse.adapters;

import android.widget.ImageView;
import android.widget.TextView;

class SignupPackageImagesViewHolder {
  ImageView packageImageView;
  ImageView selectionImageView;
  TextView packageIdTextView;
}
