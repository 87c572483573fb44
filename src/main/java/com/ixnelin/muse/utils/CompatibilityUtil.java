package com.ixnelin.muse.utils;

import android.content.Context;
import android.content.res.Configuration;

public class CompatibilityUtil {

    /**
     * Large and extra-large screens count as tablets; small and normal ones as phones.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
