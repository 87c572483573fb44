/*
 * Runs the settings screen, wiring each button and the lock screen checkbox to actions that depend
 * on whether the user is anonymous. The layout is inflated once, but on each onResume the views
 * are looked up again, the checkbox is synced from the saved preference and every listener is
 * reattached. Login and signup open their edit fields only for an anonymous user and logout runs
 * only for a signed-in one; otherwise a toast explains why nothing happened. The helpers each
 * receive this fragment at construction, and onDestroy aborts any unfinished change password
 * request held by one of them.
 */
package com.ixnelin.muse.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.AboutActivity;
import com.ixnelin.muse.helpers.SharedPreferenceHelper;
import com.ixnelin.muse.utils.SessionExpiredHelper;
import com.ixnelin.muse.utils.SettingsChangePasswordHelper;
import com.ixnelin.muse.utils.SettingsHelper;
import com.ixnelin.muse.utils.SettingsLoginHelper;
import com.ixnelin.muse.utils.SettingsSignupHelper;
import com.ixnelin.muse.utils.ViewUtil;

/**
 * Fragment showing the settings screen of the app: change password, about, lock screen,
 * login, signup and logout.
 */
public class SettingsFragment extends Fragment {

    public ViewUtil viewUtil = null;
    /**
     * Built when the fragment object is constructed, before it is attached or has a view, so
     * anything these helpers need from the activity or the view must be fetched when they are used
     * rather than in their constructors.
     */
    public SettingsHelper settingsHelper = new SettingsHelper(this);
    private SettingsChangePasswordHelper settingsChangePasswordHelper = new SettingsChangePasswordHelper(this);
    private SettingsLoginHelper settingsLoginHelper = new SettingsLoginHelper(this);
    private SettingsSignupHelper settingsSignupHelper = new SettingsSignupHelper(this);


    /**
     * Inflates the layout associated with this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings_layout, container, false);
    }

    /**
     * Sets up the views and listeners every time the fragment is resumed.
     */
    @Override
    public void onResume() {
        // getView is non-null here because onCreateView has already returned the layout, and
        // repeating this on each resume re-reads the lock screen preference, so a value changed
        // elsewhere shows when the user comes back.
        initViews();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        closeAllConnectionsIfOpen();
        super.onDestroy();
    }

    private void closeAllConnectionsIfOpen() {
        // Only an unfinished task is aborted, and a finished one is left alone; nulling the field
        // afterwards means a second call finds nothing to abort.
        if (settingsChangePasswordHelper.changePasswordNetworkTask != null
                && !settingsChangePasswordHelper.changePasswordNetworkTask.isComplete()) {
            settingsChangePasswordHelper.changePasswordNetworkTask.abort();
            settingsChangePasswordHelper.changePasswordNetworkTask = null;
        }
    }

    /**
     * Sets the change password label, the views and the listeners once all the views have been created
     */
    private void initViews() {
        ((Button) getView().findViewById(R.id.change_password_button)).setText(getString(R.string.label_change_password));
        setViews();
        initializeListeners();
    }

    /**
     * Sets the lock screen checkbox from the saved preference.
     */
    private void setViews() {
        ((CheckBox) getView().findViewById(R.id.enable_lock_screen_check_box)).setChecked(SharedPreferenceHelper.shouldShowLockScreen());
    }

    /**
     * Assigns the listeners for all the buttons
     */
    private void initializeListeners() {
        ((Button) getView().findViewById(R.id.change_password_button)).setOnClickListener(changePasswordClickListener);
        ((Button) getView().findViewById(R.id.about_button)).setOnClickListener(aboutClickListener);
        ((Button) getView().findViewById(R.id.go_to_device_lock_screen_settings_button)).setOnClickListener(goToLockScreenClickListener);
        ((Button) getView().findViewById(R.id.login_button)).setOnClickListener(loginClickListener);
        ((Button) getView().findViewById(R.id.signup_button)).setOnClickListener(signupClickListener);
        ((Button) getView().findViewById(R.id.logout_button)).setOnClickListener(logoutClickListener);
        ((CheckBox) getView().findViewById(R.id.enable_lock_screen_check_box)).setOnClickListener(checkboxClickListener);
    }

    /**
     * A click listener for the change password button. It shows the change password field.
     */
    private View.OnClickListener changePasswordClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // A NullPointerException raised while showing the field is printed and swallowed,
                // so the click does nothing instead of ending the screen.
                settingsChangePasswordHelper.showChangePasswordEditField();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A click listener for the AboutActivity.
     */
    private View.OnClickListener aboutClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getActivity().startActivity(new Intent(getActivity(), AboutActivity.class));
        }
    };

    /**
     * If a user clicks the "Go to phone Settings" button, the device settings will come up.
     */
    private View.OnClickListener goToLockScreenClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            goToLockScreenSettings();
        }
    };

    /**
     * This sets a click listener for the enable lock screen checkbox.
     */
    private View.OnClickListener checkboxClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CheckBox cb = (CheckBox) v;
            // isChecked already holds the new state when onClick fires, because the checkbox
            // toggles itself before calling its listener, so the saved value matches what the user
            // sees.
            SharedPreferenceHelper.saveLockScreenStatus(cb.isChecked());
        }
    };

    private View.OnClickListener loginClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Login is offered only to an anonymous user, and anyone else gets the
            // already-logged-in toast; the signup listener below uses the same check and message.
            if (!SharedPreferenceHelper.isAnonymousUser()) {
                ViewUtil.showToastMessage(SettingsFragment.this.getActivity()
                        .getApplicationContext(), SettingsFragment.this
                        .getActivity().getResources()
                        .getString(R.string.label_user_is_already_logged_in),
                        Toast.LENGTH_SHORT);
            } else {
                settingsLoginHelper.showLoginEditField();
            }
        }
    };

    private View.OnClickListener signupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!SharedPreferenceHelper.isAnonymousUser()) {
                ViewUtil.showToastMessage(SettingsFragment.this.getActivity()
                        .getApplicationContext(), SettingsFragment.this
                        .getActivity().getResources()
                        .getString(R.string.label_user_is_already_logged_in),
                        Toast.LENGTH_SHORT);
            } else {
                settingsSignupHelper.showSignupEditField();
            }
        }
    };

    private View.OnClickListener logoutClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // This is the reverse of the login check: an anonymous user gets the not-logged-in
            // toast, and only a signed-in user reaches SessionExpiredHelper.logout with the
            // hosting activity.
            if (SharedPreferenceHelper.isAnonymousUser()) {
                ViewUtil.showToastMessage(SettingsFragment.this.getActivity()
                        .getApplicationContext(), SettingsFragment.this
                        .getActivity().getResources()
                        .getString(R.string.label_user_is_not_logged_in),
                        Toast.LENGTH_SHORT);
            } else {
                SessionExpiredHelper.logout(SettingsFragment.this.getActivity());
            }
        }
    };

    /**
     * Opens the device settings screen.
     */
    private void goToLockScreenSettings() {
        // Opens the general device settings screen, not a lock screen page; starting it through
        // the fragment sends any result to this fragment's onActivityResult with request code 0.
        startActivityForResult(new Intent("android.settings.SETTINGS"), 0);
    }
}
