/*
 * Callback reporting that a view was closed.
 */
package com.ixnelin.muse.listeners;

public interface ViewClosedListener {
  public void viewClosed();
}
