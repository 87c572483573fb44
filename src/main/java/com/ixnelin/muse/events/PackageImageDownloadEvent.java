/*
 * Reports an image download outcome: a boxed success flag, which can be null, and the image
 * concerned.
 */
package com.ixnelin.muse.events;

import com.ixnelin.muse.models.MuseImage;

public class PackageImageDownloadEvent {

    public Boolean   success;
    public MuseImage museImage;

    public PackageImageDownloadEvent(Boolean success, MuseImage museImage) {
        this.success = success;
        this.museImage = museImage;
    }
}
