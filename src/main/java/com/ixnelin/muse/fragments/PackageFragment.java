/*
 * Drives a details panel over a background image that moves between a collapsed strip, an expanded
 * text view and a full photo view. A tap on the panel, or a call from the embedded scroll view,
 * runs expandDetails or collapseDetails. These animate the panel's top margin between
 * marginTopPixels and 0 while fading the text, divider and buttons and changing the top padding.
 * The mode field is the shared state: each animation frame sets ANIMATING, and the end callback
 * sets EXPANDED or COLLAPSED. Icons switch to the photo view and back without animation, and the
 * expand and collapse paths notify an optional outer listener.
 */
package com.ixnelin.muse.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.listeners.ExpandCollapseListener;
import com.ixnelin.muse.util.LockscreenUtil;
import com.ixnelin.muse.views.OverscrollDetectScrollView;

public class PackageFragment extends Fragment implements ExpandCollapseListener {

  private static String LOG_TAG = "PackageFragment";

  private ViewGroup rootView;
  private ViewGroup packageInfoBackgroundContainer;
  private ViewGroup packageInfoContainer;
  private ViewGroup packageInfoButtonContainer;
  private TextView packageTitleText;
  private TextView packageLink;
  private View dividerView;

  private ImageView backgroundImageView;
  private ImageView backgroundPhotoImageView;

  private OverscrollDetectScrollView textScrollview;

  private ImageView closeIconImage;
  private ImageView photoDetailsIconImage;
  private ImageView textIconImage;
  private ImageView upArrowIcon;
  private ImageView downArrowIcon;

  private ImageView shareIconImage;
  private ImageView likeIconImage;

  private ImageView gradientBottomView;
  private ImageView gradientTopView;


  /**
   * Values of mode: COLLAPSED is the starting state, ANIMATING is set on every frame of the expand
   * or collapse animator, and PHOTODETAIL is entered from the photo icon.
   */
  public static final int EXPANDED = 0;
  public static final int ANIMATING = 1;
  public static final int COLLAPSED = 2;
  public static final int PHOTODETAIL = 3;
  private int mode = COLLAPSED;

  /**
   * Collapsed top offset of the panel, copied from topMargin in onCreateView; the animation ratios
   * divide by it, so a nonzero value is assumed.
   */
  private int marginTopPixels = 0;
  /**
   * Together with packageInfoContainerPadding this forms the expanded top padding, e.g. padding 16
   * plus a 24 pixel status bar gives 40, so the expanded content clears the status bar.
   */
  private int statusBarHeightPixels = 0;
  private int packageInfoContainerPadding = 0;
  private boolean didInit = false;

  /**
   * Outer listener for the expand and collapse events this fragment starts; it may stay null, and
   * every call checks for that.
   */
  private ExpandCollapseListener listener = null;

  /**
   * Only read in onCreateView, so setTopMargin must be called before the view is created to affect
   * the layout.
   */
  private float topMargin = 0;

  private int OPEN_DETAILS_ANIM_DURATION = 200;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = (ViewGroup) inflater.inflate(R.layout.fragment_package, container, false);

