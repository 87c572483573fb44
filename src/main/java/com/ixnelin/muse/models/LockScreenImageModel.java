/*
 * In-memory holder for one lock screen entry: an index, the PageModel shown, and a flag for
 * whether details are displayed. The flag and page start as false and null, and
 * setLockScreenImageModel overwrites all three fields from another instance.
 */
package com.ixnelin.muse.models;

public class LockScreenImageModel
{

	private int index = 0;
	private PageModel lockScreenImagePageModel = null;
	private boolean showLockScreenDetails = false;

	//
	// Set and get methods
	//
	
	public int getIndex()
	{
		return index;
	}
	public void setIndex(int index)
	{
		this.index = index;
	}
	public PageModel getLockScreenPage()
	{
		return lockScreenImagePageModel;
	}
	public void setLockScreenPage(PageModel lockScreenImagePageModel)
	{
		this.lockScreenImagePageModel = lockScreenImagePageModel;
	}
	/**
	 * showLockScreenDetails is overloaded: this no-argument form reads the flag and the boolean
	 * form below sets it.
	 */
	public boolean showLockScreenDetails()
	{
		return showLockScreenDetails;
	}
	public void showLockScreenDetails(boolean showLockScreenDetails)
	{
		this.showLockScreenDetails = showLockScreenDetails;
	}
	
	/**
	 * Copies the PageModel reference, not the page itself, so both objects then share one page and
	 * changes to it show in both.
	 */
	public void setLockScreenImageModel(LockScreenImageModel lockScreenImageModel)
	{
		this.index = lockScreenImageModel.index;
		this.lockScreenImagePageModel = lockScreenImageModel.lockScreenImagePageModel;
		this.showLockScreenDetails = lockScreenImageModel.showLockScreenDetails;
	}
}
