/*
 * Hands out, one per call, pages whose thumbnail bytes are still null, using a cursor kept between
 * calls. When the first round runs out, one more pass from the start retries the remaining pages.
 * After that, null means none are left until resetPageIndex starts a new round.
 */
package com.ixnelin.muse.holders;

import com.ixnelin.muse.models.PageModel;

import java.util.ArrayList;
import java.util.List;

public class PageImageHolder {
	
	private static PageImageHolder singletonInstance = null;
	
	private List<PageModel> pageImages = new ArrayList<PageModel>();
	
	private boolean isInitialDownloadRound = true;
	private int pageIndex = -1;
	
	
	/*
	 * 	Getter Methods
	**/
	
	public static PageImageHolder getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new PageImageHolder();
        }
        return singletonInstance;
    }
	
	public static PageImageHolder getSingletonInstance() {
		return singletonInstance;
	}
	
	public static void setSingletonInstance(PageImageHolder singletonInstance) {
		PageImageHolder.singletonInstance = singletonInstance;
	}
	
	public void clearAllImages() {
		pageImages.clear();
	}
	
	public List<PageModel> getAllPageImages() {
		return pageImages;
	}
	
	public PageModel getPageThumbnailImage() {
		
		PageModel nPageModel = null;
		
		if (pageImages != null) {
			
			// Wraps the cursor to -1 after the last item so the increment below starts at 0. For
			// example, with 3 pages and pageIndex 2, the next search starts at index 0.
			if (pageIndex >= (pageImages.size() - 1)) {
				pageIndex = -1;
			}
			
			pageIndex ++;
			
			// A candidate needs a non-empty thumbnail and CDN URL and no byte file yet. The cursor
			// stays at the start of the search, not at the page returned.
			for (int index = pageIndex; index < pageImages.size(); index ++) {
				PageModel page = pageImages.get(index);
				
				if (page != null) {
					if (page.getThumbnail() != null && page.getThumbnail().length() > 0) {
						if (page.getThumbnailCdnUrl() != null && page.getThumbnailCdnUrl().length() > 0) {
							if (page.getThumbnailByteFile() == null) {
								nPageModel = page;
								
								break;
							}
						}
					}
				}
			}
			
			// if initial download round did not have any image to return
			// return with next round - for those which failed on initial download round
			if (nPageModel == null && isInitialDownloadRound) {
				
				// Example with 3 pages and none eligible: the calls recurse with cursor 1, then 2,
				// then reset to -1 and end the first round, and a last full scan from 0 returns
				// null.
				if (pageIndex >= (pageImages.size() - 1)) {
					pageIndex = -1;
					isInitialDownloadRound = false;
				}
				
				nPageModel = getPageThumbnailImage();
			}
		}
		
		return nPageModel;
	}
	
	public void setAllPageImages(List<PageModel> pageImages) {
		this.pageImages = pageImages;
	}
	
	public void resetPageIndex() {
		/*
		 *	 resetting isInitialDownloadRound to true starts a new download round.
		 */
		isInitialDownloadRound = true;
		
		pageIndex = -1;
	}
	
	public boolean containsThumbnailPage(PageModel pageImage) {
		
		boolean nContains = false;
		
		for (int index = 0; index < pageImages.size(); index ++) {
			
			// Matches on the thumbnail and CDN URL strings rather than object identity, so a
			// separately built page with the same two strings counts as present.
			if (pageImages.get(index).getThumbnail().equals(pageImage.getThumbnail()) && 
					pageImages.get(index).getThumbnailCdnUrl().equals(pageImage.getThumbnailCdnUrl())) {
				nContains = true;
				
				break;
			}
		}
		
		return nContains;
	}
	
	public void addPageImage(PageModel pageImage) {
		pageImages.add(pageImage);
	}
	
	public void setPageImage(int position, PageModel pageImage) {
		pageImages.set(position, pageImage);
	}
	
	public int getPageImagePosition(PageModel pageImage) {
		return pageImages.indexOf(pageImage);
	}

}
