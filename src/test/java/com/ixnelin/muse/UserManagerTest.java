/*
 * Checks UserManager's email sign-up and sign-in, and BaseManager's error reporting, against the
 * running backend. Each call reports to an Answer whose await() gives the user, or null with the
 * message left in error.
 */
package com.ixnelin.muse;

import com.ixnelin.muse.managers.BaseManager;
import com.ixnelin.muse.managers.UserManager;
import com.ixnelin.muse.models.User;
import com.ixnelin.muse.util.NetworkUtil;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class UserManagerTest extends AppTest {
    /**
     * Built from nanoTime for each test instance, so sign-ups in different tests or runs never
     * share an address.
     */
    private final String email = "user" + System.nanoTime() + "@example.com";

    @Before
    public void anonymousUser() throws Exception {
        // Tests start only once some user is logged in.
        waitFor(() -> UserManager.instance().loggedInUser() != null);
    }

    @Test
    public void signUpThenSignInByEmail() throws Exception {
        Answer<User> signUp = new Answer<>();
        UserManager.instance().signUpUserEmail(email, "secret1", signUp);
        User user = signUp.await();
        assertFalse(user.isAnonymousUser);

        // Drops the stored user before signing in; matching ids then show that sign-in found the
        // account just made and made it the logged-in user.
        UserManager.instance().removeStoredUser();
        Answer<User> signIn = new Answer<>();
        UserManager.instance().signInUserEmail(email, "secret1", signIn);
        assertEquals(user.id, signIn.await().id);
        assertEquals(user.id, UserManager.instance().loggedInUser().id);
    }

    @Test
    public void wrongPasswordAndTakenEmailAreRefusedWithServerMessage() throws Exception {
        Answer<User> signUp = new Answer<>();
        UserManager.instance().signUpUserEmail(email, "secret1", signUp);
        signUp.await();

        Answer<User> wrong = new Answer<>();
        UserManager.instance().signInUserEmail(email, "nope", wrong);
        assertNull(wrong.await());
        assertEquals("Wrong password", wrong.error);

        Answer<User> taken = new Answer<>();
        UserManager.instance().signUpUserEmail(email, "other", taken);
        assertNull(taken.await());
        assertEquals("Email has already been taken", taken.error);
    }

    @Test
    public void aReplyThatIsNotJsonIsReportedAsUnexpected() throws Exception {
        Answer<User> answer = new Answer<>();
        // An anonymous BaseManager subclass calls executeObjectRequest directly for /help, whose
        // reply the test expects not to parse as a user.
        new BaseManager() {
            void fetchHelpPage() {
                executeObjectRequest("GET", NetworkUtil.applicationUrl("/help"), null, "user", User.class, answer);
            }
        }.fetchHelpPage();
        assertNull(answer.await());
        assertEquals("UNEXPECTED_RESPONSE", answer.error);
    }
}
