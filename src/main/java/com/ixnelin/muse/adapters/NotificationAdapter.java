/*
 * Renders posted status bar notifications in a list view. Each row gets a title, a one-line
 * subtitle and the posting app's icon, all read from the Notification object at bind time. Rows
 * are recycled through convertView, and several notification fields are logged on every call.
 */
package com.ixnelin.muse.adapters;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnelin.muse.R;

import java.util.ArrayList;

public class NotificationAdapter extends ArrayAdapter<StatusBarNotification> {

    private static final String LOG_TAG = "NotificationAdapter";

    /**
     * Passes 0 as the layout resource because getView inflates its own row layout rather than
     * letting ArrayAdapter do it.
     */
    public NotificationAdapter(Context context, ArrayList<StatusBarNotification> notifications) {
        super(context, 0, notifications);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StatusBarNotification notification = getItem(position);
        // A recycled row keeps its old views, so the title and subtitle branches below always set
        // visibility explicitly.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.muse_notification_view, parent, false);
        }

        TextView titleText = (TextView) convertView.findViewById(R.id.title);
        TextView subtitleText = (TextView) convertView.findViewById(R.id.subtitle);
        TextView dateTimeText = (TextView) convertView.findViewById(R.id.date_time);
        ImageView iconImage = (ImageView) convertView.findViewById(R.id.icon);

        // Reading extras from the Notification needs the KitKat API level declared on this method.
        Bundle extras = notification.getNotification().extras;


        String tickerText = null;

        if (notification.getNotification().tickerText != null) {
            tickerText = notification.getNotification().tickerText.toString();
        }

        Log.d(LOG_TAG, "NEW NOTIFICATION id: " + notification.getId());
        Log.d(LOG_TAG, "ticker text: " + tickerText);
        Log.d(LOG_TAG, "category: " + notification.getNotification().category);
        Log.d(LOG_TAG, "priority: " + notification.getNotification().priority);
        Log.d(LOG_TAG, "ongoing: " + notification.isOngoing());
        Log.d(LOG_TAG, "clearable: " + notification.isClearable());

        // Without extras the row is returned as inflated or recycled, with none of its fields
        // updated.
        if (extras != null) {
            String title = null;

            if (extras.get(Notification.EXTRA_TITLE) != null) {
                title = extras.get(Notification.EXTRA_TITLE).toString();
            }

            // The title falls back from EXTRA_TITLE to the ticker text; with neither, the title
            // view is GONE and collapses.
            if (title != null) {
                Log.d(LOG_TAG, "title" + tickerText);
                titleText.setText(title);
                titleText.setVisibility(View.VISIBLE);
            } else if (tickerText != null) {
                titleText.setText(tickerText);
                titleText.setVisibility(View.VISIBLE);
            } else {
                titleText.setVisibility(View.GONE);
            }

            // The subtitle prefers EXTRA_TEXT, then EXTRA_SUB_TEXT, and line breaks become spaces,
            // so "a\nb" shows as "a b" and "\r\n" becomes two spaces; with neither, the view is
            // INVISIBLE and keeps its space in the row.
            if (extras.get(Notification.EXTRA_TEXT) != null) {
                String text = extras.get(Notification.EXTRA_TEXT).toString();
                text = text.replace("\n", " ").replace("\r", " ");
                subtitleText.setText(text);
                subtitleText.setVisibility(View.VISIBLE);
            } else if (extras.get(Notification.EXTRA_SUB_TEXT) != null) {
                String text = extras.get(Notification.EXTRA_SUB_TEXT).toString();
                text = text.replace("\n", " ").replace("\r", " ");
                subtitleText.setText(text);
                subtitleText.setVisibility(View.VISIBLE);
            } else {
                subtitleText.setVisibility(View.INVISIBLE);
            }

            // The icon field is a resource id inside the posting app's package and means nothing
            // against this app's resources.
            int iconResId = notification.getNotification().icon;

            // the icon resource belongs to the posting app, so load it from that app's context
            Context pkgContext = null;
            try {
                pkgContext = getContext().createPackageContext(notification.getPackageName(),
                        Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (pkgContext != null) {
                iconImage.setImageDrawable(pkgContext.getResources().getDrawable(iconResId));
            }

        }

        return convertView;
    }


    private String genNotificationTime(long time) {
        String timeString = "";

        return timeString;
    }



}
