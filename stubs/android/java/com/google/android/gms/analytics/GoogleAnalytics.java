// Stand-in for Google Play services' GoogleAnalytics, which can't be had here because the device's
// Google Play services can't be: hands out trackers that only log their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The tracker configuration resource is not read: the stand-in tracker sends nothing anywhere.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
