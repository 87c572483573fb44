/*
 * Covers first launches and the home screen's navigation. On the first run MainActivity starts the
 * intro, and the intro's last page opens HomeActivity. After that, MainActivity goes straight
 * home. Each drawer row opens its fragment, sends a broadcast or starts an outside intent. The
 * toolbar offers a different menu action on the browse screen and on the shop.
 */
package com.ixnelin.muse;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.ixnelin.muse.activities.HomeActivity;
import com.ixnelin.muse.activities.MainActivity;
import com.ixnelin.muse.activities.SearchActivity;
import com.ixnelin.muse.activities.ShoppingCartActivity;
import com.ixnelin.muse.activities.SplashScreenActivity;
import com.ixnelin.muse.fragments.CategoryFeedFragment;
import com.ixnelin.muse.fragments.ChooseBackgroundFragment;
import com.ixnelin.muse.fragments.MyMuseFragment;
import com.ixnelin.muse.fragments.ShopHomeFragment;
import com.ixnelin.muse.fragments.SignInFragment;
import com.ixnelin.muse.views.ViewPagerContainer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeStartTest extends HomeScreen {

    @Test
    public void firstRunShowsIntroWhoseEndOpensHomeAndNextStartGoesHome() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intro = shadowOf(first).getNextStartedActivity();
        // With no intro completed yet, MainActivity starts SplashScreenActivity.
        assertEquals(SplashScreenActivity.class.getName(), intro.getComponent().getClassName());

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intro).setup().get();
        ViewPager pager = ((ViewPagerContainer) splash.findViewById(R.id.introscreen_image_pager_container)).getViewPager();
        // Pages are set one by one up to count - 1; reaching the last page starts HomeActivity and
        // finishes the splash.
        for (int page = 1; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page);
        }
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Home opened from the intro's intent shows the category feed first.
        assertTrue(shown(Robolectric.buildActivity(HomeActivity.class, home).setup().get()) instanceof CategoryFeedFragment);

        // A second start skips the intro, so reaching the intro's end must have recorded it.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        HomeActivity home = openHome();
        final List<String> sent = new ArrayList<>();
        // Row 1 sends a local broadcast instead of showing a screen, so a receiver is registered
        // before the tap to record its action.
        LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, new IntentFilter("goToLockScreenEvent"));
        tapDrawer(home, 1);
        assertEquals("goToLockScreenEvent", sent.get(0));

        Class<?>[] screens = {MyMuseFragment.class, CategoryFeedFragment.class, ShopHomeFragment.class,
                ChooseBackgroundFragment.class, SignInFragment.class, SettingsFragment.class};
        // Rows 2 to 7 map in order to screens[0] to screens[5]; for example, row 4 shows
        // ShopHomeFragment.
        for (int i = 0; i < screens.length; i++) {
            tapDrawer(home, i + 2);
            assertEquals(screens[i], shown(home).getClass());
        }

        // Rows 8 to 10 start outside intents: rating through a market URI, inviting through
        // ACTION_SEND with invite_body, and help through ACTION_VIEW of help_url.
        Intent rate = tapDrawer(home, 8);
        assertEquals(Uri.parse("market://details?id=com.ixnelin.muse"), rate.getData());
        Intent invite = tapDrawer(home, 9);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals(home.getString(R.string.invite_body), invite.getStringExtra(Intent.EXTRA_TEXT));
        Intent help = tapDrawer(home, 10);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse(home.getString(R.string.help_url)), help.getData());
    }

    @Test
    public void optionsMenuOffersSearchOnBrowseAndCartOnShop() throws Exception {
        HomeActivity home = openHome();
        // Item 100 exists on the browse screen that home opens with; after row 4 shows the shop,
        // item 101 starts the cart.
        assertEquals(SearchActivity.class.getName(), menuItemStarts(home, 100));
        tapDrawer(home, 4);
        assertEquals(ShoppingCartActivity.class.getName(), menuItemStarts(home, 101));
    }

    private static String menuItemStarts(HomeActivity home, int id) {
        Menu menu = ((Toolbar) home.findViewById(R.id.tool_bar)).getMenu();
        MenuItem item = menu.findItem(id);
        // Calls onOptionsItemSelected directly rather than clicking the toolbar, then reads back
        // the class of the started activity.
        home.onOptionsItemSelected(item);
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }
}
