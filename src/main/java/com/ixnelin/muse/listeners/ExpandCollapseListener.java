/*
 * Callbacks that request expanding or collapsing details and report when either has finished.
 */
package com.ixnelin.muse.listeners;

public interface ExpandCollapseListener {
  public void expandDetailsFinished();
  public void collapseDetailsFinished();
  public void expandDetails();
  public void collapseDetails();
}
