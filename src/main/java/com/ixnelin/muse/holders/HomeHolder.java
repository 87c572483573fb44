/*
 * Holds home-screen UI state in a lazily created singleton: the selected drawer index, starting at
 * 0, and whether an image picker is open. Setting the instance to null brings both values back to
 * their defaults on the next getInstance.
 */
package com.ixnelin.muse.holders;

public class HomeHolder {
	
	private static HomeHolder singletonInstance = null;
	
	private int mDrawerIndex = 0;
	private boolean isImagePickerActive = false;
	
	/*
	 * 	Getter Methods
	 */
	
	public static HomeHolder getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new HomeHolder();
        }
        return singletonInstance;
    }
	
	public static HomeHolder getSingletonInstance() {
		return singletonInstance;
	}
	
	public static void setSingletonInstance(HomeHolder singletonInstance) {
		HomeHolder.singletonInstance = singletonInstance;
	}
	
	public int getDrawerItemIndex() {
		return mDrawerIndex;
	}
	
	public void selectDrawerItem(int drawerIndex) {
		mDrawerIndex = drawerIndex;
	}
	
	public boolean isImagePickerActive() {
		return this.isImagePickerActive;
	}
	
	public void setImagePickerActive(boolean imagePickerActive) {
		this.isImagePickerActive = imagePickerActive;
	}

}
