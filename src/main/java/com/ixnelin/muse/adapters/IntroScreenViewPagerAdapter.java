/*
 * Builds the pages of an intro-screen pager, inflating a fresh page for each IntroScreenImageModel
 * with an image, three text lines and a frame around the image. The model's index, page resource
 * and text choose one of three layouts. The first is a blank transparent page. The second is a
 * centred image on white with the top and sub texts hidden, and the third is a top-aligned image
 * with every text shown. Pages are never recycled: instantiateItem adds each view to the
 * container, destroyItem removes it, and the view itself serves as the page key.
 */
package com.ixnelin.muse.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.models.IntroScreenImageModel;
import com.ixnelin.muse.utils.Fonts;

import java.util.List;

public class IntroScreenViewPagerAdapter extends PagerAdapter{

	private Context mContext = null;
	/**
	 * Held by reference; setPackageImagesList swaps it without notifying the pager.
	 */
	private List<IntroScreenImageModel> introScreenImageList = null;

	public IntroScreenViewPagerAdapter(Context context, List<IntroScreenImageModel> introScreenImageList) {
		mContext = context;
		this.introScreenImageList = introScreenImageList;
	}

	public void setPackageImagesList(List<IntroScreenImageModel> introScreenImageList) {
		this.introScreenImageList = introScreenImageList;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ListIntroScreenImagesViewHolder viewHolder = null;
		View view = null;

		// Inflated with no parent; the view is attached by addView at the end of the method.
		view = View.inflate(mContext, R.layout.introscreen_image_item, null);
		// The holder only groups the lookups for this call and is not stored on the view.
		viewHolder = new ListIntroScreenImagesViewHolder();
		viewHolder.introScreenLayout = (RelativeLayout) view
				.findViewById(R.id.item_introscreen_layout);
		viewHolder.introScreenImageView = (ImageView) view
				.findViewById(R.id.item_introscreen_image_imageview);
		viewHolder.introScreenTextView = (TextView) view
				.findViewById(R.id.item_introscreen_page_info_textview);
		viewHolder.introScreenSubTextView = (TextView) view
				.findViewById(R.id.item_introscreen_page_info_subtextview);
		viewHolder.introScreenMiddleTextView = (TextView) view
				.findViewById(R.id.item_introscreen_page_info_middle_textview);
		viewHolder.frameLayout = (FrameLayout) view.findViewById(R.id.frameLayout); 

		IntroScreenImageModel introScreenPackage = introScreenImageList.get(position);
		// The blank page needs all three conditions; a model at index 3 that has text takes the
		// normal branch instead.
		if(introScreenPackage.getIndex() == 3 && introScreenPackage.getIntroScreenPage() == -1 && introScreenPackage.getIntroScreenText() == null) {
			viewHolder.introScreenImageView.setImageLevel(mContext.getResources().getColor(android.R.color.transparent));
			viewHolder.frameLayout.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
			// INVISIBLE hides the text block but keeps its space in the layout.
			viewHolder.introScreenLayout.setVisibility(View.INVISIBLE);
			viewHolder.introScreenTextView.setText("");
			viewHolder.introScreenSubTextView.setText("");
			viewHolder.introScreenMiddleTextView.setText("");
		}else {
			viewHolder.introScreenLayout.setVisibility(View.VISIBLE);
			// getIntroScreenPage is used here as a drawable resource id.
			viewHolder.introScreenImageView.setImageResource(introScreenPackage.getIntroScreenPage());
			viewHolder.introScreenTextView.setText(introScreenPackage.getIntroScreenText());
			viewHolder.introScreenSubTextView.setText(introScreenPackage.getIntroScreenSubText());
			viewHolder.introScreenMiddleTextView.setText(introScreenPackage.getIntroScreenMiddleText());
			// On the index 2 page the top and sub texts are hidden, and the frame fills the
			// parent, centred on white, with the image centred inside it.
			if(introScreenPackage.getIndex() == 2) {
				viewHolder.introScreenTextView.setVisibility(View.GONE);
				viewHolder.introScreenSubTextView.setVisibility(View.GONE);
				// Frame params are built in code on every page; the ABOVE rule keeps the frame
				// over the top text, with a 15-pixel bottom margin.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				params.addRule(RelativeLayout.ABOVE, R.id.item_introscreen_page_info_textview);
				params.setMargins(0, 0, 0, 15);
				viewHolder.frameLayout.setLayoutParams(params);
				viewHolder.frameLayout.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
				FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				p.gravity = Gravity.CENTER;
				viewHolder.introScreenImageView.setLayoutParams(p);
				
			}else {
				// Every other page shows both texts and pins the frame to the top instead of
				// centring it.
				viewHolder.introScreenTextView.setVisibility(View.VISIBLE);
				viewHolder.introScreenSubTextView.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.ABOVE, R.id.item_introscreen_page_info_textview);
				params.setMargins(0, 0, 0, 15);
				viewHolder.frameLayout.setLayoutParams(params);
			}
		}

		// The bold font is applied after the branches, so the blank page gets it too.
		viewHolder.introScreenTextView.setTypeface(Fonts.TAHOMA_BOLD);
		viewHolder.introScreenMiddleTextView.setTypeface(Fonts.TAHOMA_BOLD);
		// Adding the view here and returning that same view lets isViewFromObject match pages by
		// identity.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// object is the page view returned by instantiateItem, so it can be removed directly.
		container.removeView((View) object);

	}

	@Override
	public int getCount() {
		return introScreenImageList != null ? introScreenImageList.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
