/*
 * Callback asked to show the given URL string.
 */
package com.ixnelin.muse.listeners;

public interface ShowUrlListener {
  public void showUrl(String urlString);
}
