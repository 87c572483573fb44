/*
 * Fills itself with the zero_packages_view layout, whichever constructor is used, and keeps a
 * handle to its background image.
 */
package com.ixnelin.muse.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixnelin.muse.R;

public class ZeroPackagesView extends RelativeLayout {
    public static final String LOG_TAG = "ZeroPackagesView";

    private ViewGroup rootView;
    private ImageView backgroundImageView;

    public ZeroPackagesView(Context context) {
        super(context);
        init(null, 0);
    }

    public ZeroPackagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ZeroPackagesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        initBackground();
    }

    private void initBackground() {

        Log.d(LOG_TAG, "init zero background");

        // Inflate the content into this view.
        rootView = (ViewGroup)inflate(getContext(), R.layout.zero_packages_view, this);

        backgroundImageView = (ImageView) rootView.findViewById(R.id.background_image_view);

    }
}
