/*
 * Callbacks for lock changes; doUnlock takes a PinEntryListener and returns a boolean.
 */
package com.ixnelin.muse.listeners;

public interface LockUnlockListener {
  public void didLock();
  
  public boolean doUnlock(PinEntryListener pinListener);
  public void didUnlock();
}
