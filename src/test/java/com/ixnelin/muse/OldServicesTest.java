/*
 * Runs the background services that upload queued package actions and that download package lists
 * and page images, after an anonymous login before each test. Services are built by hand. Where
 * one service starts another, the test finds the started intent in the shadow application's queue
 * and builds the next service from it. Results are checked in the OrmLite tables through dao() and
 * polled with waitFor, because the work finishes asynchronously.
 */
package com.ixnelin.muse;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.ixnelin.muse.database.DatabaseHelper;
import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.models.PackageActionModel;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.PageModel;
import com.ixnelin.muse.services.DownloadPackageImagesService;
import com.ixnelin.muse.services.PackageActionUpdateService;
import com.ixnelin.muse.services.PackageListDownloadService;
import com.ixnelin.muse.utils.ApplicationContextProvider;
import com.ixnelin.muse.utils.PackageActionHelper;
import com.ixnelin.muse.webservices.GetImageWebserviceTask;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class OldServicesTest extends OldApiTest {
    /**
     * This context is used as the Application further down, where it is cast.
     */
    private final Context context = ApplicationContextProvider.getContext();

    @Before
    public void login() throws Exception {
        anonymousLogin();
    }

    /**
     * Fetches the helper on each call because OrmLite's helper is cleared before every test.
     */
    private <T> Dao<T, Object> dao(Class<T> table) throws Exception {
        return OpenHelperManager.getHelper(context, DatabaseHelper.class).getDao(table);
    }

    @Test
    public void queuedPackageActionsAreSentThenTheServiceStops() throws Exception {
        // Queues three rows: two packages as viewed and one as shared.
        PackageActionHelper queue = new PackageActionHelper(context, false);
        queue.addToPackageActionQueue(Arrays.asList(1001L, 1002L), "viewed");
        queue.addToPackageActionQueue(Arrays.asList(1003L), "shared");
        // As in a later start of the process: the session comes from the database.
        ApplnSessionHolder.getInstance().clearSession();

        PackageActionUpdateService service = Robolectric.buildService(PackageActionUpdateService.class).create().startCommand(0, 1).get();
        // The test passes only when every queued row is gone and the service has stopped itself.
        waitFor(() -> dao(PackageActionModel.class).queryForAll().isEmpty() && shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void recommendedPackagesAndTheirImagesAreDownloaded() throws Exception {
        Robolectric.buildService(PackageListDownloadService.class).create().startCommand(0, 1);
        Application app = (Application) context;
        // It also starts the action upload; the image download comes after the list is stored.
        final Intent[] images = new Intent[1];
        // Polling drains the started-service queue and drops other intents, such as the action
        // upload, until the image service appears.
        waitFor(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(DownloadPackageImagesService.class.getName())) {
                images[0] = started;
            }
            return images[0] != null;
        });
        // The list download is expected to store eight packages.
        assertEquals(8, dao(PackageModel.class).queryForAll().size());

        Robolectric.buildService(DownloadPackageImagesService.class, images[0]).create().startCommand(0, 1);
        waitFor(() -> dao(PackageModel.class).queryForEq("all_page_images_downloaded", false).isEmpty());
        List<PageModel> pages = dao(PageModel.class).queryForAll();
        // Eight page rows are expected, each with its image bytes stored.
        assertEquals(8, pages.size());
        for (PageModel page : pages) {
            // The page name labels the failure if an image is missing.
            assertNotNull(page.getName(), page.getImageByteFile());
        }
    }

    @Test
    public void anExpiredImageUrlIsRefreshedAndFetched() throws Exception {
        // The expires query marks this URL as expired; the test passes only if the task still
        // delivers image bytes.
        String expired = context.getString(R.string.base_url) + "/images/pkg1.png?expires=1";
        GetImageWebserviceTask task = new GetImageWebserviceTask(context, "pkg1.png", expired, ApplnSessionHolder.getInstance().getSession().getToken());
        // A byte[][] lets the lambda store its result, and a non-null entry marks completion.
        final byte[][] image = new byte[1][];
        task.setOnCompleteListener(bytes -> image[0] = bytes);
        task.execute();
        waitFor(() -> image[0] != null);
    }
}
