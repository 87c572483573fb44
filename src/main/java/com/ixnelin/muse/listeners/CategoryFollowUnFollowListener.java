/*
 * Callbacks reporting that a category, identified by its id, was followed or unfollowed.
 */
package com.ixnelin.muse.listeners;

public interface CategoryFollowUnFollowListener {
  public void didFollow(int categoryId);
  public void didUnFollow(int categoryId);
}
