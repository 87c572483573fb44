/*
 * Carries one MusePackage to event bus subscribers as the package a share was requested for.
 */
package com.ixnelin.muse.events;

import com.ixnelin.muse.models.MusePackage;

public class SharePackageRequestEvent {

    private MusePackage musePackage;
    public SharePackageRequestEvent(MusePackage musePackage) {
        this.musePackage = musePackage;
    }

    public MusePackage getMusePackage() {
        return musePackage;
    }
}
