/*
 * Holds the package shown on the lock screen in a lazily created singleton and finds its pages by
 * position or by type. It also caches three Android version checks. Each version flag starts true
 * and matches the device only after its check method has run, so callers must run the check before
 * reading it. Page accessors other than the type lookup assume a package is set.
 */
package com.ixnelin.muse.holders;

import android.os.Build;

import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.PageModel;

import java.util.List;

public class LockScreenPackageHolder {
	
	private static LockScreenPackageHolder singletonInstance = null;
	
	private PackageModel packageModel = null;
	
	private boolean isBelowJellyBeanMR1 = true;
	private boolean isBelowJellyBean = true;
	private boolean isKitkatOrAbove = true;
	
	/*
	 * 	Getter Methods
	**/
	
	public static LockScreenPackageHolder getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new LockScreenPackageHolder();
        }
        return singletonInstance;
    }
	
	public static LockScreenPackageHolder getSingletonInstance() {
		return singletonInstance;
	}
	
	public static void setSingletonInstance(LockScreenPackageHolder singletonInstance) {
		LockScreenPackageHolder.singletonInstance = singletonInstance;
	}
	
	public PackageModel getPackage() {
		return packageModel;
	}
	
	public void setPackage(PackageModel packageModel) {
		this.packageModel = packageModel;
	}
	
	public void clearPackage() {
		packageModel = null;
	}
	
	public List<PageModel> getPages() {
		return packageModel.getPages();
	}
	
	public PageModel getPage(int position) {
		return packageModel.getPages().get(position);
	}
	
	/**
	 * Returns the first page whose type equals the given string. It returns null when there is no
	 * package, no page list or no match.
	 */
	private PageModel getPage(String type) {
		
		PageModel nPageModel = null;
		
		if (packageModel != null) {
			List<PageModel> pages = packageModel.getPages();
			
			if (pages != null) {
				for (int index = 0; index < pages.size(); index ++) {
					PageModel page = pages.get(index);
					
					if (page.getType().equals(type)) {
						nPageModel = page;
						
						break;
					}
				}
			}			
		}
		
		return nPageModel;
	}
	
	public void setPage(PageModel pageModel, int position) {
		packageModel.getPages().set(position, pageModel);
	}
	
	public PageModel getCoverPage() {
		// Types must match exactly because equals is case-sensitive, so a page of type "cover"
		// would not be found here.
		return getPage("COVER");
	}
	
	public PageModel getSecondaryPage() {
		return getPage("SECONDARY");
	}
	
	public PageModel getAlternatePage() {
		return getPage("ALT");
	}
	
	public void setFunctionId(int functionId) {
		packageModel.setFunctionId(functionId);
	}
	
	public boolean isBelowJellyBeanMR1() {
		return isBelowJellyBeanMR1;
	}
	
	public void checkIsBelowJellyBeanMR1() {
		
		// For example, SDK 16 (JELLY_BEAN) is below JELLY_BEAN_MR1 (17), so the flag becomes true.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			isBelowJellyBeanMR1 = true;
		}
		else {
			isBelowJellyBeanMR1 = false;
		}
	}

	public boolean isBelowJellyBean() {
		return this.isBelowJellyBean;
	}

	public void checkIsBelowJellyBean() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			isBelowJellyBean = true;
		}
		else {
			isBelowJellyBean = false;
		}
	}

	public boolean isKitkatOrAbove() {
		return this.isKitkatOrAbove;
	}

	public void checkIsKitkatOrAbove() {
		// The result is stored once rather than read on each call; a device on SDK 19 or higher
		// sets true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			isKitkatOrAbove = true;
		}
		else {
			isKitkatOrAbove = false;
		}
	}
	
}