    packageInfoBackgroundContainer = (ViewGroup) rootView.findViewById(R.id.package_info_background_container);
    packageInfoContainer = (ViewGroup) rootView.findViewById(R.id.package_info_container);
    // Tapping the panel toggles between the two resting states; taps during ANIMATING or
    // PHOTODETAIL do nothing.
    packageInfoContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.d(LOG_TAG, "Mode is " + mode);
        if(mode == COLLAPSED) expandDetails();
        else if (mode == EXPANDED) collapseDetails();
      }
    });

    packageInfoButtonContainer = (ViewGroup) rootView.findViewById(R.id.package_info_button_container);
    dividerView = rootView.findViewById(R.id.divider);

    textScrollview = (OverscrollDetectScrollView) rootView.findViewById(R.id.package_text_scrollview);
    // The scroll view reports expand and collapse requests back to this fragment, which handles
    // them with the same methods a tap uses.
    textScrollview.setExpandCollapseListener(this);

    marginTopPixels = (int) topMargin;

    // Places the panel at the collapsed offset; expandDetails later animates this margin down to
    // 0.
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(packageInfoBackgroundContainer.getLayoutParams());
    layoutParams.setMargins(0, marginTopPixels, 0, 0);
    packageInfoBackgroundContainer.setLayoutParams(layoutParams);

    statusBarHeightPixels = LockscreenUtil.getInstance(getActivity()).getStatusBarHeight();
    packageInfoContainerPadding = (int) getResources().getDimension(R.dimen.package_info_container_padding);

    upArrowIcon = (ImageView) rootView.findViewById(R.id.up_arrow_image);
    downArrowIcon = (ImageView) rootView.findViewById(R.id.down_arrow_image);

    didInit = true;


    photoDetailsIconImage = (ImageView) rootView.findViewById(R.id.show_image_icon_image);
    photoDetailsIconImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showPhotoDetail();
      }
    });

    textIconImage = (ImageView) rootView.findViewById(R.id.show_text_icon_image);
    textIconImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hidePhotoDetails();
      }
    });

    shareIconImage = (ImageView) rootView.findViewById(R.id.share_icon_image);
    shareIconImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sharePackage();
      }
    });

    likeIconImage = (ImageView) rootView.findViewById(R.id.like_icon_image);
    likeIconImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        likeButtonTapped();
      }
    });

    closeIconImage = (ImageView) rootView.findViewById(R.id.close_icon_image);
    // The close icon returns straight to the collapsed layout without animating.
    closeIconImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showCollapsedViewNoAnim();
      }
    });

    gradientBottomView = (ImageView) rootView.findViewById(R.id.bottom_gradient_image_view);
    gradientTopView = (ImageView) rootView.findViewById(R.id.top_gradient_image_view);

    backgroundImageView = (ImageView) rootView.findViewById(R.id.background_image_view);
    backgroundPhotoImageView = (ImageView) rootView.findViewById(R.id.photo_details_image_view);


    packageTitleText = (TextView) rootView.findViewById(R.id.package_title_text);

    return rootView;
  }

  @Override
  public void expandDetails() {
    // Alphas start at 0 before the views are made visible, so the first frame does not flash them
    // at full opacity.
    textScrollview.setAlpha(0);
    dividerView.setAlpha(0);
    packageInfoButtonContainer.setAlpha(0);

    packageInfoBackgroundContainer.setBackgroundColor(getResources().getColor(R.color.text_overlay_background));

    upArrowIcon.setVisibility(View.VISIBLE);
    textScrollview.setVisibility(View.VISIBLE);
    dividerView.setVisibility(View.VISIBLE);
    packageInfoButtonContainer.setVisibility(View.VISIBLE);

    //Animate margin height change
    ValueAnimator valueAnimator = ValueAnimator.ofInt(marginTopPixels);
    // With a single value the animator runs from 0 up to marginTopPixels; the update listener
    // turns that into a shrinking margin and a growing padding and alpha.
    valueAnimator.setDuration(OPEN_DETAILS_ANIM_DURATION);
    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(packageInfoBackgroundContainer.getLayoutParams());
        // Example with marginTopPixels 400 and animated value 100: top margin 300, alpha 0.25 and
        // a quarter of the expanded top padding; at 400 the margin is 0 and both padding and alpha
        // are full.
        layoutParams.setMargins(0, marginTopPixels - (int) animation.getAnimatedValue(), 0, 0);

        packageInfoContainer.setPadding(0,
            Math.round(((1.0f * (int) animation.getAnimatedValue()) / marginTopPixels) * (packageInfoContainerPadding + statusBarHeightPixels)),
            0,
            packageInfoContainerPadding);

        packageInfoBackgroundContainer.setLayoutParams(layoutParams);

        float alpha = (1.0f * (int) animation.getAnimatedValue()) / marginTopPixels;
        textScrollview.setAlpha(alpha);
        dividerView.setAlpha(alpha);
        packageInfoButtonContainer.setAlpha(alpha);
        // Set on each frame so the click handler ignores taps while the panel moves.
        mode = ANIMATING;
      }
    });
    valueAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // Only on completion is the mode EXPANDED and the outer listener told that expansion is
        // done.
        downArrowIcon.setVisibility(View.VISIBLE);
        upArrowIcon.setVisibility(View.GONE);
        mode = EXPANDED;
        //just to reset any previous scrolled position
        textScrollview.scrollTo(0, 0);
        // Also zeroes the scroll view's stored position, so reopened text starts at the top.
        textScrollview.setLastPosition(0);
        if(listener != null) listener.expandDetailsFinished();
      }
    });

    // The outer listener hears of the start before the animator runs and of the end from
    // onAnimationEnd.
    if(listener != null) listener.expandDetails();

    // The title may wrap while expanded; the collapse paths restore a single line.
    packageTitleText.setSingleLine(false);

    valueAnimator.start();
  }


  public void sharePackage() {
  }

  public void likeButtonTapped() {
  }


  public void showPhotoDetail() {
    // Photo detail switches at once and sends no listener event; the text panel is hidden with
    // INVISIBLE, and the close icon and gradients are shown.
    mode = PHOTODETAIL;

    packageInfoBackgroundContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));

    packageInfoContainer.setVisibility(View.INVISIBLE);
    textScrollview.setVisibility(View.INVISIBLE);
    dividerView.setVisibility(View.INVISIBLE);

    textIconImage.setVisibility(View.VISIBLE);
    photoDetailsIconImage.setVisibility(View.GONE);

    gradientBottomView.setVisibility(View.VISIBLE);
    gradientTopView.setVisibility(View.VISIBLE);
    closeIconImage.setVisibility(View.VISIBLE);

    // A transparent filter color removes the tint, since setColorFilter(int) draws the color with
    // SRC_ATOP; the untinted photo view then takes the place of the background view.
    backgroundImageView.setColorFilter(getResources().getColor(android.R.color.transparent));
    backgroundImageView.setVisibility(View.GONE);
    backgroundPhotoImageView.setVisibility(View.VISIBLE);

  }

  /**
   * Resets every view, margin and padding to the collapsed layout in one step, and sends both
   * collapse events together because nothing animates.
   */
  private void showCollapsedViewNoAnim() {
    packageInfoBackgroundContainer.setBackgroundColor(0);

    packageInfoContainer.setVisibility(View.VISIBLE);
    textScrollview.setVisibility(View.GONE);
    dividerView.setVisibility(View.GONE);
    textIconImage.setVisibility(View.GONE);
    downArrowIcon.setVisibility(View.GONE);
    upArrowIcon.setVisibility(View.GONE);
    packageInfoButtonContainer.setVisibility(View.GONE);

    photoDetailsIconImage.setVisibility(View.VISIBLE);

    gradientBottomView.setVisibility(View.GONE);
    gradientTopView.setVisibility(View.GONE);
    closeIconImage.setVisibility(View.GONE);

    float[] mat = {0,0,0};
    // Restores the tint that photo detail removed.
    backgroundImageView.setColorFilter(getResources().getColor(R.color.photo_tint_color));
    backgroundImageView.setVisibility(View.VISIBLE);
    backgroundPhotoImageView.setVisibility(View.GONE);

    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(packageInfoBackgroundContainer.getLayoutParams());
    layoutParams.setMargins(0, marginTopPixels, 0, 0);
    packageInfoBackgroundContainer.setLayoutParams(layoutParams);
    packageInfoContainer.setPadding(0, 0, 0, 0);

    packageTitleText.setSingleLine(true);

    mode = COLLAPSED;
    if(listener != null) {
      listener.collapseDetails();
      listener.collapseDetailsFinished();
    }
  }

  /**
   * Returns from photo detail to the expanded layout without animating, and sets the expanded
   * margin and padding.
   */
  public void hidePhotoDetails() {
    packageInfoBackgroundContainer.setBackgroundColor(getResources().getColor(R.color.photo_overlay_color));

    packageInfoContainer.setVisibility(View.VISIBLE);
    textScrollview.setVisibility(View.VISIBLE);
    dividerView.setVisibility(View.VISIBLE);

    textIconImage.setVisibility(View.GONE);
    photoDetailsIconImage.setVisibility(View.VISIBLE);

    gradientBottomView.setVisibility(View.GONE);
    gradientTopView.setVisibility(View.GONE);
    closeIconImage.setVisibility(View.GONE);

    backgroundImageView.setColorFilter(getResources().getColor(R.color.photo_tint_color));
    backgroundImageView.setVisibility(View.VISIBLE);
    backgroundPhotoImageView.setVisibility(View.GONE);

    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(packageInfoBackgroundContainer.getLayoutParams());
    layoutParams.setMargins(0, 0, 0, 0);
    packageInfoBackgroundContainer.setLayoutParams(layoutParams);
    // Same margin and padding the expand animation reaches on its last frame, so both paths end in
    // the same layout.
    packageInfoContainer.setPadding(0, packageInfoContainerPadding + statusBarHeightPixels, 0, packageInfoContainerPadding);
    textScrollview.setAlpha(1);
    dividerView.setAlpha(1);
    packageInfoButtonContainer.setAlpha(1);
    packageInfoButtonContainer.setVisibility(View.VISIBLE);
    downArrowIcon.setVisibility(View.VISIBLE);
    upArrowIcon.setVisibility(View.GONE);
    packageTitleText.setSingleLine(false);
    // Mode returns to EXPANDED so a later tap collapses; no listener event is sent here.
    mode = EXPANDED;
  }


  @Override
  public void collapseDetails() {


    // Runs from 0 to marginTopPixels as in expandDetails, but the value is used directly as the
    // margin, so the panel slides back down while padding and alpha fall from full to 0.
    ValueAnimator valueAnimator = ValueAnimator.ofInt(marginTopPixels);
    int animDuration = OPEN_DETAILS_ANIM_DURATION;
    valueAnimator.setDuration(animDuration);

    // The fading views must be visible for the fade-out to show; they are set to GONE when it
    // ends.
    dividerView.setVisibility(View.VISIBLE);
    packageInfoButtonContainer.setVisibility(View.VISIBLE);
    textScrollview.setVisibility(View.VISIBLE);

    packageInfoBackgroundContainer.setBackgroundColor(0);

    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(packageInfoBackgroundContainer.getLayoutParams());
        layoutParams.setMargins(0, (int) animation.getAnimatedValue(), 0, 0);

        //switch the title to a single line
        if((int) animation.getAnimatedValue() > marginTopPixels / 2) {
          // With marginTopPixels 400 this switch happens once the value passes 200, halfway
          // through the slide.
          packageTitleText.setSingleLine(true);
        }

        packageInfoBackgroundContainer.setLayoutParams(layoutParams);
        packageInfoContainer.setPadding(0,
            Math.round((1.0f - ((1.0f * (int) animation.getAnimatedValue()) / (marginTopPixels))) * (packageInfoContainerPadding + statusBarHeightPixels)),
            0,
            0);

        // Example at value 100 of 400: alpha 0.75 and three quarters of the expanded top padding,
        // with bottom padding held at 0.
        float alpha = (1.0f - ((1.0f * (int) animation.getAnimatedValue()) / marginTopPixels));
        textScrollview.setAlpha(alpha);
        dividerView.setAlpha(alpha);
        packageInfoButtonContainer.setAlpha(alpha);
        mode = ANIMATING;
      }
    });
    valueAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        downArrowIcon.setVisibility(View.GONE);
        dividerView.setVisibility(View.GONE);
        packageInfoButtonContainer.setVisibility(View.GONE);
        textScrollview.setVisibility(View.GONE);
        // COLLAPSED is reached only here, after the faded views are GONE.
        mode = COLLAPSED;
        if(listener != null) listener.collapseDetailsFinished();
      }
    });

    // Fades the panel color from the overlay color to 0 through setBackgroundColor; ArgbEvaluator
    // blends each channel, where plain int interpolation would pass through unrelated colors.
    ObjectAnimator bgAnimator = ObjectAnimator.ofInt(packageInfoBackgroundContainer, "backgroundColor",
        getResources().getColor(R.color.text_overlay_background), 0).setDuration(animDuration);
    bgAnimator.setEvaluator(new ArgbEvaluator());

    AnimatorSet set = new AnimatorSet();
    // Playing both animators in one set keeps the color fade in step with the margin change.
    set.play(valueAnimator).with(bgAnimator);
    set.start();

    // Unlike expandDetails, the outer listener is told after the animation has started.
    if(listener != null) listener.collapseDetails();
  }

  /**
   * Builds a vertical slide of collapsedHeight minus expandedHeight pixels, e.g. 600 and 200 move
   * the view 400 down; on end it snaps the panel to the expanded margin and padding and sets
   * EXPANDED.
   */
  private TranslateAnimation makeAnimation(int collapsedHeight, int expandedHeight) {
    TranslateAnimation animation = new TranslateAnimation(
        Animation.ABSOLUTE, 0,
        Animation.ABSOLUTE, 0,
        Animation.ABSOLUTE, 0,
        Animation.ABSOLUTE, collapsedHeight - expandedHeight);
    animation.setDuration(OPEN_DETAILS_ANIM_DURATION);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(packageInfoBackgroundContainer.getLayoutParams());
        layoutParams.setMargins(0, 0, 0, 0);
        packageInfoBackgroundContainer.setLayoutParams(layoutParams);

        packageInfoContainer.setPadding(0, packageInfoContainerPadding + statusBarHeightPixels, 0, packageInfoContainerPadding);

        downArrowIcon.setVisibility(View.VISIBLE);
        upArrowIcon.setVisibility(View.GONE);
        mode = EXPANDED;
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });

    return animation;
  }

  /**
   * Finish events from the scroll view need no handling; the outer listener gets its finish events
   * from the animators' end callbacks.
   */
  @Override
  public void expandDetailsFinished() {

  }

  @Override
  public void collapseDetailsFinished() {

  }

  /**
   * From EXPANDED it animates closed; from PHOTODETAIL it first restores the expanded layout so
   * the collapse starts from its usual state; COLLAPSED and ANIMATING are left as they are.
   */
  public void resetUI() {
    if(mode == EXPANDED) collapseDetails();
    else if(mode == PHOTODETAIL) {
      hidePhotoDetails();
      collapseDetails();
    }
  }

  public void setExpandCollapseListener(ExpandCollapseListener listener) {
    this.listener = listener;
  }

  public void setTopMargin(float margin) {
    topMargin = margin;
  }

  public int getMode() {
    return mode;
  }


}
