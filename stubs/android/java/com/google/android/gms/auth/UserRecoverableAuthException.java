// Stand-in for Google Play services' UserRecoverableAuthException, which can't be had here because
// the device's Google Play services can't be: a token failure that the user can settle on the
// screen its intent opens. The stand-in GoogleAuthUtil never throws it.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
