// Stand-in for the Facebook SDK's FacebookSdk, which can't be had here because Facebook's sign-in
// service can't be reached: the stand-in sign-in needs no set-up, so initialising does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {}

    public static void sdkInitialize(Context applicationContext) {
        // Nothing to set up: the stand-in LoginManager talks to no service.
    }
}
