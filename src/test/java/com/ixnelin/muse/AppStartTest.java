/*
 * Checks app start: the application acquires an anonymous user, saves it with its auth token, and
 * syncs three categories, the first named Art. It then checks SyncManager's in-progress flag
 * around a second sync and how Category.find counts a category that has sources.
 */
package com.ixnelin.muse;

import android.content.ContentValues;

import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.db.DbHelper;
import com.ixnelin.muse.managers.SyncManager;
import com.ixnelin.muse.managers.UserManager;
import com.ixnelin.muse.models.Category;
import com.ixnelin.muse.models.Source;
import com.ixnelin.muse.models.User;
import com.ixnelin.muse.util.SharedPreferencesUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTest {

    @Test
    public void startAcquiresAnonymousUserThenSyncsCategories() throws Exception {
        // Both conditions are waited on together because acquiring the user and syncing the
        // categories each finish asynchronously.
        waitFor(() -> UserManager.instance().loggedInUser() != null && Category.find(null, false).size() == 3);

        User stored = SharedPreferencesUtil.getSavedUser(MuseApplication.globalAppContext());
        assertNotNull(stored.authToken);
        assertTrue(stored.isAnonymousUser);
        assertEquals("Art", Category.find(null, false).get(0).name);

        // A sync counts as under way until its categories are stored.
        waitFor(() -> !SyncManager.isSyncingInitial());
        SyncManager.instance(MuseApplication.globalAppContext()).syncInitialData();
        // The flag is already set when syncInitialData returns, so this check runs before any
        // looper turn.
        assertTrue(SyncManager.isSyncingInitial());
        waitFor(() -> !SyncManager.isSyncingInitial());

        // A category with sources is found once, under its own id and name.
        Category art = Category.find(null, false).get(0);
        // Two sources rows are written straight into the database, both pointing at Art, so Art
        // has more than one source.
        for (int id = 1; id <= 2; id++) {
            ContentValues source = new ContentValues();
            source.put(Source.DbFields.Id, id);
            source.put(Source.DbFields.Name, "Source " + id);
            source.put(Source.DbFields.CategoryId, art.id);
            DbHelper.db().insert("sources", source);
        }

        // Even with two sources, Art must appear once in the filtered list and keep its own name.
        assertEquals(1, Category.find(null, true).size());
        assertEquals("Art", Category.findById(art.id, true).name);
    }
}
