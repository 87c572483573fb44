/*
 * Animates ViewPager transitions by fading and shifting each page and its title, source name,
 * avatar and shop image according to the page's position, where 0 is centred and ±1 is one full
 * page away. The page moving left keeps full size and fades its text twice as fast as it scrolls.
 * The page to the right dims toward 0.3 and is pulled back by a dimension resource. After its own
 * changes it hands the same page and position to the optional listener.
 */
package com.ixnelin.muse.transformers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnelin.muse.R;

public class MusePageTransformer implements ViewPager.PageTransformer {

   private static final float MIN_SCALE = 0.75f;
   private ViewPager.PageTransformer transformer;
   private ViewPager.PageTransformer transformerListener = null;

   public MusePageTransformer(ViewPager.PageTransformer transformerListener) {
      this.transformerListener = transformerListener;
   }

   @Override
   public void transformPage(View view, float position) {
      int pageWidth = view.getWidth();
      Context cxt = view.getContext();
      float minOffset = cxt.getResources().getDimension(R.dimen.page_transform_offset);
      TextView titleView = (TextView)view.findViewById(R.id.package_title_text);
      TextView sourceNameView = (TextView)view.findViewById(R.id.source_avatar_name);
      ImageView avatarView = (ImageView)view.findViewById(R.id.source_avatar_image);
      ImageView shopImage = (ImageView)view.findViewById(R.id.shop_image);

      if (position < -1) { // [-Infinity,-1)
         // This page is way off-screen to the left.
         view.setAlpha(.3f);

         // Only the title is null-checked: a page that has a title view must also hold the source
         // name, avatar and shop image views, or these calls throw.
         if (titleView != null) {
            titleView.setAlpha(0f);

            sourceNameView.setAlpha(0f);
            avatarView.setAlpha(0f);
            if (shopImage.getVisibility() == View.VISIBLE) {
               shopImage.setAlpha(0f);

            }
         }
      } else if (position <= 0) { // [-1,0]
         // Use the default slide transition when moving to the left page
         view.setAlpha(1);
         view.setTranslationX(0);
         view.setScaleX(1);
         view.setScaleY(1);
         // Text fades at twice the scroll rate and clamps at zero: position -0.25 gives 0.5, and
         // anything past -0.5 gives 0.
         float newalpha = 1 + (2 * position);
         if (newalpha < 0) {
            newalpha = 0;
         }

         if (titleView != null) {
            titleView.setAlpha(newalpha);
            sourceNameView.setAlpha(newalpha);
            avatarView.setAlpha(newalpha);
            if (shopImage.getVisibility() == View.VISIBLE) {
               shopImage.setAlpha(newalpha);
            }
         }

      } else if (position <= 1) { // (0,1]
         // Fade the page out.
         view.setAlpha(1 - position);
         // This value replaces the one just set: the page dims from 1 at position 0 to 0.3 at
         // position 1, for example 0.65 at 0.5.
         view.setAlpha(1 - ((1-.3f) * position));

         if (titleView != null) {
            titleView.setAlpha(1 - position);
            sourceNameView.setAlpha(1 - position);
            avatarView.setAlpha(1 - position);
            if (shopImage.getVisibility() == View.VISIBLE) {
               shopImage.setAlpha(1 - position);
            }
         }

         // Counteract the default slide transition
         view.setTranslationX(-minOffset * position);

      } else { // (1,+Infinity]
         // This page is way off-screen to the right.
         view.setAlpha(0f);

         if (titleView != null) {
            titleView.setAlpha(0f);
            sourceNameView.setAlpha(0f);
            avatarView.setAlpha(0f);
            if (shopImage.getVisibility() == View.VISIBLE) {
               shopImage.setAlpha(0f);
            }
         }
      }

      if (transformerListener != null) {
         // Runs after the built-in changes, so the listener can override any property set above.
         transformerListener.transformPage(view,position);
      }

   }
}
