package com.ixnelin.muse;

import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.webservices.AnonymousLoginWebserviceTask;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;

import static org.junit.Assert.assertNull;

/**
 * Base of the tests of the other version's data layer (webservices/ against the stub server's old
 * API): each test has its own database, as a fresh install would.
 */
public abstract class OldApiTest extends AppTest {

    @Before
    public void freshDatabase() {
        // OrmLite keeps one helper per process; here the process outlives the test's app.
        OpenHelperManager.setHelper(null);
    }

    @After
    public void forgetSession() {
        ApplnSessionHolder.getInstance().clearSession();
        ApplnSessionHolder.getInstance().setSessionExpired(false);
    }

    /** Runs a task as the screens do (listeners, execute, UI thread idles): its result, or what ended it. */
    public static String run(NetworkAsyncTask<Void, Void, String> task) throws Exception {
        final String[] out = new String[1];
        final boolean[] done = new boolean[1];
        task.setOnCompleteListener(result -> { out[0] = result; done[0] = true; });
        task.setOnSessionExpiredListener(() -> { out[0] = "session expired"; done[0] = true; });
        task.setOnGenericExceptionListener(e -> { out[0] = "exception " + e; done[0] = true; });
        task.setOnNetworkUnavailableListener(e -> { out[0] = "no network"; done[0] = true; });
        task.execute();
        waitFor(() -> done[0]);
        return out[0];
    }

    public static void anonymousLogin() throws Exception {
        assertNull(run(new AnonymousLoginWebserviceTask()));
    }
}
