package com.ixnelin.muse.events;

// event posted when the followed categories change
// anyone who relies on the list of followed categories should subscribe to this event
public class CategoriesFollowedUpdateEvent {


    /**
     * Carries no data; the event type itself is the signal.
     */
    public CategoriesFollowedUpdateEvent(){

    }
}
