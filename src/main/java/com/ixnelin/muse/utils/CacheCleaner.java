package com.ixnelin.muse.utils;

/**
 * Requests a garbage collection on a background thread
 */
public class CacheCleaner {
    /**
     * Returns at once; System.gc is only a hint, and the VM may ignore it.
     */
    public void clearCache() {
        new Thread() {
            @Override
            public void run() {
                System.gc();
            }
        }.start();
    }

}
