// Stand-in for Google Play services' Api, which can't be had here because the device's Google Play
// services can't be: names an API that a GoogleApiClient is built with (Plus.API).
package com.google.android.gms.common.api;

public class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
