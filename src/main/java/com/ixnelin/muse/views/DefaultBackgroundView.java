/*
 * Shows a user-chosen background image inside an inflated layout, picking its source from two
 * stored preferences: a type and a location. Construction inflates the layout, finds its image
 * view and loads the background at once. loadDefaultBackground is public and can be called again
 * to reload after those preferences change. A position value is only stored for callers; nothing
 * here reads it.
 */
package com.ixnelin.muse.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixnelin.muse.R;
import com.ixnelin.muse.util.ImageUtil;
import com.ixnelin.muse.util.SharedPreferencesUtil;
import com.squareup.picasso.Picasso;

import java.io.File;

public class DefaultBackgroundView extends RelativeLayout {

    public static final String LOG_TAG = "DefaultBackgroundView";

    private ViewGroup rootView;
    private ImageView backgroundImageView;
    private int position = -1;

    public DefaultBackgroundView(Context context) {
        super(context);
        init(null, 0);
    }

    public DefaultBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public DefaultBackgroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        initBackground();
        loadDefaultBackground();
    }

    private void initBackground() {
        // With this view passed as root, the layout is attached to this view and the returned root
        // is this view itself, so the lookup below searches this view's own children.
        rootView = (ViewGroup) inflate(getContext(), R.layout.default_background_view, this);
        backgroundImageView = (ImageView) rootView.findViewById(R.id.background_image_view);
    }


    public void loadDefaultBackground() {
        String type = SharedPreferencesUtil.getBackgroundType(getContext());
        String location = SharedPreferencesUtil.getBackgroundLocation(getContext());

        // A null or unrecognised type matches neither branch and leaves whatever image the layout
        // already supplies.
        if(type != null && type.equals("resource")) {
            // In this branch the location holds a resource id as decimal text; a null or
            // non-numeric value throws NumberFormatException.
            int resourceId = Integer.parseInt(location);
            Log.d(LOG_TAG, "loading resource type:" + resourceId + " location: " + location);
            Picasso.with(getContext()).load(resourceId).into(backgroundImageView);
        }
        else if(type != null && type.equals("filePath")) {

            Log.d(LOG_TAG, "loading file typ:" + location);
            // ImageUtil derives a second path from the stored location; that file is used when it
            // exists, otherwise the stored location is loaded directly as a file path.
            String dsPath = ImageUtil.genBackgroundFile(getContext(), location);
            final File dsFile = new File(dsPath);
            if(dsFile.exists()) {
                Log.d(LOG_TAG, "the file size is: " + dsFile.length());
                backgroundImageView.setImageURI(Uri.fromFile(dsFile));
            }
            else {
                backgroundImageView.setImageURI(Uri.fromFile(new File(location)));
            }
        }
        else {
            Log.d(LOG_TAG, "using default view");
        }
    }
    /**
     * Position starts at -1 and is only stored and returned; no method in this class reads it.
     */
    public void setPosition(int position) {
        this.position = position;
    }
    public int getPosition() {
        return this.position;
    }
}
