/*
 * Wraps an int fragment tag for subscribers; AccountFragment posts one with the account drawer
 * item tag.
 */
package com.ixnelin.muse.events;

public class HomeActivityChangeFragmentEvent {

    private int fragmentTag;

    public HomeActivityChangeFragmentEvent(int fragmentTag) {
        this.fragmentTag = fragmentTag;
    }

    public int getFragmentTag() {
        return fragmentTag;
    }
}
