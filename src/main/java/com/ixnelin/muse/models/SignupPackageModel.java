/*
 * In-memory model for a package offered during signup: its id, and its thumbnail as a URL, raw
 * bytes and a decoded Bitmap. It also holds whether the user has selected it. It has no database
 * annotations, so none of this is persisted by ORMLite through this class.
 */
package com.ixnelin.muse.models;

import android.graphics.Bitmap;

public class SignupPackageModel
{

	private long id;
	private String thumbnailCdnUrl;
	private byte[] thumbnailByteFile;
	/**
	 * Kept separately from the byte array, so code that decodes the bytes must store the result
	 * here itself.
	 */
	private Bitmap thumbnailBitmapFile = null;
	/**
	 * Starts false, so every package begins unselected until setSelected(true) is called.
	 */
	private boolean isSelected = false;

	//
	// Set and get methods
	//
	
	public long getId()
	{
		return id;
	}
	public void setId(long id)
	{
		this.id = id;
	}
	public String getThumbnailCdnUrl()
	{
		return thumbnailCdnUrl;
	}
	public void setThumbnailCdnUrl(String thumbnailCdnUrl)
	{
		this.thumbnailCdnUrl = thumbnailCdnUrl;
	}
	public byte[] getThumbnailByteFile()
	{
		return thumbnailByteFile;
	}
	public void setThumbnailByteFile(byte[] thumbnailByteFile)
	{
		this.thumbnailByteFile = thumbnailByteFile;
	}
	public Bitmap getThumbnailBitmapFile()
	{
		return thumbnailBitmapFile;
	}
	public void setThumbnailBitmapFile(Bitmap thumbnailBitmapFile)
	{
		this.thumbnailBitmapFile = thumbnailBitmapFile;
	}
	public boolean isSelected()
	{
		return isSelected;
	}
	public void setSelected(boolean isSelected)
	{
		this.isSelected = isSelected;
	}
}
