// Stand-in for the Facebook SDK's LoginResult, which can't be had here because Facebook's sign-in
// service can't be reached: the result of a stand-in sign-in, carrying its token.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
