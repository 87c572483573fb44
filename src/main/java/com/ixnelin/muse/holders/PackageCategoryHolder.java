/*
 * Holds one category's package listing in a lazily created singleton: the selected CategoryModel,
 * its position (-1 until set), the latest batch of new packages and a total count. clearCategory
 * drops only the category and leaves the position, batch and count unchanged.
 */
package com.ixnelin.muse.holders;

import com.ixnelin.muse.models.CategoryModel;
import com.ixnelin.muse.models.PackageModel;

import java.util.List;

public class PackageCategoryHolder {
	
	public static final int INITIAL_PACKAGE_INDEX = 0;
	
	private static PackageCategoryHolder singletonInstance = null;
	
	private CategoryModel categoryModel = null;
	
	private int position = -1;
	
	private List<PackageModel> newPackages = null;
	
	private int totalPackages = 0;

	
	/*
	 * 	Getter Methods
	**/
	
	public static PackageCategoryHolder getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new PackageCategoryHolder();
        }
        return singletonInstance;
    }
	
	public static PackageCategoryHolder getSingletonInstance() {
		return singletonInstance;
	}
	
	public static void setSingletonInstance(PackageCategoryHolder singletonInstance) {
		PackageCategoryHolder.singletonInstance = singletonInstance;
	}
	
	public CategoryModel getCategory() {
		return categoryModel;
	}

	public void setCategory(CategoryModel categoryModel) {
		this.categoryModel = categoryModel;
	}
	

	public void clearCategory() {
		this.categoryModel = null;
	}
	
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	public List<PackageModel> getNewPackages() {
		return newPackages;
	}

	public void setNewPackages(List<PackageModel> packages) {
		this.newPackages = packages;
	}
	
	public void clearNewPackages() {
		// Clears the batch in place, which also empties it for any caller holding the same list
		// reference; a null batch stays null.
		if (newPackages != null) {
			newPackages.clear();
		}
	}

	public int countOfTotalPackages() {
		return totalPackages;
	}
	
	public void setCountOfTotalPackages(int totalPackages) {
		this.totalPackages = totalPackages;
	}
	
}
