/*
 * Drives the login start screen, the lock-screen service and activity, and their broadcast
 * receivers under Robolectric, with a fresh database for each test. Activities and services that
 * the app starts are not run automatically. The tests pull each intent from the shadow
 * application's queue, often inside waitFor because the web-service tasks finish asynchronously,
 * and then build the component from it by hand. The brochure test chains the package list
 * download, the image download and then the lock screen, so each stage must finish before the next
 * is built. Package rows and queued actions are checked by querying the OrmLite tables through
 * dao().
 */
package com.ixnelin.muse;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.ixnelin.muse.activities.IntroActivity;
import com.ixnelin.muse.activities.LoginActivity;
import com.ixnelin.muse.activities.lockscreen.LockScreenActivity;
import com.ixnelin.muse.database.DatabaseHelper;
import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.holders.LockScreenPackageHolder;
import com.ixnelin.muse.models.PackageActionModel;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.services.DownloadPackageImagesService;
import com.ixnelin.muse.services.PackageActionUpdateService;
import com.ixnelin.muse.services.PackageListDownloadService;
import com.ixnelin.muse.services.PowerService;
import com.ixnelin.muse.services.lockscreen.LockScreenService;
import com.ixnelin.muse.views.HackyViewPagerContainer;
import com.ixnelin.muse.views.ViewPagerContainer;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The other version's start (LoginActivity) and lock screen: its service, receivers and activity. */
public class OldLockScreenTest extends OldApiTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Asks OrmLite for the helper on every call because the database is reset before each test; a
     * helper kept in a field could point at a previous test's database.
     */
    private <T> Dao<T, Object> dao(Class<T> table) throws Exception {
        return OpenHelperManager.getHelper(app, DatabaseHelper.class).getDao(table);
    }

    /** The next activity started matching the class, skipping others (e.g. the login's intro). */
    private Intent nextStarted(Class<?> activity) throws Exception {
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand back the match.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity removes the intent from the queue, so any activity that does
            // not match is dropped while polling.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent().getClassName().equals(activity.getName())) {
                found[0] = started;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void loginLogsInAnonymouslySeedsStaticPackagesAndOpensLockScreenThenIntro() throws Exception {
        // An installed app is signed; Robolectric's package has no signature of its own.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};
        // setup runs create, start and resume, which begins the anonymous login.
        Robolectric.buildActivity(LoginActivity.class).setup();
        // peek leaves the intents queued so the two assertions below can consume them in order.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        // Most recent first: the intro ends on top of the lock screen.
        assertEquals(IntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(LockScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(ApplnSessionHolder.getInstance().getSession().getToken());
        // After login, exactly three static packages are expected in the database.
        assertEquals(3, dao(PackageModel.class).queryForEq("is_static", true).size());
    }

    @Test
    public void lockScreenShowsDownloadedBrochureFlipsToTheNextAndQueuesItsActions() throws Exception {
        anonymousLogin();
        // The list service starts the image download only after the list is stored; it also starts
        // other services, which the loop skips.
        Robolectric.buildService(PackageListDownloadService.class).create().startCommand(0, 1);
        Intent[] images = new Intent[1];
        waitFor(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(DownloadPackageImagesService.class.getName())) {
                images[0] = started;
            }
            return images[0] != null;
        });
        // Built from the captured intent so the image service receives whatever extras the list
        // service passed.
        Robolectric.buildService(DownloadPackageImagesService.class, images[0]).create().startCommand(0, 1);
        // Waits until no package still lacks its page images before opening the lock screen.
        waitFor(() -> dao(PackageModel.class).queryForEq("all_page_images_downloaded", false).isEmpty());

        Robolectric.buildService(LockScreenService.class).create();
        // A local broadcast that LockScreenService reacts to by starting LockScreenActivity, which
        // nextStarted then captures.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("goToLockScreenEvent"));
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class, nextStarted(LockScreenActivity.class)).setup().get();
        PackageModel shown = LockScreenPackageHolder.getInstance().getPackage();
        ViewPager lock = ((ViewPagerContainer) activity.findViewById(R.id.lockscreen_image_pager_container)).getViewPager();
        ViewPager brochure = ((HackyViewPagerContainer) activity.findViewById(R.id.packageimage_pager_container)).getViewPager();
        // The lock pager opens on its middle page, index 1.
        assertEquals(1, lock.getCurrentItem());
        // The next two downloaded packages are cached behind the shown one's pages.
        waitFor(() -> brochure.getAdapter().getCount() == shown.getPages().size() + 2);

        // Moves the lock pager one page forward before paging the brochure; moving it to 0 later
        // finishes the activity.
        lock.setCurrentItem(2);
        // Sideways past its last page: the next story.
        brochure.setCurrentItem(shown.getPages().size());
        PackageModel next = LockScreenPackageHolder.getInstance().getPackage();
        // Paging past the last page switches the holder to a different package, whose title then
        // starts the description text.
        assertNotEquals(shown.getId(), next.getId());
        assertTrue(((TextView) activity.findViewById(R.id.packageimage_details_desc_textview)).getText().toString().startsWith(next.getTitle()));
        // The flipped action is written asynchronously, so the test waits for it before reading
        // the queue.
        waitFor(() -> !dao(PackageActionModel.class).queryForEq("action_type", "flipped").isEmpty());
        lock.setCurrentItem(0);
        assertTrue(activity.isFinishing());
        List<String> actions = new ArrayList<>();
        for (PackageActionModel action : dao(PackageActionModel.class).queryForEq("package_id", shown.getId())) {
            actions.add(action.getActionType());
        }
        // The shown package's queued actions are expected in this order: viewed, engaged, flipped.
        assertEquals("[viewed, engaged, flipped]", actions.toString());
        // The package reached by flipping is queued as skipped.
        assertEquals(next.getId(), dao(PackageActionModel.class).queryForEq("action_type", "skipped").get(0).getPackageId());

        // The queue reaches the stub server, which takes every action.
        Robolectric.buildService(PackageActionUpdateService.class).create().startCommand(0, 1);
        // The queue empties only once every action has been uploaded.
        waitFor(() -> dao(PackageActionModel.class).queryForAll().isEmpty());
    }

    @Test
    public void powerConnectedReachesPowerReceiverWhichStartsPowerService() throws Exception {
        Robolectric.buildService(LockScreenService.class).create();

        // Sent as an ordinary application broadcast; idling the main looper then delivers it to
        // the registered receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(PowerService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void phoneStateBroadcastMakesRingingCountAsCallInProgress() throws Exception {
        Robolectric.buildService(LockScreenService.class).create();
        // The flag is static and outlives both the service and earlier tests, so it is reset
        // before the check.
        LockScreenService.callOnProgress = false;

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing is set only after the broadcast has been handled, so the flag can only become
        // true through something that reacts to this later state change.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");

        assertTrue(LockScreenService.callOnProgress);
    }
}
