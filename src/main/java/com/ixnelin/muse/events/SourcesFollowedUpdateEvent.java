package com.ixnelin.muse.events;

// event posted when the followed sources change
// anyone who relies on the list of followed sources should subscribe to this event
public class SourcesFollowedUpdateEvent {


    /**
     * Carries no data; the event type itself is the signal.
     */
    public SourcesFollowedUpdateEvent(){

    }

}
