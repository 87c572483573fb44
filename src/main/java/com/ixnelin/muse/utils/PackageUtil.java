/*
 * Wraps one PackageModel and finds its pages by type string, plus a static helper that picks a
 * random index.
 */
package com.ixnelin.muse.utils;

import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.PageModel;

import java.util.List;
import java.util.Random;

public class PackageUtil {
    private PackageModel packageModel = null;

    public void setPackage(PackageModel packageModel) {
        this.packageModel = packageModel;
    }

    public PackageModel getPackage() {
        return packageModel;
    }

    /**
     * Returns the first page whose type equals the given string, or null when there is no package,
     * no page list or no match.
     */
    private PageModel getPage(String type) {
        PageModel mPageModel = null;
        if(packageModel!=null) {
            List<PageModel> pageList = packageModel.getPages();
            if(pageList!=null) {
                for (int i = 0; i < pageList.size(); i++) {
                    PageModel pageModel = pageList.get(i);
                    if (pageModel.getType().equals(type)) {
                        mPageModel = pageModel;
                        break;
                    }
                }
            }
        }
        return mPageModel;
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

    /**
     * The result lies in [min, max); for example min 0 and max 3 yield 0, 1 or 2. max must exceed
     * min, since nextInt throws IllegalArgumentException for a range of zero or less.
     */
    public static int getRandomPackageIndex(int min, int max) {
        Random rn = new Random();
        int range = max-min;
        return rn.nextInt(range) + min;
    }
}
