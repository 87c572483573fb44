/*
 * Wraps a ViewPager declared in XML and hands it to callers once inflation ends.
 */
package com.ixnelin.muse.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout around the ViewPager declared as its first child in the layout.
 */
public class ViewPagerContainer extends FrameLayout {

    private ViewPager viewPager;

    public ViewPagerContainer(Context context) {
        super(context);
    }

    public ViewPagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPagerContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only after inflation, so getViewPager returns null before this runs or
        // when built in code; a non-ViewPager first child throws ClassCastException.
        viewPager = (ViewPager) getChildAt(0);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }
}
