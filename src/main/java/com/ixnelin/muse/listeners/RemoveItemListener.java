package com.ixnelin.muse.listeners;

/**
 * Reports that an item was removed, passing the number of items that remain.
 */
public interface RemoveItemListener {
  public void itemRemoved(int remainingItemCount);
}
