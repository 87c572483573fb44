/*
 * Exercises the account web-service tasks end to end through run(): anonymous login, email
 * validation, sign-up, password change and login. Each test starts with an anonymous login,
 * because sign-up and password change act on the current session kept by ApplnSessionHolder. The
 * email field gets a nanoTime suffix on each instance, so every test registers an address the
 * server has not seen. A null from run means success, and any other result is the server's error
 * text; tests check that text along with the stored session and shared preferences.
 */
package com.ixnelin.muse;

import com.ixnelin.muse.helpers.SharedPreferenceHelper;
import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.holders.SignupHolder;
import com.ixnelin.muse.models.SessionModel;
import com.ixnelin.muse.utils.ApplicationContextProvider;
import com.ixnelin.muse.utils.ApplnSessionHelper;
import com.ixnelin.muse.webservices.ChangePasswordWebserviceTask;
import com.ixnelin.muse.webservices.FetchSourcesCategoriesWebserviceTask;
import com.ixnelin.muse.webservices.LoginWebserviceTask;
import com.ixnelin.muse.webservices.SignupWebserviceTask;
import com.ixnelin.muse.webservices.ValidateEmailWebserviceTask;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OldAccountTest extends OldApiTest {
    // Not Latin-1 only: JSON bodies must reach the server as UTF-8.
    private final String email = "zoë" + System.nanoTime() + "@example.com";

    /**
     * Reads the in-memory session that the tasks update, as opposed to the copy persisted by
     * ApplnSessionHelper.
     */
    private static SessionModel session() {
        return ApplnSessionHolder.getInstance().getSession();
    }

    @Test
    public void anonymousLoginStoresTheSession() throws Exception {
        anonymousLogin();
        SessionModel stored = new ApplnSessionHelper().getSession(ApplicationContextProvider.getContext());
        assertEquals(session().getToken(), stored.getToken());
        assertEquals("Anonymous", stored.getUserType());
        assertTrue(SharedPreferenceHelper.isAnonymousUser());
    }

    @Test
    public void signUpWithEmailCheckThenLogInAndChangePassword() throws Exception {
        anonymousLogin();
        // Kept so the test can show that sign-up upgrades the anonymous account rather than
        // creating one with a new id.
        long anonymousId = session().getId();
        assertNull(run(new ValidateEmailWebserviceTask(email)));
        SignupHolder holder = SignupHolder.getInstance();
        holder.setEmail(email);
        holder.setPassword("secret1");
        assertNull(run(new SignupWebserviceTask(holder)));
        assertEquals(anonymousId, session().getId());
        assertEquals(email, session().getEmail());
        assertFalse(SharedPreferenceHelper.isAnonymousUser());
        // Once the address is registered, the same check returns the server's refusal text instead
        // of null.
        assertEquals("Email has already been taken", run(new ValidateEmailWebserviceTask(email)));

        assertNull(run(new ChangePasswordWebserviceTask("secret1", "secret2")));
        // The old password now fails, which shows the change reached the server and not just local
        // state.
        assertEquals("Wrong password", run(new LoginWebserviceTask(email, "secret1")));
        assertNull(run(new LoginWebserviceTask(email, "secret2")));
        // The persisted session keeps the anonymous id through sign-up, the password change and a
        // fresh login.
        assertEquals(anonymousId, new ApplnSessionHelper().getSession(ApplicationContextProvider.getContext()).getId());
    }

    @Test
    public void wrongCurrentPasswordIsRefusedWithServerText() throws Exception {
        anonymousLogin();
        SignupHolder.getInstance().setEmail(email);
        SignupHolder.getInstance().setPassword("secret1");
        assertNull(run(new SignupWebserviceTask(SignupHolder.getInstance())));
        // The server's refusal comes back as the task's result string, unchanged.
        assertEquals("Current password is wrong", run(new ChangePasswordWebserviceTask("nope", "secret2")));
    }
}
