/*
 * Every broadcast this receiver gets leads to the same two steps. It starts PowerService with the
 * read-URI-permission flag set, then asks LockScreenUtil to start the lock-screen service.
 */
package com.ixnelin.muse.receivers.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixnelin.muse.services.PowerService;
import com.ixnelin.muse.utils.LockScreenUtil;

public class PowerReceiver extends BroadcastReceiver {

    public PowerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent powerIntent = new Intent(context, PowerService.class);
        powerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startService(powerIntent);

        LockScreenUtil.startLockScreenService(context);
    }
}
