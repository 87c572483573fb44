/*
 * Callbacks reporting whether PIN entry was confirmed, failed or was cancelled.
 */
package com.ixnelin.muse.listeners;

public interface PinEntryListener {
  public void pinConfirmed();
  public void pinFailed();
  public void pinCancelled();
}
