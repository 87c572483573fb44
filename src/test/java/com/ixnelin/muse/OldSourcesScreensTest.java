/*
 * Robolectric tests that drive the sources screens through the old API: the category list, a
 * category's sources, a source profile and its brochure; the search results screen; what happens
 * when the session token is rejected; and saving and unsaving a package. Each test first logs in
 * anonymously using the inherited helper. Each screen is built from the intent that the previous
 * screen's click queued on the application, which nextStarted pops and checks. waitFor polls until
 * the asynchronous webservice replies fill an adapter. The holder singletons are shared by the
 * webservice tasks and the screens, so the brochure test fills them itself before it builds the
 * brochure.
 */
package com.ixnelin.muse;

import android.app.Application;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnelin.muse.activities.BrochureActivity;
import com.ixnelin.muse.activities.LoginActivity;
import com.ixnelin.muse.activities.SourceProfileActivity;
import com.ixnelin.muse.activities.SourcesByCategoryActivity;
import com.ixnelin.muse.activities.SourcesSearchResultsActivity;
import com.ixnelin.muse.fragments.SourcesCategoriesFragment;
import com.ixnelin.muse.fragments.MyProfileAllPackagesFragment;
import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.holders.MyProfileHolder;
import com.ixnelin.muse.holders.PackageHolder;
import com.ixnelin.muse.holders.SourceHolder;
import com.ixnelin.muse.holders.SourcesHolder;
import com.ixnelin.muse.models.SessionModel;
import com.ixnelin.muse.webservices.FetchMyProfileAllPackagesWebserviceTask;
import com.ixnelin.muse.webservices.FetchSourcesAllWebserviceTask;
import com.ixnelin.muse.webservices.FetchSourcesPackagesBySourceWebserviceTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The other version's sources screens against the stub server's old API. */
public class OldSourcesScreensTest extends OldApiTest {
    /**
     * The application's shadow queues activities that any screen built in the test starts, so one
     * queue serves every step of a flow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The categories held in the SourcesHolder singleton outlive a test, so they are cleared here.
     * That way the category fragment starts from an empty list rather than one left by an earlier
     * test.
     */
    @Before
    public void login() throws Exception {
        anonymousLogin();
        SourcesHolder.getInstance().clearCategories();
    }

    /**
     * Pops the next queued start and checks its target class. It returns the intent so the caller
     * can build that activity with the same extras. If nothing was started, started is null and
     * the getComponent call throws.
     */
    private Intent nextStarted(Class<?> activity) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void categoryListOpensItsSourcesThenASourceProfileWithItsPackages() throws Exception {
        // The categories list has no host screen of its own.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its list view exists when the next line
        // looks it up.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SourcesCategoriesFragment()).commitNow();
        ListView categories = (ListView) host.findViewById(R.id.categories_listview);
        // The categories arrive asynchronously. The click below needs the list filled, so the test
        // waits for at least three rows.
        waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() >= 3);

        categories.performItemClick(null, 0, 0);
        // Building the activity from the captured intent hands it whatever the list click put in
        // the intent, such as which category was picked.
        SourcesByCategoryActivity byCategory = Robolectric.buildActivity(SourcesByCategoryActivity.class, nextStarted(SourcesByCategoryActivity.class)).setup().get();
        ListView sources = (ListView) byCategory.findViewById(R.id.sources_listview);
        waitFor(() -> sources.getAdapter() != null && sources.getAdapter().getCount() >= 2);

