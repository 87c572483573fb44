/*
 * Carries a URL string from the poster to event bus subscribers.
 */
package com.ixnelin.muse.events;

public class OpenUrlRequestEvent {

    private String url;

    public OpenUrlRequestEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
