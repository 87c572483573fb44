/*
 * Builds a notification row by inflating the notification layout into itself, so the row's
 * children come from that XML.
 */
package com.ixnelin.muse.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnelin.muse.R;

public class MuseNotificationView extends RelativeLayout {
    private ImageView imageView;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private TextView dateTimeTextView;

    public MuseNotificationView(Context context) {
        super(context);
        init();
    }

    public MuseNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MuseNotificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor ends here, so the icon, title, subtitle and date-time references are set
     * however the view is created; the XML attributes and style passed in are not read here.
     */
    private void init() {
        inflate(getContext(), R.layout.muse_notification_view, this);
        titleTextView = (TextView) findViewById(R.id.title);
        subtitleTextView = (TextView) findViewById(R.id.subtitle);
        imageView = (ImageView) findViewById(R.id.icon);
        dateTimeTextView = (TextView) findViewById(R.id.date_time);
    }
}
