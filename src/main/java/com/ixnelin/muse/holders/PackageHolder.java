/*
 * Holds the package opened for viewing in a lazily created singleton, along with its list position
 * (-1 when none) and an isMyProfile flag. setPackage sets the package and the flag together, so
 * every caller must supply the flag. clearPackage leaves both the flag and the position unchanged.
 * Pages are found by position or by type.
 */
package com.ixnelin.muse.holders;

import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.PageModel;

import java.util.List;

public class PackageHolder {

	private static PackageHolder singletonInstance = null;

	private PackageModel packageModel = null;
	
	private int position = -1;

	private boolean isMyProfile = false;
	
	/*
	 * 	Getter Methods
	**/

	public static PackageHolder getInstance() {
		if (singletonInstance == null) {
			singletonInstance = new PackageHolder();
		}
		return singletonInstance;
	}

	public static PackageHolder getSingletonInstance() {
		return singletonInstance;
	}

	public static void setSingletonInstance(PackageHolder singletonInstance) {
		PackageHolder.singletonInstance = singletonInstance;
	}

	public PackageModel getPackage() {
		return packageModel;
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}
	
	public void clearPosition() {
		this.position = -1;
	}

	public boolean isMyProfile() {
		return isMyProfile;
	}

	public void setPackage(PackageModel packageModel, boolean isMyProfile) {
		this.packageModel = packageModel;
		this.isMyProfile = isMyProfile;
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
	 * A linear scan returns the first page of the given type, or null when there is no package, no
	 * page list or no match. A package with two COVER pages yields the earlier one.
	 */
	private PageModel getPage(String type) {

		PageModel nPageModel = null;

		if (packageModel != null) {
			List<PageModel> pages = packageModel.getPages();

			if (pages != null) {
				for (int index = 0; index < pages.size(); index++) {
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
		return getPage("COVER");
	}

	public PageModel getSecondaryPage() {
		return getPage("SECONDARY");
	}

	public PageModel getAlternatePage() {
		return getPage("ALT");
	}

}
