package com.ixnelin.muse.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by PowerReceiver when the device is plugged in or unplugged, just before it schedules
 * the lock screen service again. It has nothing of its own to run, so each start stops it.
 */
public class PowerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
