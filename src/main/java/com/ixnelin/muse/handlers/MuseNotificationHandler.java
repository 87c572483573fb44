/*
 * Interface for adding and removing MuseNotification objects from whatever collection an
 * implementation holds.
 */
package com.ixnelin.muse.handlers;

import com.ixnelin.muse.models.MuseNotification;

public interface MuseNotificationHandler {
    public void addNotification(MuseNotification notification);
    public void removeNotification(MuseNotification notification);
}
