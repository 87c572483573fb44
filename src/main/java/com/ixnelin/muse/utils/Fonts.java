/*
 * Holds two custom typefaces, each loaded from app assets once when the class is first used.
 */
package com.ixnelin.muse.utils;

import android.graphics.Typeface;

/**
 * Custom fonts used for the texts
 */
public class Fonts {
    /**
     * ApplicationContextProvider must already return a context at that moment.
     */
    public static final Typeface JASMINE_UPC_ITALIC = Typeface.createFromAsset(ApplicationContextProvider.getContext().getAssets(), "fonts/JasmineUPC-Italic.ttf");
    public static final Typeface TAHOMA_BOLD = Typeface.createFromAsset(ApplicationContextProvider.getContext().getAssets(), "fonts/Tahoma-Bold.ttf");

}
