package com.ixnelin.muse.util;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.ixnelin.muse.adapters.ItemTouchHelperAdapter;

/**
 * Passes the gestures on a vertical list's rows to its adapter: a long-press drag up or down moves
 * a row, a swipe to the end side (right, in left-to-right layouts) opens the row's item and
 * dismisses it, and a swipe to the start side only dismisses it.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

   private final ItemTouchHelperAdapter adapter;

   public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
      int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
      int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
      return makeMovementFlags(dragFlags, swipeFlags);
   }

   @Override
   public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
      adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
      return true;
   }

   @Override
   public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
      if (direction == ItemTouchHelper.END) {
         adapter.onItemLaunchAndDismiss(viewHolder.getAdapterPosition());
      } else {
         adapter.onItemDismiss(viewHolder.getAdapterPosition());
      }
   }
}
