// Stand-in for Google Play services' GoogleAuthUtil, which can't be had here because the device's
// Google Play services can't be: the token for an account is the stand-in
// "google-standin-<account>", which the app's server turns into its user.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {}

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        return "google-standin-" + accountName;
    }
}
