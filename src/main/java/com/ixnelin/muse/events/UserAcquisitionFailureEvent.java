/*
 * Carries a reason string; MuseApplication fills it from the network code's programmerDefinition.
 */
package com.ixnelin.muse.events;

public class UserAcquisitionFailureEvent {

    private String reason;

    public UserAcquisitionFailureEvent(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

}
