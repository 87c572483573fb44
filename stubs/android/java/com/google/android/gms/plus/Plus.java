// Stand-in for Google Play services' Plus, which can't be had here because the device's Google
// Play services can't be (and no registry serves it): the signed-in account is a stand-in one,
// whose token GoogleAuthUtil makes.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {

    public static final Api API = new Api("Plus.API");

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    private Plus() {}

    public static final class AccountApi {

        private AccountApi() {}

        public static String getAccountName(GoogleApiClient client) {
            return "standin-user";
        }

        public static void clearDefaultAccount(GoogleApiClient client) {
            // The stand-in remembers no account choice, so there is nothing to clear.
        }
    }

    public static final class PeopleApi {

        private PeopleApi() {}

        public static void getCurrentPerson(GoogleApiClient client) {
            // The stand-in has no profile to load; the app does not use it.
        }
    }
}
