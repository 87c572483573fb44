// Stand-in for Google Play services' GoogleAuthException, which can't be had here because the
// device's Google Play services can't be: a failure to get a sign-in token.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
