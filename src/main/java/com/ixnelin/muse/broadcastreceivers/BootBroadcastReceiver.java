package com.ixnelin.muse.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixnelin.muse.util.LockscreenUtil;

/**
 * Starts the lock screen's services on each broadcast it receives (boot completed), as HomeActivity
 * does, and writes one debug log line.
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BootBrdcstRcvr", "starting service...");
        LockscreenUtil.startLockScreenService(context);
    }

}
