/*
 * Tests the old API's webservice tasks without any screens, checking what each task writes into
 * the holder singletons. Each test logs in anonymously first. Fetches run through the inherited
 * run helper, and a null result counts as success. Paging works by index: index 0 holds the first
 * eight sources, and index 1 appends the next eight, while getNewAllSources keeps only the latest
 * page. The save and delete tasks report through a completion listener instead, so the local send
 * helper waits on that listener.
 */
package com.ixnelin.muse;

import android.app.Activity;

import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.holders.MyProfileHolder;
import com.ixnelin.muse.holders.SourceCategoryHolder;
import com.ixnelin.muse.holders.SourceHolder;
import com.ixnelin.muse.holders.SourcesHolder;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.SessionModel;
import com.ixnelin.muse.models.SourceModel;
import com.ixnelin.muse.webservices.FetchMyProfileAllPackagesWebserviceTask;
import com.ixnelin.muse.webservices.FetchSourceDetailsWebserviceTask;
import com.ixnelin.muse.webservices.FetchSourcesAllWebserviceTask;
import com.ixnelin.muse.webservices.FetchSourcesByCategoryWebserviceTask;
import com.ixnelin.muse.webservices.FetchSourcesCategoriesWebserviceTask;
import com.ixnelin.muse.webservices.FetchSourcesPackagesBySourceWebserviceTask;
import com.ixnelin.muse.webservices.FetchSourcesSearchedWebserviceTask;
import com.ixnelin.muse.webservices.MyProfileDeletePackageWebserviceTask;
import com.ixnelin.muse.webservices.MyProfileSavePackageWebserviceTask;
import com.ixnelin.muse.webservices.libraries.NetworkThread;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OldSourcesTest extends OldApiTest {

    @Before
    public void login() throws Exception {
        anonymousLogin();
    }

    @Test
    public void sourceListsPageByIndex() throws Exception {
        assertNull(run(new FetchSourcesAllWebserviceTask(0)));
        assertEquals(8, SourcesHolder.getInstance().getAllSources().size());
        // The server's total of 16 is recorded while only the first page of 8 is held.
        assertEquals(16, SourcesHolder.getInstance().countOfTotalAllSources());
        assertNull(run(new FetchSourcesAllWebserviceTask(1)));
        assertEquals(16, SourcesHolder.getInstance().getAllSources().size());
        // After page 1 the full list holds 16 entries, but the "new" list holds only the 8 that
        // this page added.
        assertEquals(8, SourcesHolder.getInstance().getNewAllSources().size());

        // Categories are cleared first so that get(0) is the first category of this fetch and not
        // one held from before.
        SourcesHolder.getInstance().clearCategories();
        assertNull(run(new FetchSourcesCategoriesWebserviceTask(0)));
        assertEquals("Art", SourcesHolder.getInstance().getCategories().get(0).getName());
        // The category count is read from SourceHolder, not from the SourcesHolder that stores the
        // categories themselves.
        assertEquals(3, SourceHolder.getInstance().getCountOfCategories());
        // The by-category fetch follows the category and position set here. Its results are then
        // read back under position 0.
        SourceCategoryHolder.getInstance().setCategory(SourcesHolder.getInstance().getCategories().get(0));
        SourceCategoryHolder.getInstance().setPosition(0);
        assertNull(run(new FetchSourcesByCategoryWebserviceTask(0)));
        assertEquals(2, SourcesHolder.getInstance().getSourcesByCategory(0).size());

        // The search term contains a space and still finds exactly one source, whose name matches
        // it.
        assertNull(run(new FetchSourcesSearchedWebserviceTask("street photo", 0)));
        assertEquals("Street Photo", SourcesHolder.getInstance().getSearchedSources().get(0).getName());
        assertEquals(1, SourcesHolder.getInstance().getSearchedSources().size());
    }

    @Test
    public void sourceProfileAndItsPackages() throws Exception {
        assertNull(run(new FetchSourcesAllWebserviceTask(0)));
        SourceModel source = SourcesHolder.getInstance().getAllSources().get(1);
        // The details and package fetches below follow the type, position and source held here.
        // This is why the packages turn up on the ALL list's entry at position 1.
        SourceHolder.getInstance().setSourceType("ALL");
        SourceHolder.getInstance().setPosition(1);
        SourceHolder.getInstance().setSource(source);
        assertNull(run(new FetchSourceDetailsWebserviceTask()));
        // The details fill in the held source's about text. The packages count, which is a string,
        // is then checked on the list entry at position 1.
        assertEquals("Photographs from city streets.", SourceHolder.getInstance().getSource().getAboutMe());
        assertEquals("2", SourcesHolder.getInstance().getAllSources().get(1).getPackagesCount());

        assertNull(run(new FetchSourcesPackagesBySourceWebserviceTask(0)));
        List<PackageModel> packages = SourcesHolder.getInstance().getAllSources().get(1).getPackages();
        assertEquals(2, packages.size());
        assertEquals(2, SourceHolder.getInstance().countOfTotalPackages());
        // Each package carries its pages, and the first page of the first package has type COVER.
        assertEquals("COVER", packages.get(0).getPages().get(0).getType());
    }

    @Test
    public void savedPackagesSaveAndDelete() throws Exception {
        // The activity only serves as the context that the save and delete tasks are given.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        send(new MyProfileSavePackageWebserviceTask(activity, 1003, 0));
        assertNull(run(new FetchMyProfileAllPackagesWebserviceTask(0)));
        List<PackageModel> saved = MyProfileHolder.getInstance().getAllPackages();
        assertEquals(1, saved.size());
        assertEquals(1003, saved.get(0).getId());
        // A package saved through the save task comes back in the profile list with function id 2.
        assertEquals(2, saved.get(0).getFunctionId());

        // The lock screen can unsave after a restart, when only the stored session is there.
        SessionModel session = ApplnSessionHolder.getInstance().getSession();
        // With the session cleared, the delete must still succeed. The session is put back right
        // after the delete so that the following fetch runs with it.
        ApplnSessionHolder.getInstance().clearSession();
        send(new MyProfileDeletePackageWebserviceTask(activity, 1003, 0));
        ApplnSessionHolder.getInstance().setSession(session);
        assertNull(run(new FetchMyProfileAllPackagesWebserviceTask(0)));
        assertTrue(MyProfileHolder.getInstance().getAllPackages().isEmpty());
    }

    /**
     * Starts the task and waits for its listener. The one-element array lets the lambda set a
     * flag. The flag is set only when the result is null, so a failed task never satisfies the
     * wait.
     */
    private static void send(NetworkThread<String> task) throws Exception {
        final boolean[] done = new boolean[1];
        task.setOnCompleteListener(result -> done[0] = result == null);
        task.execute();
        waitFor(() -> done[0]);
    }
}
