// Stand-in for Google Play services' Scope, which can't be had here because the device's Google
// Play services can't be: names an access scope that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public class Scope {

    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
