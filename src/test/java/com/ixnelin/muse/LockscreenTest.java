/*
 * Drives the lock-screen overlay. It starts the notification and lock-screen services as
 * HomeActivity would, turns the screen off so LockScreenView is added to the window manager, then
 * swipes, taps PIN digits and uses shortcuts on it. Before each test, LockscreenUtil's static
 * instance is cleared by reflection, the anonymous user is awaited and the intro is marked done.
 * lockWithPackages must run before any overlay helper, because it sets service, notifications and
 * overlay. Touches are built as MotionEvent sequences, and the main looper is advanced by fixed
 * times so that moves and animations settle.
 */
package com.ixnelin.muse;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnelin.muse.activities.HomeActivity;
import com.ixnelin.muse.activities.LockscreenActivity;
import com.ixnelin.muse.managers.UserManager;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.models.Product;
import com.ixnelin.muse.services.LockscreenService;
import com.ixnelin.muse.services.MuseNotificationService;
import com.ixnelin.muse.util.LockscreenUtil;
import com.ixnelin.muse.util.SharedPreferencesUtil;
import com.ixnelin.muse.views.DefaultBackgroundView;
import com.ixnelin.muse.views.LockScreenView;
import com.ixnelin.muse.views.PackageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LockscreenTest extends HomeScreen {
    private Application app;
    private ServiceController<LockscreenService> service;
    private MuseNotificationService notifications;
    private LockScreenView overlay;

    @Before
    public void anonymousUserAndIntroDone() throws Exception {
        // LockscreenUtil is one per process, and each test is a new process start.
        Field util = LockscreenUtil.class.getDeclaredField("util");
        // The static field is private, so access is forced before it is reset to null.
        util.setAccessible(true);
        util.set(null, null);
        app = RuntimeEnvironment.getApplication();
        waitFor(() -> UserManager.instance().loggedInUser() != null);
        // The intro is marked done before each test.
        SharedPreferencesUtil.setCompletedIntro(app);
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /**
     * HomeActivity starts both services through LockscreenUtil, Android creates them, the screen goes
     * off, and the first sync has put the recommended packages on the overlay.
     */
    private void lockWithPackages() throws Exception {
        LockscreenUtil.startLockScreenService(app);
        // startLockScreenService queues MuseNotificationService first, as
        // bootStartsTheLockScreenServices checks, so the first started intent builds it.
        notifications = Robolectric.buildService(MuseNotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        Intent bind = new Intent(app, MuseNotificationService.class).setAction(LockscreenService.LOCKSCREEN_NOTIFICATION_BINDING_ACTION);
        // Registers the notification service's binder, so LockscreenService's bind with this
        // action connects to the instance built above.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), notifications.onBind(bind));
        service = Robolectric.buildService(LockscreenService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        screenOff();
        // The overlay is the last view added to the window manager after the screen goes off.
        List<View> views = ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        overlay = (LockScreenView) views.get(views.size() - 1);
        waitFor(() -> {
            // The condition itself advances the looper 20 ms on each check, so delayed posts run.
            // The wait ends at 8 packages, once the pager has built page 2.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return overlay.getCurrentPackages().size() == 8 && page(2) != null;
        });
    }

    private void screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // idle delivers the broadcast and runs the work it posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PackageView page(int position) {
        // Pager pages carry their position as a string tag.
        return overlay.findViewById(R.id.packages_pager).findViewWithTag(Integer.toString(position));
    }

    /**
     * Sends a down, ten moves 10 ms apart and an up at 110 ms. For example, from x 280 to x 40 the
     * first move lands at 256. One second of looper time then lets the drag's result settle.
     */
    private static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void swipeLeft() {
        // 240 px to the left across the overlay, which moves the pager one page forward.
        drag(overlay.findViewById(R.id.overlay_view), 280, 300, 40, 300);
    }

    private void swipeUp() {
        drag(overlay.findViewById(R.id.overlay_view), 160, 400, 160, 100);
    }

    /**
     * Each character minus '0' indexes ids, so only the digits 0 to 9 are accepted; for example,
     * "2580" clicks two, five, eight and zero.
     */
    private void tapPin(String digits) {
        int[] ids = {R.id.num_zero_button, R.id.num_one_button, R.id.num_two_button, R.id.num_three_button, R.id.num_four_button,
                R.id.num_five_button, R.id.num_six_button, R.id.num_seven_button, R.id.num_eight_button, R.id.num_nine_button};
        for (char c : digits.toCharArray()) {
            overlay.findViewById(ids[c - '0']).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static List<String> titles(List<MusePackage> packages) {
        List<String> titles = new ArrayList<>();
        for (MusePackage p : packages) titles.add(p.title);
        return titles;
    }

    @Test
    public void bootStartsTheLockScreenServices() {
        // The boot broadcast starts both services, MuseNotificationService first.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MuseNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(LockscreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void screenOffShowsOverlayWithRecommendedPackages() throws Exception {
        lockWithPackages();

        // Turning the screen off also starts LockscreenActivity alongside the overlay.
        assertEquals(LockscreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(titles(overlay.getCurrentPackages()).contains("Red Study"));
        // With refresh mode off the background comes first, then the packages.
        assertEquals(overlay.getCurrentPackages().get(0).title, ((TextView) page(1).findViewById(R.id.package_title_text)).getText().toString());
    }

    @Test
    public void swipeMovesBetweenPackages() throws Exception {
        lockWithPackages();
        ViewPager pager = overlay.findViewById(R.id.packages_pager);

        swipeLeft();
        swipeLeft();
        // Two left swipes reach item 2; the rightward drag, with a slight 10 px drift, goes back
        // to item 1.
        assertEquals(2, pager.getCurrentItem());
        drag(overlay.findViewById(R.id.overlay_view), 40, 300, 280, 310);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void detailsOpenedOnAFurtherPageAreClosedAtNextScreenOff() throws Exception {
        lockWithPackages();
        // After four swipes, the up arrow opens the page's details and hides overlay_view; the
        // next screen-off shows it again.
        for (int i = 0; i < 4; i++) swipeLeft();
        overlay.findViewById(R.id.up_arrow_image).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, overlay.findViewById(R.id.overlay_view).getVisibility());

        screenOff();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.overlay_view).getVisibility());
    }

    @Test
    public void swipeUpUnlocksWithoutPin() throws Exception {
        lockWithPackages();
        // The activity is built from its started intent so that its finishing can be checked.
        LockscreenActivity activity = Robolectric.buildActivity(LockscreenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        // Without a PIN, swiping up hides the overlay and finishes the activity.
        swipeUp();
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pinUnlockRefusesWrongPin() throws Exception {
        SharedPreferencesUtil.setPinEntryEnabled(app, true);
        SharedPreferencesUtil.setPin(app, "2580");
        lockWithPackages();
        View pad = overlay.findViewById(R.id.pin_entry_view);

        // With a PIN set, swiping up shows the pad instead of unlocking.
        swipeUp();
        assertEquals(View.VISIBLE, pad.getVisibility());
        tapPin("1111");
        // The wrong code 1111 is confirmed explicitly; the message then reads pin_bad_passcode and
        // the overlay stays.
        overlay.findViewById(R.id.confirm_button).performClick();
        assertEquals(app.getString(R.string.pin_bad_passcode), ((TextView) overlay.findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // Four deletes clear the four digits typed before.
        for (int i = 0; i < 4; i++) overlay.findViewById(R.id.delete_pin_entry_button).performClick();
        tapPin("2580");
        // The right four digits unlock without the confirm button.
        assertEquals(View.GONE, overlay.getVisibility());

        // The next lock takes touches again: a swipe up on the lock screen brings the pad back.
        screenOff();
        // This drag goes to the overlay itself rather than overlay_view.
        drag(overlay, 160, 350, 160, 50);
        assertEquals(View.VISIBLE, pad.getVisibility());
    }

    @Test
    public void refreshModeTurnedOffInSettingsPutsTheBackgroundFirst() throws Exception {
        // Refresh mode is on when locking; row 7's settings switch turns it off before the next
        // screen-off.
        SharedPreferencesUtil.setRefreshModeEnabled(app, true);
        lockWithPackages();
        HomeActivity home = openHome();
        tapDrawer(home, 7);
        home.findViewById(R.id.refresh_mode_switch).performClick();

        screenOff();
        ViewPager pager = overlay.findViewById(R.id.packages_pager);
        // With refresh mode off, the pager's first child is the background, and one swipe reaches
        // the first package.
        assertTrue(pager.getChildAt(0) instanceof DefaultBackgroundView);
        swipeLeft();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(overlay.getCurrentPackages().get(0).title, ((TextView) page(1).findViewById(R.id.package_title_text)).getText().toString());
    }

    @Test
    public void phoneAndCameraShortcutsStartTheirApps() throws Exception {
        lockWithPackages();
        // Consumes the LockscreenActivity intent, so the next one read is the shortcut's.
        shadowOf(app).getNextStartedActivity();

        // Dragging the phone button 120 px up dials and hides the overlay.
        drag(overlay.findViewById(R.id.phone_button), 10, 10, 10, -110);
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(View.GONE, overlay.getVisibility());

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // A resolvable capture activity gives the camera shortcut a target; the screen-off that
        // follows shows the overlay again and queues another LockscreenActivity intent, which is
        // consumed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        screenOff();
        shadowOf(app).getNextStartedActivity();
        drag(overlay.findViewById(R.id.camera_button), 10, 10, 10, -110);
        assertEquals("com.example.camera.Capture", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void postedNotificationIsListedAndSwipedAway() throws Exception {
        SharedPreferencesUtil.setNotificationsEnabled(app, true);
        lockWithPackages();
        long now = System.currentTimeMillis();
        Notification n = new Notification.Builder(app).setSmallIcon(R.drawable.ic_home).setContentTitle("Ana")
                .setContentText("See you at six").setContentInfo("2 new").setCategory(Notification.CATEGORY_MESSAGE)
                .setWhen(now - 2 * 3600 * 1000).build();

        // Posted straight to the service's listener method, with id 7 and a post time of now.
        notifications.onNotificationPosted(new StatusBarNotification(app.getPackageName(), app.getPackageName(), 7, null,
                Process.myUid(), 0, n, Process.myUserHandle(), null, now));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = overlay.findViewById(R.id.notification_list);
        View row = list.getChildAt(0);
        assertEquals("Ana", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("See you at six", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.date_time)).getText().toString().startsWith("2 h"));

        // Dragging the row 250 px to the left swipes it away and leaves the adapter empty.
        drag(list, 250, 20, 0, 20);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void settingsListOpensHomeScreen() throws Exception {
        lockWithPackages();
        shadowOf(app).getNextStartedActivity();
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN on the settings area opens settings_menu; its row 1 then opens
        // HomeActivity with initialFragment -5.
        overlay.findViewById(R.id.settings_container).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        ((ListView) overlay.findViewById(R.id.settings_menu)).getChildAt(1).performClick();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(-5, home.getIntExtra("initialFragment", 0));
    }

    @Test
    public void cartCheckoutAsksForPinFirst() throws Exception {
        SharedPreferencesUtil.setPinEntryEnabled(app, true);
        SharedPreferencesUtil.setPin(app, "2580");
        Product product = new Product();
        product.id = 2001;
        product.title = "Red Study print";
        // One product is stored in the cart before locking, so the cart has something to check
        // out.
        SharedPreferencesUtil.saveShoppingCart(app, Collections.singletonList(product));
        lockWithPackages();
        LockscreenActivity activity = Robolectric.buildActivity(LockscreenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        page(1).showShoppingCart();
        shadowOf(Looper.getMainLooper()).idle();
        page(1).findViewById(R.id.checkout_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.pin_entry_view).getVisibility());
        // With PIN entry on, checkout shows the pad and starts nothing until the code is entered.
        assertNull(shadowOf(app).getNextStartedActivity());

        tapPin("2580");
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The right code opens HomeActivity with page 1's package and finishes LockscreenActivity.
        assertEquals(page(1).getMusePackage().id, ((MusePackage) home.getSerializableExtra("musePackage")).id);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshAddsRecommendedPackages() throws Exception {
        lockWithPackages();
        // The private updater is read by reflection and run at once instead of waiting for its
        // schedule; its fetch adds eight packages, making 16.
        Field updater = LockscreenService.class.getDeclaredField("updater");
        updater.setAccessible(true);

        // What the 30 s scheduler runs.
        ((Runnable) updater.get(service.get())).run();
        waitFor(() -> overlay.getCurrentPackages().size() == 16);
    }
}
