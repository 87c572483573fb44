/*
 * Backs a RecyclerView of captured notifications that can be swiped away, dragged to reorder and
 * tapped to launch. onBindViewHolder fills each row from a MuseNotification's stored fields. The
 * ItemTouchHelperAdapter callbacks edit the shared list in place and notify the view. A
 * notification that carries a content intent is launched through the LockUnlockListener, which
 * must first be set with setLockUnlockListener; the item is removed and the intent sent only once
 * the PIN is confirmed.
 */
package com.ixnelin.muse.adapters;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.listeners.LockUnlockListener;
import com.ixnelin.muse.models.MuseNotification;
import com.ixnelin.muse.views.PinEntryView;
import com.github.curioustechizen.ago.RelativeTimeTextView;

import java.util.ArrayList;
import java.util.Collections;

public class NotificationRecyclerAdapter extends RecyclerView.Adapter<NotificationRecyclerAdapter.ViewHolder> implements ItemTouchHelperAdapter {

    private static final String LOG_TAG = "NotificationAdapter";
    /**
     * Held by reference, so the removals and swaps below also change the caller's list.
     */
    ArrayList<MuseNotification> notifications;
    private Context context;

    private LockUnlockListener listener;

    public NotificationRecyclerAdapter(ArrayList<MuseNotification> notifications, Context context) {
        this.context = context;
        this.notifications = notifications;
    }

    @Override
    public NotificationRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.muse_notification_view, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MuseNotification notification = notifications.get(position);

        String tickerText = null;

        if (notification.tickerText != null) {
            tickerText = notification.tickerText.toString();
        }

        String title = null;
        if (notification.extrasTitle != null) {
            title = notification.extrasTitle;
        }

        // The title prefers extrasTitle, then the ticker text; with neither, the view is GONE.
        if (title != null) {
            holder.titleText.setText(title);
            holder.titleText.setVisibility(View.VISIBLE);
        } else if (tickerText != null) {
            holder.titleText.setText(tickerText);
            holder.titleText.setVisibility(View.VISIBLE);
        } else {
            holder.titleText.setVisibility(View.GONE);
        }

        // Line breaks in the subtitle become spaces to keep it on one line, e.g. "a\nb" becomes "a
        // b"; with no text or subtext the view is INVISIBLE, so the row keeps its height.
        if (notification.extrasText != null) {
            String text = notification.extrasText;
            text = text.replace("\n", " ").replace("\r", " ");
            holder.subtitleText.setText(text);
            holder.subtitleText.setVisibility(View.VISIBLE);
        } else if (notification.extrasSubText != null) {
            String text = notification.extrasSubText;
            text = text.replace("\n", " ").replace("\r", " ");
            holder.subtitleText.setText(text);
            holder.subtitleText.setVisibility(View.VISIBLE);
        } else {
            holder.subtitleText.setVisibility(View.INVISIBLE);
        }

        int iconResId = notification.iconResource;

        // the icon resource belongs to the posting app, so load it from that app's context
        Context pkgContext = null;
        try {
            pkgContext = context.createPackageContext(notification.packageName,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (pkgContext != null) {
            holder.iconImage.setImageDrawable(pkgContext.getResources().getDrawable(iconResId));
        }

        long time = notification.when;

        // The notification's own time wins, and a zero or negative value falls back to postTime,
        // e.g. when 0 and postTime 1500 gives 1500.
        if (time <= 0) {
            time = notification.postTime;
        }

        // With no usable time, a reference of -1 and empty text leave the date blank instead of
        // showing a relative time.
        if (time == 0) {
            holder.dateTimeText.setReferenceTime(-1L);
            holder.dateTimeText.setText("");
        } else {
            holder.dateTimeText.setReferenceTime(time);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return notifications == null ? 0 : notifications.size();
    }

    @Override
    public void onItemDismiss(int position) {
        notifications.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Swaps the two entries, so a move from 2 to 3 exchanges those items; both positions must
        // be in range.
        Collections.swap(notifications, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void setLockUnlockListener(LockUnlockListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemLaunchAndDismiss(final int position) {
        MuseNotification notification = notifications.get(position);

        // Only a notification with a content intent needs the unlock; otherwise the item is simply
        // dropped.
        if (notification != null && notification.contentIntent != null) {
            final PendingIntent pendingIntent = notification.contentIntent;
            listener.doUnlock(new PinEntryView.AbstractPinEntryListener() {
                @Override
                public void pinConfirmed() {
                    // Removal happens before send, so the row is already gone if the intent was
                    // cancelled and send throws.
                    try {
                        notifications.remove(position);
                        notifyItemRemoved(position);
                        notifyDataSetChanged();
                        pendingIntent.send();

                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }

                // A failed PIN leaves the notification in the list.
                @Override
                public void pinFailed() {}
            });
        } else {
            notifications.remove(position);
            notifyItemRemoved(position);
            notifyDataSetChanged();
        }

    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView subtitleText;
        public RelativeTimeTextView dateTimeText;
        public ImageView iconImage;

        public ViewHolder(View v) {
            super(v);

            titleText = (TextView) v.findViewById(R.id.title);
            subtitleText = (TextView) v.findViewById(R.id.subtitle);
            dateTimeText = (RelativeTimeTextView) v.findViewById(R.id.date_time);
            iconImage = (ImageView) v.findViewById(R.id.icon);
        }
    }
}