        sources.performItemClick(null, 0, 0);
        SourceProfileActivity profile = Robolectric.buildActivity(SourceProfileActivity.class, nextStarted(SourceProfileActivity.class)).setup().get();
        GridView packages = (GridView) profile.findViewById(R.id.images_list_gridview);
        // The count must be exactly 3 + 2 = 5. The test reads position 3 as a cover image and
        // clicks position 3 + 1 = 4, so the first three grid positions come before those items.
        waitFor(() -> packages.getAdapter() != null && packages.getAdapter().getCount() == 3 + 2);
        assertEquals("Gallery Daily", ((TextView) profile.findViewById(R.id.source_name_textview)).getText().toString());
        // getView builds a fresh view for position 3. Waiting for its bitmap shows that the cover
        // image actually loads into an ImageView.
        ImageView cover = (ImageView) packages.getAdapter().getView(3, null, packages);
        waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap() != null);

        // Clicking position 4 must queue BrochureActivity, and nextStarted checks that class.
        packages.performItemClick(null, 3 + 1, 0);
        nextStarted(BrochureActivity.class);
    }

    @Test
    public void searchListsMatchingSources() throws Exception {
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(app, SourcesSearchResultsActivity.class)
                .putExtra(SearchManager.QUERY, "street photo");
        // The controller is kept so that a second search intent can later be delivered to this
        // same activity instance.
        ActivityController<SourcesSearchResultsActivity> controller = Robolectric.buildActivity(SourcesSearchResultsActivity.class, search).setup();
        SourcesSearchResultsActivity results = controller.get();
        ListView sources = (ListView) results.findViewById(R.id.sources_listview);
        waitFor(() -> sources.getAdapter() != null && sources.getAdapter().getCount() >= 1);

        // The first result row is built straight from the adapter, so the check does not depend on
        // the list having been laid out.
        assertEquals("Street Photo", ((TextView) sources.getAdapter().getView(0, null, sources).findViewById(R.id.item_source_name_textview)).getText().toString());
        assertEquals("Search: street photo", ((TextView) results.getActionBar().getCustomView().findViewById(R.id.action_bar_title_textview)).getText().toString());
        // The loading footer row under the results opens nothing.
        sources.performItemClick(null, sources.getAdapter().getCount() - 1, 0);
        // Nothing else in this test queues a start, so an empty queue shows the footer click
        // started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Copying the first intent keeps its action and target class and replaces only the query.
        // newIntent delivers it to the running activity. The title is checked right away with no
        // wait, so the title updates during delivery.
        controller.newIntent(new Intent(search).putExtra(SearchManager.QUERY, "kitchen"));
        assertEquals("Search: kitchen", ((TextView) results.getActionBar().getCustomView().findViewById(R.id.action_bar_title_textview)).getText().toString());
    }

    @Test
    public void anExpiredTokenAsksToLogInAgainThenOpensLogin() throws Exception {
        SessionModel session = ApplnSessionHolder.getInstance().getSession();
        // Changing the token in place on the shared session makes the search's request carry a
        // token that is not the one login issued.
        session.setToken("expired-" + session.getToken());
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(app, SourcesSearchResultsActivity.class)
                .putExtra(SearchManager.QUERY, "street photo");
        Robolectric.buildActivity(SourcesSearchResultsActivity.class, search).setup();
        // The rejected request surfaces as an alert dialog, which shows up asynchronously.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog must mark the session expired in the shared ApplnSessionHolder
        // before the login screen is expected.
        waitFor(() -> ApplnSessionHolder.getInstance().isSessionExpired());
        // The login start comes from work on the main looper. Advancing the looper clock by one
        // second runs anything posted with a delay up to that long, and only then is the start
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        nextStarted(LoginActivity.class);
    }

    @Test
    public void brochureSavesItsPackageToMyProfileThenUnsavesIt() throws Exception {
        // A null result from run is taken as the task succeeding, here and below. This fetch fills
        // the ALL list that the package fetch then reads from.
        assertNull(run(new FetchSourcesAllWebserviceTask(0)));
        // The source type, position and source are set before the package fetch, because these
        // tests always set them first. The fetched packages then appear on the ALL list's entry at
        // position 0.
        SourceHolder.getInstance().setSourceType("ALL");
        SourceHolder.getInstance().setPosition(0);
        SourceHolder.getInstance().setSource(SourcesHolder.getInstance().getAllSources().get(0));
        assertNull(run(new FetchSourcesPackagesBySourceWebserviceTask(0)));
        // As the source profile's grid does before it opens the brochure.
        PackageHolder.getInstance().setPackage(SourcesHolder.getInstance().getAllSources().get(0).getPackages().get(0), false);
        BrochureActivity brochure = Robolectric.buildActivity(BrochureActivity.class, new Intent(app, BrochureActivity.class)).setup().get();
        ImageView saveUnsave = (ImageView) brochure.findViewById(R.id.packageimage_details_save_unsave_imageview);

        saveUnsave.performClick();
        // The save request is asynchronous. The test therefore polls the shared package's function
        // id rather than asserting straight after the click.
        waitFor(() -> PackageHolder.getInstance().getPackage().getFunctionId() == 2);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A My Profile list is built in a fresh host to show that the server now lists exactly one
        // saved package.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyProfileAllPackagesFragment()).commitNow();
        GridView saved = (GridView) host.findViewById(R.id.images_list_gridview);
        waitFor(() -> saved.getAdapter() != null && saved.getAdapter().getCount() == 1);

        saveUnsave.performClick();
        waitFor(() -> PackageHolder.getInstance().getPackage().getFunctionId() == 5);
        // The My Profile fragment is not rebuilt, so the saved list is fetched again directly and
        // MyProfileHolder is checked to be empty after the unsave.
        assertNull(run(new FetchMyProfileAllPackagesWebserviceTask(0)));
        assertTrue(MyProfileHolder.getInstance().getAllPackages().isEmpty());
    }
}
