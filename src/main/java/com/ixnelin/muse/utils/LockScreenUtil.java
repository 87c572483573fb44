/*
 * Schedules LockScreenService through a repeating AlarmManager alarm and cancels that alarm.
 * startLockScreenService stores the alarm manager and pending intent in static fields, and
 * stopLockScreenService reuses them.
 */
package com.ixnelin.muse.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixnelin.muse.services.lockscreen.LockScreenService;

import java.util.Calendar;

public class LockScreenUtil {

    private static Intent intent = null;
    private static PendingIntent pendingIntent = null;

    private static AlarmManager alarmManager = null;

    public static void startLockScreenService(Context context) {
        Calendar calendar = Calendar.getInstance();

        // The first trigger is set to second 2 of the current hour, which is usually already past
        // when this runs.
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 2);
        calendar.set(Calendar.MILLISECOND, 0);

        // Intent to start LockScreenService
        intent = new Intent(context, LockScreenService.class);

        pendingIntent = null;

        if (pendingIntent == null) {
            //pending intent cancel current to update intent in lock screen
            pendingIntent = PendingIntent.getService(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // The RTC type does not wake the device, and the service is requested every 60000
                // ms.
                alarmManager.setRepeating(AlarmManager.RTC,
                        calendar.getTime().getTime(),
                        // Repeat every minute
                        60000,
                        pendingIntent);


    }

    /**
     * This must run after startLockScreenService in the same process, because it uses the static
     * fields that method sets, and they are null before then.
     */
    public static void stopLockScreenService(Context context) {
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }
}
