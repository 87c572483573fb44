package com.ixnelin.muse.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout holding the brochure's pager, a ViewPager that can be locked against swipes and
 * that survives the touch errors zoomable page views cause while it intercepts.
 */
public class HackyViewPagerContainer extends FrameLayout {

    private final HackyViewPager viewPager;

    public HackyViewPagerContainer(Context context) {
        this(context, null);
    }

    public HackyViewPagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new HackyViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public HackyViewPager getViewPager() {
        return viewPager;
    }

    public static class HackyViewPager extends ViewPager {

        private boolean locked;

        public HackyViewPager(Context context) {
            super(context);
        }

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (locked) {
                return false;
            }
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                // A pointer index gone stale while a page view zooms: the gesture is dropped.
                return false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return !locked && super.onTouchEvent(ev);
        }
    }
}
