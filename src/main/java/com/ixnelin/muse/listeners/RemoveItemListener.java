package com.ixnelin.muse.listeners;

/**
 * Reports removal of the item identified by the given id.
 */
public interface RemoveItemListener {
  public void itemRemoved(int itemId);
}
