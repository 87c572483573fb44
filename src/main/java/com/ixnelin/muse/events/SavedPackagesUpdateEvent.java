/*
 * Carries no data; posting an instance is itself the signal to subscribers.
 */
package com.ixnelin.muse.events;

public class SavedPackagesUpdateEvent {

    public SavedPackagesUpdateEvent() {

    }
}
