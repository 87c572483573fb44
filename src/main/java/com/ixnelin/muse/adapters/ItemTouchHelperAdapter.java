package com.ixnelin.muse.adapters;

/**
 * An interface to a be notified that an action occured on an item
 */
public interface ItemTouchHelperAdapter {

    /**
     * Positions are the adapter positions of the affected items.
     */
    void onItemDismiss(int position);

    void onItemLaunchAndDismiss(int position);
    void onItemMove(int fromPosition, int toPosition);
}
