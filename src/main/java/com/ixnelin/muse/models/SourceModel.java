/*
 * In-memory model of a source: its identity, contact fields and profile picture, plus category and
 * ranking text. It also holds its list of PackageModel objects and flags for selection and whether
 * its details have been downloaded. The package list can be set outright or grown by addPackages,
 * which skips nulls and entries already present. setSourceModel copies most fields from another
 * instance, but not all of them. Counts and ranks are kept as strings, exactly as supplied.
 */
package com.ixnelin.muse.models;

import android.graphics.Bitmap;

import java.util.List;

public class SourceModel
{

	/**
	 * -1 marks a source whose id has not been set yet.
	 */
	private long id = -1;
	private String name = null;
	private String email = null;
	private String website = null;
	private String userName = null;
	private String profilePicUrl = null;
	private Bitmap profilePicBitmapFile = null;
	private String categoryId = null;
	private String categoryDesc = null;
	/**
	 * Starts null; addPackages needs it set first, or it throws NullPointerException on the first
	 * non-null element.
	 */
	private List<PackageModel> packages = null;
	/**
	 * These four values are held as String, so callers parse them if they need numbers.
	 */
	private String rankInCategory = null;
	private String rankInMuse = null;
	private String packagesCount = null;
	private String viewsCount = null;
	private String aboutMe = null;
	private boolean isSelected = false;
	/**
	 * Starts false, so each source reports its details as not yet downloaded until set.
	 */
	private boolean isDetailsDownloaded = false;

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
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getEmail()
	{
		return email;
	}
	public void setEmail(String email)
	{
		this.email = email;
	}
	public String getWebsite()
	{
		return website;
	}
	public void setWebsite(String website)
	{
		this.website = website;
	}
	public String getUserName()
	{
		return userName;
	}
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	public String getProfilePicUrl()
	{
		return profilePicUrl;
	}
	public void setProfilePicUrl(String profilePicUrl)
	{
		this.profilePicUrl = profilePicUrl;
	}
	public Bitmap getProfilePicBitmapFile()
	{
		return profilePicBitmapFile;
	}
	public void setProfilePicBitmapFile(Bitmap profilePicBitmapFile)
	{
		this.profilePicBitmapFile = profilePicBitmapFile;
	}
	public String getCategoryId()
	{
		return categoryId;
	}
	public void setCategoryId(String categoryId)
	{
		this.categoryId = categoryId;
	}
	public String getCategoryDesc()
	{
		return categoryDesc;
	}
	public void setCategoryDesc(String categoryDesc)
	{
		this.categoryDesc = categoryDesc;
	}
	public List<PackageModel> getPackages()
	{
		return packages;
	}
	public void setPackages(List<PackageModel> packages)
	{
		this.packages = packages;
	}
	/**
	 * Appends each non-null element of packagesList that contains() does not find already present,
	 * keeping the incoming order. Because each added element is visible to later contains()
	 * checks, duplicates within packagesList are added once. For example, packages [A] and input
	 * [A, null, B, B] give [A, B]. A null packagesList throws NullPointerException.
	 */
	public void addPackages(List<PackageModel> packagesList)
	{
		for (int counter = 0; counter < packagesList.size(); counter++)
		{
			PackageModel packageModel = packagesList.get(counter);
			if (packageModel != null)
			{
				if (!packages.contains(packageModel)){
					packages.add(packageModel);
				}
			}
		}
	}
	public String getRankInCategory()
	{
		return rankInCategory;
	}
	public void setRankInCategory(String rankInCategory)
	{
		this.rankInCategory = rankInCategory;
	}
	public String getRankInMuse()
	{
		return rankInMuse;
	}
	public void setRankInMuse(String rankInMuse)
	{
		this.rankInMuse = rankInMuse;
	}
	public String getPackagesCount()
	{
		return packagesCount;
	}
	public void setPackagesCount(String packagesCount)
	{
		this.packagesCount = packagesCount;
	}
	public String getViewsCount()
	{
		return viewsCount;
	}
	public void setViewsCount(String viewsCount)
	{
		this.viewsCount = viewsCount;
	}
	public String getAboutMe()
	{
		return aboutMe;
	}
	public void setAboutMe(String aboutMe)
	{
		this.aboutMe = aboutMe;
	}
	public boolean isSelected()
	{
		return isSelected;
	}
	public void setSelected(boolean isSelected)
	{
		this.isSelected = isSelected;
	}
	public boolean isDetailsDownloaded()
	{
		return isDetailsDownloaded;
	}
	public void setDetailsDownloaded(boolean isDetailsDownloaded)
	{
		this.isDetailsDownloaded = isDetailsDownloaded;
	}
	
	/**
	 * Copies every field except profilePicUrl, profilePicBitmapFile and aboutMe, which keep this
	 * object's values. The packages list is shared by reference, so a later addPackages on either
	 * object changes both.
	 */
	public void setSourceModel(SourceModel sourceModel)
	{
		this.id = sourceModel.id;
		this.name = sourceModel.name;
		this.email = sourceModel.email;
		this.website = sourceModel.website;
		this.userName = sourceModel.userName;
		this.categoryId = sourceModel.categoryId;
		this.categoryDesc = sourceModel.categoryDesc;
		this.packages = sourceModel.packages;
		this.rankInCategory = sourceModel.rankInCategory;
		this.rankInMuse = sourceModel.rankInMuse;
		this.packagesCount = sourceModel.packagesCount;
		this.viewsCount = sourceModel.viewsCount;
		this.isSelected = sourceModel.isSelected;
		this.isDetailsDownloaded = sourceModel.isDetailsDownloaded;
	}
}
