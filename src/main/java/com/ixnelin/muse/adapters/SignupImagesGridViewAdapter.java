/*
 * Supplies a grid with one cell per SignupPackageModel, showing the decoded thumbnail or a default
 * background, plus a marker when the package is flagged selected. The adapter reads the very list
 * the caller hands in. setPackageSelection flips a model's flag in place and setPackages swaps the
 * list, but neither calls notifyDataSetChanged, so the caller must trigger the redraw.
 */
package com.ixnelin.muse.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.models.SignupPackageModel;
import com.ixnelin.muse.utils.ImageUtil;

import java.util.List;

public class SignupImagesGridViewAdapter extends BaseAdapter {

  private Context mContext;
  private List<SignupPackageModel> mPackages = null;

  public SignupImagesGridViewAdapter(Context c,
      List<SignupPackageModel> packages) {
    mContext = c;
    this.mPackages = packages;
  }

  public void setPackages(List<SignupPackageModel> packages) {
    this.mPackages = packages;
  }

  public void setPackage(int position, SignupPackageModel pkg) {
    this.mPackages.set(position, pkg);
  }

  /** Toggle the selection of the package at the given index */
  public void setPackageSelection(int index) {
    // Flips the flag on the shared model object, so any other holder of that model sees the
    // change; an index outside the list throws.
    mPackages.get(index).setSelected(!mPackages.get(index).isSelected());
  }

  public List<SignupPackageModel> getPackages() {
    return mPackages;
  }

  public SignupPackageModel getPackage(int position) {
    return mPackages.get(position);
  }

  public int getIndexOfPackage(SignupPackageModel packageSelected) {
    return mPackages.indexOf(packageSelected);
  }

  public int getCount() {
    // A null list reports zero cells, so the grid never calls getView or getItem against it.
    return mPackages != null ? mPackages.size() : 0;
  }

  public SignupPackageModel getItem(int position) {
    return mPackages.get(position);
  }

  public long getItemId(int position) {
    // Every item reports id 0, so ids cannot tell items apart.
    return 0;
  }

  /*
   * @see android.widget.Adapter#getView(int, android.view.View,
   * android.view.ViewGroup)
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View gridItemView;

    if (convertView == null) {
      gridItemView = View.inflate(mContext,
          R.layout.signup_package_item, null);
    } else {
      // The cast assumes the recycled view's root is a RelativeLayout, as inflated from the same
      // layout.
      gridItemView = (RelativeLayout) convertView;
    }

    // A new holder is built and the three views looked up on every call, recycled or not; the
    // holder is not stored on the view.
    SignupPackageImagesViewHolder viewHolder = new SignupPackageImagesViewHolder();
    viewHolder.packageImageView = (ImageView) gridItemView
        .findViewById(R.id.item_signup_package_coverimage_imageview);
    viewHolder.selectionImageView = (ImageView) gridItemView
        .findViewById(R.id.item_signup_package_selection_imageview);
    viewHolder.packageIdTextView = (TextView) gridItemView
        .findViewById(R.id.item_signup_package_id_textview);

    // A recycled cell may still show the previous package's bitmap and marker, so everything is
    // reset before binding; the id label is always left hidden.
    viewHolder.packageImageView.setImageBitmap(null);
    viewHolder.selectionImageView.setVisibility(View.GONE);
    viewHolder.packageIdTextView.setText("");
    viewHolder.packageIdTextView.setVisibility(View.GONE);

    SignupPackageModel currPackage = mPackages.get(position);

    try {

      if (currPackage != null) {
        // A null byte array and a failed decode both end in the default background.
        if (currPackage.getThumbnailByteFile() != null) {

          Bitmap thumbnailImageBitmap = ImageUtil
              .convertByteToBitmap(currPackage.getThumbnailByteFile());

          if (thumbnailImageBitmap == null) {
            viewHolder.packageImageView
                .setBackgroundResource(R.drawable.gallery_unselected_default);
          } else {
            viewHolder.packageImageView.setImageBitmap(thumbnailImageBitmap);
          }
        } else {
          viewHolder.packageImageView
              .setBackgroundResource(R.drawable.gallery_unselected_default);
        }

        // Only the selected case touches visibility; unselected cells rely on the GONE reset
        // above.
        if (currPackage.isSelected()) {
          viewHolder.selectionImageView.setVisibility(View.VISIBLE);
        }

      } else {
        viewHolder.packageImageView
            .setBackgroundResource(R.drawable.gallery_unselected_default);
      }
    } catch (Exception e) {
      // Any failure while decoding or binding is logged, and the cell falls back to the default
      // background instead of breaking the whole grid.
      Log.e("Exception in GridView ImageAdapter", "" + e.getMessage());
      viewHolder.packageImageView
          .setBackgroundResource(R.drawable.gallery_unselected_default);
    }

    gridItemView.refreshDrawableState();
    gridItemView.requestLayout();

    return gridItemView;
  }

}
