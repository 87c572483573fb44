package com.ixnelin.muse.util;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * ViewPager whose swiping can be turned off, e.g. while a page's details are expanded. It also
 * reports a swipe towards a next page while the last page is shown.
 */
public class NonSwipeableViewPager extends ViewPager {

   private boolean enableSwipe = true;
   private PagerAdapter storedAdapter;
   private OnSwipeOutListener swipeOutListener;
   private float downX;
   private int touchSlop;

   public NonSwipeableViewPager(Context context) {
      super(context);
      init(context);
   }

   public NonSwipeableViewPager(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(context);
   }

   private void init(Context context) {
      touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
   }

   /**
    * Keeps the adapter for the swipe-out check and sets it on the pager. Setting it again rebuilds
    * every page, so a changed list or page layout shows at once.
    */
   public void storeAdapter(PagerAdapter adapter) {
      this.storedAdapter = adapter;
      setAdapter(adapter);
   }

   /**
    * While false, touches are neither taken from the pages nor turned into page scrolls.
    */
   public void setEnableSwipe(boolean enableSwipe) {
      this.enableSwipe = enableSwipe;
   }

   public void setOnSwipeOutListener(OnSwipeOutListener listener) {
      this.swipeOutListener = listener;
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent ev) {
      if (!enableSwipe) {
         return false;
      }
      // A page may take the down event, so it is noted here too, before the pager takes over.
      if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
         downX = ev.getX();
      }
      return super.onInterceptTouchEvent(ev);
   }

   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      if (!enableSwipe) {
         return false;
      }

      switch (ev.getActionMasked()) {
         case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            break;
         case MotionEvent.ACTION_UP:
            // A leftward drag past the slop on the last page would show a next page, but there is
            // none.
            boolean onLastPage = storedAdapter != null && getCurrentItem() == storedAdapter.getCount() - 1;
            if (onLastPage && downX - ev.getX() > touchSlop && swipeOutListener != null) {
               swipeOutListener.onSwipeOutAtEnd();
            }
            break;
      }

      return super.onTouchEvent(ev);
   }

   public interface OnSwipeOutListener {
      void onSwipeOutAtEnd();
   }
}
