/*
 * Creates one shared AppHolder on the first getInstance call and returns that same object on every
 * later call.
 */
package com.ixnelin.muse.holders;

public class AppHolder {
	
	private static AppHolder singletonInstance = null;
	
	private boolean isInitialPackageListDownload = false;
	
	
	/*
	 * 	Getter Methods
	 */
	
	public static AppHolder getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new AppHolder();
        }
        return singletonInstance;
    }

}
