package com.ixnelin.muse.events;

/**
 * posted once a user (stored or anonymous) has been acquired; anything that depends on
 * the user should register with the event bus and listen for this event
 */
public class UserAcquiredEvent {

    /**
     * MuseApplication posts this for a stored user and after getting an anonymous one.
     */
    public UserAcquiredEvent(){

    }


}
