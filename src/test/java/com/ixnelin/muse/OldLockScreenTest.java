package com.ixnelin.muse;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.ixnelin.muse.activities.lockscreen.LockScreenActivity;
import com.ixnelin.muse.helpers.StaticPackageInjectionHelper;
import com.ixnelin.muse.services.PowerService;
import com.ixnelin.muse.services.lockscreen.LockScreenService;
import com.ixnelin.muse.views.ViewPagerContainer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The other version's lock screen: its service, receivers and activity. */
public class OldLockScreenTest extends AppTest {

    @Test
    public void lockRequestShowsSeededPackageThenSwipeRightUnlocks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StaticPackageInjectionHelper.addStaticPackagesToDB("static_package_1.json", R.drawable.static_package_image_1_salvador);
        Robolectric.buildService(LockScreenService.class).create();

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("goToLockScreenEvent"));
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(LockScreenActivity.class.getName(), started[0].getComponent().getClassName());

        ActivityController<LockScreenActivity> controller = Robolectric.buildActivity(LockScreenActivity.class, started[0]).setup();
        LockScreenActivity activity = controller.get();
        ViewPager lock = ((ViewPagerContainer) activity.findViewById(R.id.lockscreen_image_pager_container)).getViewPager();
        assertEquals(1, lock.getCurrentItem());
        ViewPager brochure = ((com.ixnelin.muse.views.HackyViewPagerContainer) activity.findViewById(R.id.packageimage_pager_container)).getViewPager();
        assertEquals(1, brochure.getAdapter().getCount());

        lock.setCurrentItem(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void powerConnectedReachesPowerReceiverWhichStartsPowerService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(LockScreenService.class).create();

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(PowerService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void phoneStateBroadcastMakesRingingCountAsCallInProgress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(LockScreenService.class).create();
        LockScreenService.callOnProgress = false;

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");

        assertTrue(LockScreenService.callOnProgress);
    }
}
