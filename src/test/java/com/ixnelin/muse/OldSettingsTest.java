/*
 * Drives the settings fragment's buttons and dialogs against the server, after an anonymous login
 * before each test. showSettings must run before clickForDialog or any lookup on host, because it
 * creates the bare host activity and attaches the fragment. Each button opens an AlertDialog,
 * taken as the latest dialog; its fields are filled in, and its own button submits. The test waits
 * on shared preferences, the toast text, started activities and the session holder to see each
 * outcome.
 */
package com.ixnelin.muse;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.ixnelin.muse.activities.AboutActivity;
import com.ixnelin.muse.activities.LoginActivity;
import com.ixnelin.muse.fragments.SettingsFragment;
import com.ixnelin.muse.helpers.SharedPreferenceHelper;
import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.holders.SignupHolder;
import com.ixnelin.muse.webservices.SignupWebserviceTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The other version's settings (fragments/SettingsFragment) against the stub server's old API. */
public class OldSettingsTest extends OldApiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * nanoTime gives each instance a fresh address to sign up.
     */
    private final String email = "old" + System.nanoTime() + "@example.com";
    private FragmentActivity host;

    @Before
    public void login() throws Exception {
        anonymousLogin();
    }

    /** The settings fragment has no host screen of its own. */
    private void showSettings() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment before returning, so its views exist for the clicks that
        // follow.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment()).commitNow();
    }

    private AlertDialog clickForDialog(int button) {
        host.findViewById(button).performClick();
        // Assumes the click shows its dialog at once; the most recently shown dialog is the one
        // returned.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void type(AlertDialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    private String nextStarted() throws Exception {
        // peek waits without consuming the intent, and the get call then removes it so a later
        // call sees the next one.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void signUpChangePasswordAboutAndLogOut() throws Exception {
        showSettings();
        AlertDialog signup = clickForDialog(R.id.signup_button);
        type(signup, R.id.email_edittext, email);
        type(signup, R.id.password_edittext, "secret1");
        signup.findViewById(R.id.signup_button).performClick();
        // Sign-up finishes asynchronously; the anonymous flag clearing marks that it is done.
        waitFor(() -> !SharedPreferenceHelper.isAnonymousUser());
        assertEquals(email, ApplnSessionHolder.getInstance().getSession().getEmail());

        AlertDialog change = clickForDialog(R.id.change_password_button);
        type(change, R.id.current_password_edittext, "secret1");
        type(change, R.id.password_edittext, "secret2");
        type(change, R.id.confirm_password_edittext, "secret2");
        change.findViewById(R.id.change_password_button).performClick();
        // Waits for the success toast to show that the password change finished.
        waitFor(() -> app.getString(R.string.label_password_changed_successfully).equals(ShadowToast.getTextOfLatestToast()));

        host.findViewById(R.id.about_button).performClick();
        assertEquals(AboutActivity.class.getName(), nextStarted());

        // Logging out needs confirmation through the dialog's positive button.
        clickForDialog(R.id.logout_button).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted());
        // After logout, the in-memory session is gone.
        assertNull(ApplnSessionHolder.getInstance().getSession());
    }

    @Test
    public void anonymousUserLogsInWithAnEarlierAccount() throws Exception {
        SignupHolder account = SignupHolder.getInstance();
        account.setEmail(email);
        account.setPassword("secret1");
        // Signs up under the first anonymous session, which makes this the earlier account.
        assertNull(run(new SignupWebserviceTask(account)));
        // A second anonymous login replaces that session, so the settings open for an anonymous
        // user.
        anonymousLogin();
        showSettings();

        AlertDialog login = clickForDialog(R.id.login_button);
        type(login, R.id.email_edittext, email);
        type(login, R.id.password_edittext, "secret1");
        login.findViewById(R.id.login_button).performClick();
        // Logging in through the dialog clears the anonymous flag and switches the session to the
        // earlier account.
        waitFor(() -> !SharedPreferenceHelper.isAnonymousUser());
        assertEquals(email, ApplnSessionHolder.getInstance().getSession().getEmail());
    }
}
