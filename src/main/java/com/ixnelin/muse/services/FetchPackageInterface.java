/*
 * Contract for asking a service to start fetching new packages without blocking the caller.
 */
package com.ixnelin.muse.services;

public interface FetchPackageInterface {

    public void fetchNewPackagesAsync();
}
