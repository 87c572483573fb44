// Stand-in for the Facebook SDK's AccessToken, which can't be had here because Facebook's sign-in
// service can't be reached: holds the stand-in token that the app sends to its server.
package com.facebook;

public class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
