// Stand-in for the Facebook SDK's LoginManager, which can't be had here because Facebook's sign-in
// service can't be reached: a sign-in succeeds at once with a fresh stand-in token
// ("facebook-standin-<random>"), which the app's server turns into its user.
package com.facebook.login;

import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The callback that the next sign-in reports to; a later registration replaces it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        if (callback != null) {
            callback.onSuccess(new LoginResult(new AccessToken("facebook-standin-" + UUID.randomUUID())));
        }
    }

    public void logOut() {
        // The stand-in keeps no session, so there is nothing to end.
    }
}
