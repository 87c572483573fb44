/*
 * Wraps a title string for subscribers; CategoryFeedFragment posts one with "Browse" when its view
 * is created.
 */
package com.ixnelin.muse.events;

public class HomeActivityUpdateToolbarTitleEvent {

    private String newTitle;

    public HomeActivityUpdateToolbarTitleEvent(String newTitle) {
        this.newTitle = newTitle;
    }

    public String getNewTitle() {
        return newTitle;
    }

}
