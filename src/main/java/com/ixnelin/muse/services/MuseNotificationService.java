/*
 * Listens for system notifications, keeps those whose category matters on a lock screen, and
 * converts them into MuseNotification objects. The system calls onNotificationPosted and
 * onNotificationRemoved, and each forwards to the MuseNotificationHandler set through
 * setNotificationHandler. LockscreenService supplies that handler after binding with its own
 * action and receiving the LocalBinder. Until a handler is set, changes are dropped. Removals skip
 * the category filter, so the handler may be asked to remove notifications it never got.
 */
package com.ixnelin.muse.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.ixnelin.muse.handlers.MuseNotificationHandler;
import com.ixnelin.muse.models.MuseNotification;

/**
 * The annotation only tells lint this class needs API 18; callers such as LockscreenService check
 * the version themselves before binding.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MuseNotificationService extends NotificationListenerService {

    public static final String LOG_TAG = "MuseNotificationService";
    private NLServiceReceiver nlServiceReceiver;

    /**
     * Null until LockscreenService binds and sets it; both listener callbacks skip forwarding
     * while it is null.
     */
    private MuseNotificationHandler notificationHandler = null;
    /**
     * Returned only to binds carrying LockscreenService's action, so other binds still reach the
     * system listener binder.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "created the notification service");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.nlsexample.NOTIFICATION_LISTENER_SERVICE_EXAMPLE");
        registerReceiver(nlServiceReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.d(LOG_TAG, "got notification");
        Log.d(LOG_TAG, "**********  onNotificationPosted");
        Log.d(LOG_TAG, "ID :" + sbn.getId() + "\t" + sbn.getNotification().tickerText + "\t" + sbn.getPackageName() + " tag: " + sbn.getTag());

        if (shouldIncludeNotification(sbn)) {
            Log.d(LOG_TAG, "got call to add notification");
            // the handler is only set once the lockscreen service has bound
            if (notificationHandler != null) {
                notificationHandler.addNotification(convertNotification(sbn));
            }
        }
    }



    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.d(LOG_TAG, "notification removed");
        Log.d(LOG_TAG, "********** onNOtificationRemoved");
        Log.d(LOG_TAG, "ID :" + sbn.getId() + "\t" + sbn.getNotification().tickerText + "\t" + sbn.getPackageName());
        if (notificationHandler != null) {
            notificationHandler.removeNotification(convertNotification(sbn));
        }
    }

    /**
     * Copies ticker text, the standard android.* extras, intents, icon, group, category and both
     * timestamps into a new MuseNotification. Text values are converted with toString only when
     * present, so absent keys leave their fields at the default.
     */
    public MuseNotification convertNotification(StatusBarNotification statusBarNotification) {
        Notification notification = statusBarNotification.getNotification();

        Bundle extras = NotificationCompat.getExtras(statusBarNotification.getNotification());

        MuseNotification newMuseNot = new MuseNotification();
        newMuseNot.id = statusBarNotification.getId();
        if (notification.tickerText != null) {
            newMuseNot.tickerText = notification.tickerText.toString();
        }
        if (extras.get("android.title") != null) {
            newMuseNot.extrasTitle = extras.get("android.title").toString();
        }
        if (extras.get("android.subText") != null) {
            newMuseNot.extrasSubText = extras.get("android.subText").toString();
        }
        if (extras.get("android.text") != null) {
            newMuseNot.extrasText = extras.get("android.text").toString();
        }
        if (extras.get("android.summaryText") != null) {
            newMuseNot.extrasSummaryText = extras.get("android.summaryText").toString();
        }
        if (extras.get("android.infoText") != null) {
            newMuseNot.extrasInfoText = extras.get("android.infoText").toString();
        }
        // Notification.icon is a resource id in the posting app's package, so it has to be
        // resolved against packageName, not this app.
        newMuseNot.iconResource = notification.icon;
        newMuseNot.groupKey = NotificationCompat.getGroup(notification);
        newMuseNot.category = NotificationCompat.getCategory(notification);
        newMuseNot.fullScreenIntent = notification.fullScreenIntent;
        newMuseNot.isSummary =  NotificationCompat.isGroupSummary(notification);
        newMuseNot.packageName = statusBarNotification.getPackageName();
        // postTime is when the system received the notification; when is the time the posting app
        // set on it, which can differ.
        newMuseNot.postTime = statusBarNotification.getPostTime();
        newMuseNot.when = notification.when;
        newMuseNot.contentIntent = statusBarNotification.getNotification().contentIntent;
        newMuseNot.fullScreenIntent = statusBarNotification.getNotification().fullScreenIntent;
        return newMuseNot;
    }


    /**
     * Only the category decides the result; the rest of the method just logs. Email, message,
     * social, alarm, event and call pass, while a null or blank category and any other category,
     * such as progress, are rejected.
     */
    public boolean shouldIncludeNotification(StatusBarNotification notification) {
        boolean willInclude = false;

        String groupKey =  NotificationCompat.getGroup(notification.getNotification());
        Log.d(LOG_TAG, "post time is: "+notification.getPostTime());
        Log.d(LOG_TAG, "when  is: "+notification.getNotification().when);
        Log.d(LOG_TAG, "group key is: "+groupKey);

        Bundle extras = NotificationCompat.getExtras(notification.getNotification());
        if (extras != null) {
            if(extras.get("android.title") != null) {
                String title = extras.get("android.title").toString();
                Log.d(LOG_TAG, "title is: " + title);
            }
        }
        if (NotificationCompat.isGroupSummary(notification.getNotification())) {
            Log.d(LOG_TAG, "is summary notification");
        }else {
            Log.d(LOG_TAG, "not summary notification");
        }
        if (notification.getNotification().contentIntent != null) {
            Log.d(LOG_TAG, "has content intent");
        }else {
            Log.d(LOG_TAG, "no content intent");
        }
        if (notification.getNotification().fullScreenIntent != null) {
            Log.d(LOG_TAG, "has full screen intent");
        }else {
            Log.d(LOG_TAG, "no fullscreen intent");
        }

        if (notification.getNotification() != null) {
            String category = NotificationCompat.getCategory(notification.getNotification());
            if (category == null || category.trim().length() == 0) {
                Log.d(LOG_TAG, "no category set for notification");
            } else {
                Log.d(LOG_TAG, "notification category is " + category);
                if (category.equals(NotificationCompat.CATEGORY_EMAIL) ||
                        category.equals(NotificationCompat.CATEGORY_MESSAGE) ||
                        category.equals(NotificationCompat.CATEGORY_SOCIAL) ||
                        category.equals(NotificationCompat.CATEGORY_ALARM) ||
                        category.equals(NotificationCompat.CATEGORY_EVENT) ||
                        category.equals(NotificationCompat.CATEGORY_CALL)) {
                    willInclude = true;
                }
            }
        }
        return willInclude;
    }


    /**
     * Binds with LockscreenService's action get the in-process LocalBinder; any other bind,
     * including the system's own, goes to NotificationListenerService so listening keeps working.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (intent.getAction().equals(LockscreenService.LOCKSCREEN_NOTIFICATION_BINDING_ACTION)) {
            return binder;
        } else {
            return super.onBind(intent);
        }
    }

    /**
     * The command extra clearall dismisses every clearable notification. The command list
     * broadcasts a header line, then one line per active notification numbered from 1 with its
     * package name, then a footer.
     */
    class NLServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getStringExtra("command").equals("clearall")) {
                MuseNotificationService.this.cancelAllNotifications();
            } else if (intent.getStringExtra("command").equals("list")) {
                Intent i1 = new Intent("com.example.nlsexample.NOTIFICATION_LISTENER_EXAMPLE");
                i1.putExtra("notification_event", "=====================");
                sendBroadcast(i1);
                int i = 1;
                for (StatusBarNotification sbn : MuseNotificationService.this.getActiveNotifications()) {
                    Intent i2 = new Intent("com.example.nlsexample.NOTIFICATION_LISTENER_EXAMPLE");
                    i2.putExtra("notification_event", i + " " + sbn.getPackageName() + "\n");
                    sendBroadcast(i2);
                    i++;
                }
                Intent i3 = new Intent("com.example.nlsexample.NOTIFICATION_LISTENER_EXAMPLE");
                i3.putExtra("notification_event", "===== Notification List ====");
                sendBroadcast(i3);
            }
        }
    }

    /**
     * Replaces any earlier handler; passing null stops forwarding, since both callbacks check for
     * null.
     */
    public void setNotificationHandler(MuseNotificationHandler handler) {
        this.notificationHandler = handler;
    }

    /**
     * Works only for clients in the same process, which get the service object itself rather than
     * an IPC proxy.
     */
    public class LocalBinder extends Binder {
        public MuseNotificationService getService() {
            // Return this instance of MuseNotificationService so clients can call public methods
            return MuseNotificationService.this;
        }
    }
}
