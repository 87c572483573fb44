/*
 * Drives the account screen reached from HomeActivity's drawer through sign-up, sign-out, email
 * sign-in, social sign-in and password change. Each test checks the UserManager singleton's user
 * and the fragment in the container. Every test opens home, taps drawer row 6, clicks views, then
 * waits with waitFor while the main looper delivers each network answer. Alert text is read back
 * from the latest dialog Robolectric recorded.
 */
package com.ixnelin.muse;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnelin.muse.activities.ChangePasswordActivity;
import com.ixnelin.muse.activities.HomeActivity;
import com.ixnelin.muse.fragments.AccountFragment;
import com.ixnelin.muse.fragments.SignInFragment;
import com.ixnelin.muse.managers.UserManager;
import com.ixnelin.muse.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends HomeScreen {
    /**
     * Drawer position of the account screen, counted with the header at 0, as tapDrawer expects;
     * in HomeStartTest row 6 shows SignInFragment.
     */
    private static final int ACCOUNT = 6;
    /**
     * System.nanoTime gives each test instance its own address, so one test's sign-up does not
     * meet an account that an earlier test created.
     */
    private final String email = "home" + System.nanoTime() + "@example.com";

    @Test
    public void signUpSignOutThenSignInByEmailAfterAWrongPassword() throws Exception {
        HomeActivity home = openHome();
        tapDrawer(home, ACCOUNT);
        home.findViewById(R.id.odd_button).performClick();
        // The button is only checked for the activity it starts; the test never opens that
        // activity.
        assertEquals(ChangePasswordActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Switches the form to sign-up before the first submit, so this submit creates the
        // account.
        home.findViewById(R.id.toolbar_sign_up_toggle_button).performClick();
        submitEmail(home, "secret1");
        // The account's id is kept so later steps can prove that signing in again reaches the same
        // account.
        int userId = awaitAccount(home).id;

        home.findViewById(R.id.log_out_test_button).performClick();
        waitFor(() -> shown(home) instanceof SignInFragment);
        assertTrue(UserManager.instance().loggedInUser().isAnonymousUser);
        // Signing out leaves a fresh anonymous user whose id differs from the account's.
        assertNotEquals(userId, UserManager.instance().loggedInUser().id);

        // The toggle is not pressed again, so this submit is a sign-in, and the wrong password
        // must leave SignInFragment in place with an alert.
        submitEmail(home, "wrong");
        waitFor(() -> alertText().contains("Wrong password"));
        assertTrue(shown(home) instanceof SignInFragment);
        submitEmail(home, "secret1");
        // The right password signs back into the account created above.
        assertEquals(userId, awaitAccount(home).id);
    }

    @Test
    public void signInByFacebookAndByGoogleThroughTheStandIns() throws Exception {
        HomeActivity home = openHome();
        tapDrawer(home, ACCOUNT);
        home.findViewById(R.id.facebook_login_button).performClick();
        User facebook = awaitAccount(home);
        assertFalse(facebook.hasPassword);
        // A social account has no password, so the change-password button stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.change_password_test_button).getVisibility());

        home.findViewById(R.id.log_out_test_button).performClick();
        waitFor(() -> shown(home) instanceof SignInFragment);
        home.findViewById(R.id.google_login_button).performClick();
        // A second provider gives a different account from the first.
        assertNotEquals(facebook.id, awaitAccount(home).id);
    }

    @Test
    public void changePasswordFromTheAccountScreen() throws Exception {
        HomeActivity home = openHome();
        tapDrawer(home, ACCOUNT);
        home.findViewById(R.id.toolbar_sign_up_toggle_button).performClick();
        submitEmail(home, "secret1");
        awaitAccount(home);

        home.findViewById(R.id.change_password_test_button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The started intent is only recorded, so the test builds ChangePasswordActivity from it
        // to run the screen.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        type(change.findViewById(R.id.current_password_edit_text), "nope");
        type(change.findViewById(R.id.new_password_edit_text), "secret2");
        type(change.findViewById(R.id.new_password_again_edit_text), "secret2");
        change.findViewById(R.id.change_password_save_button).performClick();
        waitFor(() -> alertText().contains("Current password is wrong"));

        // Only the current password is retyped; both new-password fields still hold secret2 from
        // above.
        type(change.findViewById(R.id.current_password_edit_text), "secret1");
        change.findViewById(R.id.change_password_save_button).performClick();
        waitFor(() -> alertText().contains("updated"));

        Answer<User> signIn = new Answer<>();
        // Signs in through the manager with the new password, which succeeds only if the change
        // reached the server.
        UserManager.instance().signInUserEmail(email, "secret2", signIn);
        assertEquals(UserManager.instance().loggedInUser().id, signIn.await().id);
    }

    /**
     * Whether this signs up or signs in depends on the toggle's state at the time of the click.
     */
    private void submitEmail(HomeActivity home, String password) {
        type(home.findViewById(R.id.email_edit_text), email);
        type(home.findViewById(R.id.password_edit_text), password);
        home.findViewById(R.id.email_button).performClick();
    }

    private static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    /**
     * Returns only once AccountFragment is shown and the stored user is no longer anonymous.
     */
    private static User awaitAccount(HomeActivity home) throws Exception {
        waitFor(() -> shown(home) instanceof AccountFragment);
        User user = UserManager.instance().loggedInUser();
        assertFalse(user.isAnonymousUser);
        return user;
    }

    /**
     * Returns an empty string when there is no dialog or no message view, so a contains check
     * inside waitFor keeps polling instead of throwing.
     */
    private static String alertText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? "" : String.valueOf(message.getText());
    }
}
