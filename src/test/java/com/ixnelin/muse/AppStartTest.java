package com.ixnelin.muse;

import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.managers.UserManager;
import com.ixnelin.muse.models.Category;
import com.ixnelin.muse.models.User;
import com.ixnelin.muse.util.SharedPreferencesUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTest {

    @Test
    public void startAcquiresAnonymousUserThenSyncsCategories() throws Exception {
        waitFor(() -> UserManager.instance().loggedInUser() != null && Category.find(null, false).size() == 3);

        User stored = SharedPreferencesUtil.getSavedUser(MuseApplication.globalAppContext());
        assertNotNull(stored.authToken);
        assertTrue(stored.isAnonymousUser);
        assertEquals("Art", Category.find(null, false).get(0).name);
    }
}
