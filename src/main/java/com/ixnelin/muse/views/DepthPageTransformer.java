package com.ixnelin.muse.views;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transformer for the brochure pager: the page leaving to the left slides out as usual,
 * the page coming from the right fades in and grows from behind it.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        if (position <= 0 || position >= 1) {
            // On screen, left of it or off the right edge: drawn as is.
            page.setAlpha(position < -1 || position > 1 ? 0f : 1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            // Coming in from the right: held in place behind the current page while it fades in.
            page.setAlpha(1 - position);
            page.setTranslationX(page.getWidth() * -position);
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
