/*
 * Caches the home screen's package lists in a lazily created singleton. It holds the full package
 * list, a separate batch of new packages and a stored total, plus the drawer's category and source
 * lists, each with its own package list. The add methods merge results into an existing list,
 * skipping nulls and packages already present, so a list must be set before anything is added to
 * it. Category and source methods take a position into those lists. A force-update flag starts
 * true and is read and set by callers.
 */
package com.ixnelin.muse.holders;

import com.ixnelin.muse.models.CategoryModel;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.SourceModel;

import java.util.List;

public class MyProfileHolder {
	
	public static final int INITIAL_PACKAGE_INDEX = 0;
	
	private static MyProfileHolder singletonInstance = null;
	
	/*
	 * 	Home - Packages List
	 */
	
	private boolean forceUpdate = true;
	private List<PackageModel> allPackages = null;
	private List<PackageModel> newAllPackages = null;
	/**
	 * Set on its own, apart from allPackages, so it need not equal that list's size.
	 */
	private int totalAllPackages = 0;
	
	
	/* 
	 * 	Categories List - For Home Drawer 
	 */
	
	private List<CategoryModel> categories = null;
	
	
	/* 
	 * 	Sources List - For Home Drawer
	 */ 
	
	private List<SourceModel> sources = null;
	
	
	/*
	 * 	Getter Methods
	 */
	
	public static MyProfileHolder getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new MyProfileHolder();
        }
        return singletonInstance;
    }
	
	public static MyProfileHolder getSingletonInstance() {
		return singletonInstance;
	}
	
	public static void setSingletonInstance(MyProfileHolder singletonInstance) {
		MyProfileHolder.singletonInstance = singletonInstance;
	}


	/*
	 * 	All Packages List Methods
	 */
	
	public boolean forceUpdate() {
		return forceUpdate;
	}
	
	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}
	
	public void clearAllPackages() {
		allPackages = null;
	}
	
	public List<PackageModel> getAllPackages() {
		return allPackages;
	}
	
	public void setAllPackages(List<PackageModel> packages) {
		this.allPackages = packages;
	}
	
	/**
	 * The duplicate check uses contains, so it depends on PackageModel.equals. For example,
	 * merging [A, null, B] into [A] gives [A, B]. allPackages must already be set, and the check
	 * costs one scan of the list per incoming package.
	 */
	public void addAllPackages(List<PackageModel> packages) {
		for (int index = 0; index < packages.size(); index ++) {
			PackageModel packageModel = packages.get(index);
			
			if (packageModel != null) {
				if (!allPackages.contains(packageModel)) {
					allPackages.add(packageModel);
				}
			}
		}
	}
	
	public List<PackageModel> getNewAllPackages() {
		return newAllPackages;
	}
	
	public void setNewAllPackages(List<PackageModel> packages) {
		this.newAllPackages = packages;
	}
	
	public void clearNewAllPackages() {
		if (newAllPackages != null) {
			// Empties the list in place rather than setting it to null, so any caller holding the
			// same reference also sees it empty.
			newAllPackages.clear();
		}
	}
	
	public int countOfTotalAllPackages() {
		return totalAllPackages;
	}
	
	public void setCountOfTotalAllPackages(int totalPackages) {
		this.totalAllPackages = totalPackages;
	}


	/*
	 * 	Categories List Methods
	 */
	
	public void clearCategories() {
		categories = null;
	}
	
	public List<CategoryModel> getCategories() {
		return this.categories;
	}
	
	public void setCategories(List<CategoryModel> categories) {
		this.categories = categories;
	}


	/* 
	 * 	Categories Packages List Methods - For Home Fragment
	 */
	
	public void clearPackagesByCategory(int position) {
		// position indexes the categories list, so categories must be set and the position must be
		// in range.
		categories.get(position).setPackages(null);
	}
	
	public List<PackageModel> getPackagesByCategory(int position) {
		return categories.get(position).getPackages();
	}
	
	public void setPackagesByCategory(int position, List<PackageModel> packages) {
		categories.get(position).setPackages(packages);
	}
	
	/**
	 * Uses the same merge rule as addAllPackages, applied to the list returned by the category's
	 * getPackages, which is looked up again for each check and add.
	 */
	public void addPackagesByCategory(int position, List<PackageModel> packages) {
		for (int index = 0; index < packages.size(); index ++) {
			PackageModel packageModel = packages.get(index);
			
			if (packageModel != null) {
				if (!categories.get(position).getPackages().contains(packageModel)) {
					categories.get(position).getPackages().add(packageModel);
				}
			}
		}
	}
	
	
	/* 
	 * 	Sources List Methods
	 */
	
	public void clearSources() {
		sources = null;
	}
	
	public List<SourceModel> getSources() {
		return sources;
	}
	
	public void setSources(List<SourceModel> sources) {
		this.sources = sources;
	}
	
	
	/*
	 * 	Sources Packages List - For Home Fragment
	 */
	
	public void clearPackagesBySource(int position) {
		sources.get(position).setPackages(null);
	}
	
	public List<PackageModel> getPackagesBySource(int position) {
		return sources.get(position).getPackages();
	}
	
	public void setPackagesBySource(int position, List<PackageModel> packages) {
		sources.get(position).setPackages(packages);
	}
	
	/**
	 * Mirrors addPackagesByCategory for the source at this position in sources.
	 */
	public void addPackagesBySource(int position, List<PackageModel> packages) {
		for (int index = 0; index < packages.size(); index ++) {
			PackageModel packageModel = packages.get(index);
			
			if (packageModel != null) {
				if (!sources.get(position).getPackages().contains(packageModel)) {
					sources.get(position).getPackages().add(packageModel);
				}
			}
		}
	}

}
