/*
 * Pages through LockScreenImageModel entries in a ViewPager, where each page is a PhotoView with a
 * progress spinner and a label shown when the page object is missing. Three flags steer how pages
 * are built. With autoAdjustPanel on, portrait orientation and a non-tablet device, pages use
 * center-crop instead of fit-center. zoomable sets zooming, and autoAdjustPanel also decides
 * whether a tap reaches the listener. Each flag setter calls notifyDataSetChanged, and because
 * getItemPosition returns POSITION_NONE, every live page is then destroyed and rebuilt with the
 * new settings.
 */
package com.ixnelin.muse.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.models.LockScreenImageModel;
import com.ixnelin.muse.utils.CompatibilityUtil;

import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class VirtualBrochureViewPagerAdapter extends PagerAdapter {

  private Context context;
  private List<LockScreenImageModel> packageImagesList;
  /**
   * Stays null until setActivityContext is called; until then isPortraitMode reports portrait.
   */
  private Activity mActivity = null;

  OnPackageImageSelectedListener mCallback;
  boolean zoomable = true;
  private boolean autoAdjustPanel = true;

  public interface OnPackageImageSelectedListener {
    public void onPackageImageSelected(int position, boolean toggleText);
  }

  public VirtualBrochureViewPagerAdapter(Context ctx,
      List<LockScreenImageModel> packageImagesList,
      OnPackageImageSelectedListener callback) {
    this.context = ctx;
    this.packageImagesList = packageImagesList;

    this.mCallback = callback;

    autoAdjustPanel = true;
  }

  public void setActivityContext(Activity activity) {
    this.mActivity = activity;
  }

  /**
   * Call this method before you call notifyDataSetChanged();
   * 
   * @param packageImagesList
   */
  public void setPackageImagesList(List<LockScreenImageModel> packageImagesList,
      OnPackageImageSelectedListener callback) {
    // Swapping the list and listener also turns auto-adjust back on.
    this.packageImagesList = packageImagesList;
    this.mCallback = callback;
    autoAdjustPanel = true;
  }

  public void addPackageImage(LockScreenImageModel packageImage) {
    // Appends to the caller's list in place without triggering a redraw.
    this.packageImagesList.add(packageImage);
  }

  public void setPackageImage(int position, LockScreenImageModel packageImage) {
    this.packageImagesList.set(position, packageImage);
  }

  public void setAutoAdjustPanel() {
    autoAdjustPanel = true;
    notifyDataSetChanged();
  }

  public void cancelAutoAdjustPanel() {
    autoAdjustPanel = false;
    notifyDataSetChanged();
  }

  public Object instantiateItem(ViewGroup container, int position) {
    View rootView = null;

    try {
      // Each call inflates a fresh page; pages are never recycled.
      rootView = View.inflate(context, R.layout.virtualbrochure_images_list_item,
          null);
      final ListPackgeImagesViewHolder viewHolder = new ListPackgeImagesViewHolder();
      viewHolder.packagePhotoView = (PhotoView) rootView
          .findViewById(R.id.item_package_image_photoview);
      viewHolder.packageImageProgressBar = (ProgressBar) rootView
          .findViewById(R.id.item_package_image_progressbar);
      viewHolder.pageInfoTextView = (TextView) rootView
          .findViewById(R.id.item_package_image_page_info_textview);

      // For example, a phone in portrait with auto-adjust on gets CENTER_CROP to fill the screen.
      // A tablet, landscape, or a call to cancelAutoAdjustPanel gives FIT_CENTER, which shows the
      // whole image.
      if (autoAdjustPanel && isPortraitMode()
          && !CompatibilityUtil.isTablet(context)) {
        viewHolder.packagePhotoView
            .setScaleType(ImageView.ScaleType.CENTER_CROP);
      } else {
        viewHolder.packagePhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      }

      viewHolder.packagePhotoView.setZoomable(zoomable);
      // The spinner is hidden only once a bitmap is set, so a page whose bitmap is null keeps
      // spinning.
      viewHolder.packageImageProgressBar.setVisibility(View.VISIBLE);

      try {

        // A missing page shows its index with a message and gets no tap listener.
        if (packageImagesList.get(position).getLockScreenPage() == null) {
          viewHolder.pageInfoTextView.setText(packageImagesList.get(position)
              .getIndex() + ": LockScreenPage is null");
          viewHolder.pageInfoTextView.setVisibility(View.VISIBLE);
        } else {

          if (packageImagesList.get(position).getLockScreenPage()
              .getImageBitmapFile() != null) {

            viewHolder.packagePhotoView.setImageBitmap(packageImagesList
                .get(position).getLockScreenPage().getImageBitmapFile());
            viewHolder.packageImageProgressBar.setVisibility(View.GONE);

          } else if (packageImagesList.get(position).getLockScreenPage() != null
              && packageImagesList.get(position).getLockScreenPage()
                  .getImageBitmapFile() == null) {
            // Reached whenever the bitmap is null; the non-null page test repeats the outer check.
            Log.e("VirtualBrochure instantiateItem",
                "getImageBitmapFile is null");
          }

          viewHolder.pageInfoTextView.setVisibility(View.GONE);

          // The listener captures the position at creation time, which stays correct because pages
          // are rebuilt on every data change.
          viewHolder.packagePhotoView
              .setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

                @Override
                public void onPhotoTap(View v, float x, float y) {

                  // Taps count only while zooming is enabled. Zooming is switched off around the
                  // callback and turned back on in both branches, so the page ends up zoomable
                  // either way.
                  if (viewHolder.packagePhotoView.canZoom()) {
                    viewHolder.packagePhotoView.setZoomable(false);

                    if (autoAdjustPanel) {
                      mCallback.onPackageImageSelected(position, true);
                      viewHolder.packagePhotoView.setZoomable(true);
                    } else {
                      viewHolder.packagePhotoView.setZoomable(true);
                    }
                  }
                }
              });
        }

      } catch (NullPointerException e) {
        Log.e("NullPointerException in VirtualBrochure instantiateItem", ""
            + e.getMessage());
      } catch (Exception e) {
        Log.e("Exception in VirtualBrochure instantiateItem", ""
            + e.getMessage());
      }

      // The page is attached only if inflating and lookup succeeded; if they throw, a view that
      // was never added, or null, is returned.
      container.addView(rootView);
    } catch (Exception e) {
      Log.e("Exception in VirtualBrochure instantiateItem", ""
          + e.getMessage());
    }
    // The returned root view doubles as the page key, which lets isViewFromObject compare by
    // identity and destroyItem remove it directly.
    return rootView;
  }

  public void setZoomable(boolean flag) {
    this.zoomable = flag;
    notifyDataSetChanged();
  }

  @Override
  public int getItemPosition(Object object) {

    // Reporting every page as gone makes notifyDataSetChanged rebuild them all, which is how flag
    // changes reach existing pages.
    return POSITION_NONE;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // remove the current view from its container
    container.removeView((View) object);
  }

  @Override
  public int getCount() {
    return packageImagesList != null ? packageImagesList.size() : 0;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return (view == object);
  }

  private boolean isPortraitMode() {
    boolean isPortrait = true;

    if (mActivity != null) {
      try {
        // Checks the activity's current configuration, so the answer follows rotation at the
        // moment each page is built.
        isPortrait = (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
      } catch (Exception e) {
        // default to portraits
      }
    }

    return isPortrait;
  }

}
