/*
 * Tests SearchActivity, which is started from HomeActivity's options item 100. Setup looks up the
 * package and source result lists through their fragments' tags. Each test then types a term into
 * the search field, which is found by child position, so the layout's order matters. The default
 * time zone is switched to Tokyo before each test and restored after it, so dates from the server
 * are checked to be read as UTC.
 */
package com.ixnelin.muse;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.ixnelin.muse.activities.HomeActivity;
import com.ixnelin.muse.activities.PackageDetailsActivity;
import com.ixnelin.muse.activities.SearchActivity;
import com.ixnelin.muse.activities.SourceDetailsActivity;
import com.ixnelin.muse.managers.UserManager;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.models.Source;
import com.ixnelin.muse.views.SearchEntryView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Instant;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Search, opened from HomeActivity's options menu on Browse. */
public class SearchTest extends AppTest {

    private SearchActivity search;
    private RecyclerView packages;
    private RecyclerView sources;

    /**
     * This runs when the test instance is made, before setup changes the zone. JUnit makes a new
     * instance for each test, so each test restores the zone it started with.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void openSearch() throws Exception {
        // The server's times are in UTC and the device's zone is not.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // Screens are built only once the anonymous user exists in UserManager.
        waitFor(() -> UserManager.instance().loggedInUser() != null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // ShopTest.menuItem waits for the toolbar's menu to contain item 100 before selecting it.
        home.onOptionsItemSelected(ShopTest.menuItem(home, 100));
        Intent intent = shadowOf(home).getNextStartedActivity();
        search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // Each result fragment's root view is itself the RecyclerView.
        packages = (RecyclerView) search.getSupportFragmentManager().findFragmentByTag("search_packages").getView();
        sources = (RecyclerView) search.getSupportFragmentManager().findFragmentByTag("search_sources").getView();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Types the term into the field and presses the keyboard's search key. */
    private void searchFor(String term) throws Exception {
        // The first child of the content view is the activity's layout root. The search field is
        // its child 0 and the tabs are its child 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        SearchEntryView field = (SearchEntryView) root.getChildAt(0);
        field.setText(term);
        // The search is triggered by the keyboard's search action on the field, after the text has
        // been set.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private void showSources() {
        ViewGroup root = (ViewGroup) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        ((TabLayout) root.getChildAt(1)).getTabAt(1).select();
    }

    @Test
    public void findsPackagesAndSourcesByTextAndOpensThem() throws Exception {
        searchFor("Print");
        // getChildCount counts rows that are laid out, so this waits for exactly one matching
        // package row.
        waitFor(() -> packages.getChildCount() == 1);
        packages.getChildAt(0).findViewById(R.id.image_view).performClick();
        Intent started = shadowOf(search).getNextStartedActivity();
        assertEquals(PackageDetailsActivity.class.getName(), started.getComponent().getClassName());
        MusePackage found = (MusePackage) started.getSerializableExtra("musePackage");
        assertEquals("Green Hills Print", found.title);
        // The server's UTC time must give the same epoch value in a Tokyo zone. Reading it as
        // local time would shift it by nine hours, which is Tokyo's offset.
        assertEquals(Instant.parse("2016-03-03T09:00:00Z").toEpochMilli(), found.createdAt.getTime());

        showSources();
        waitFor(() -> sources.getChildCount() == 1);
        sources.getChildAt(0).performClick();
        started = shadowOf(search).getNextStartedActivity();
        assertEquals(SourceDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Gallery Daily", ((Source) started.getSerializableExtra("source")).name);
    }

    @Test
    public void anEmptyTermIsSentAsItIsAndMatchesEverything() throws Exception {
        searchFor("");
        // The empty term is sent as it is, and the server returns eight packages and sixteen
        // sources.
        waitFor(() -> packages.getAdapter().getItemCount() == 8 && sources.getAdapter().getItemCount() == 16);
        // settle lets any further page request finish before the count is checked again.
        ShopTest.settle();
        // The next page starts after the eight shown, so none comes twice.
        assertEquals(8, packages.getAdapter().getItemCount());
    }
}
