package com.ixnelin.muse.receivers.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ixnelin.muse.services.lockscreen.LockScreenService;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

    private static PhoneStateListener sPhoneStateListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each broadcast registers a new call-state listener; the listener class is nested in
        // LockScreenService, and the previously registered listener is removed first.
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (sPhoneStateListener != null) {
            telephonyManager.listen(sPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        PhoneStateListener phoneStateListener = new LockScreenService.CustomPhoneStateListener();
        sPhoneStateListener = phoneStateListener;
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
}
