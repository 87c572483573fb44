package com.ixnelin.muse.utils;

import android.util.DisplayMetrics;

public class DisplayHelper {

    /**
     * The screen size in pixels as "WIDTHxHEIGHT", e.g. "1080x1920"; safe in a URL as it is.
     */
    public String getDisplayResolution() {
        DisplayMetrics metrics = ApplicationContextProvider.getContext().getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }
}
