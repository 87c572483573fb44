package com.ixnelin.muse.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled to within visibleThreshold items of its end.
 * The list must use a LinearLayoutManager or a GridLayoutManager. After a request it waits until
 * the item count changes, so one scroll asks only once; a new drag asks again, which lets a failed
 * page be retried. Pages count from 1.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

   private int visibleThreshold;
   private int currentPage = 1;
   private int previousTotal = 0;
   private boolean waitingForItems = false;
   private boolean pageLoaded = true;

   public EndlessRecyclerOnScrollListener(int visibleThreshold) {
      this(visibleThreshold, false);
   }

   /**
    * With loadFirstPage, page 1 is asked for at once, for lists that start empty: an empty list
    * never scrolls, so nothing else would ask for it. Otherwise the caller loads page 1 itself and
    * scrolling asks for page 2 on. Page 1 is asked for from this constructor, before any field
    * of a subclass is set.
    */
   public EndlessRecyclerOnScrollListener(int visibleThreshold, boolean loadFirstPage) {
      this.visibleThreshold = visibleThreshold;

      if (loadFirstPage) {
         waitingForItems = true;
         pageLoaded = false;
         onLoadMore(currentPage);
      }
   }

   @Override
   public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
         waitingForItems = false;
      }
   }

   @Override
   public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
      int totalItemCount = layoutManager.getItemCount();
      int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

      if (totalItemCount != previousTotal) {
         previousTotal = totalItemCount;
         waitingForItems = false;
         pageLoaded = true;
      }

      // With 30 items and a threshold of 12, the next page is asked for once position 17 (the
      // 18th item) is visible.
      if (!waitingForItems && lastVisibleItem + visibleThreshold >= totalItemCount - 1) {
         waitingForItems = true;
         if (pageLoaded) {
            currentPage++;
            pageLoaded = false;
         }
         onLoadMore(currentPage);
      }
   }

   public abstract void onLoadMore(int currentPage);
}
