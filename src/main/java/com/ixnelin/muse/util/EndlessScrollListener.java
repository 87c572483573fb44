package com.ixnelin.muse.util;

import android.widget.AbsListView;

/**
 * The AbsListView (ListView, GridView) twin of EndlessRecyclerOnScrollListener: asks for the next
 * page when the list is scrolled to within visibleThreshold items of its end. After a request it
 * waits until the item count changes; a new touch scroll asks again, which lets a failed page be
 * retried. The caller loads page 1 itself, so scrolling asks for page 2 on.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

   private int visibleThreshold;
   private int currentPage = 1;
   private int previousTotal = 0;
   private boolean waitingForItems = false;
   private boolean pageRequested = false;

   public EndlessScrollListener(int visibleThreshold) {
      this.visibleThreshold = visibleThreshold;
   }

   @Override
   public void onScrollStateChanged(AbsListView view, int scrollState) {
      if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
         waitingForItems = false;
      }
   }

   @Override
   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      if (totalItemCount != previousTotal) {
         previousTotal = totalItemCount;
         waitingForItems = false;
         if (pageRequested) {
            currentPage++;
            pageRequested = false;
         }
      }

      // An empty list has nothing to page from; page 1 is the caller's.
      if (totalItemCount > 0 && !waitingForItems
            && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
         waitingForItems = true;
         pageRequested = true;
         onLoadMore(currentPage + 1, totalItemCount);
      }
   }

   public abstract void onLoadMore(int page, int totalItemsCount);
}
