/*
 * Parses page JSON objects into PageModel instances, stores them, and finds a package's page by
 * type. Id, Name, CDNUrl and Type are required, thumbnail fields are optional, and all image bytes
 * and bitmaps are cleared so a freshly parsed page holds no downloaded images. storePage inserts a
 * page only when no row with its id exists. The cover, secondary and alternate lookups share one
 * search over the package's page list.
 */
package com.ixnelin.muse.webservices.parsers;

import com.ixnelin.muse.database.DatabaseHelper;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.PageModel;
import com.ixnelin.muse.utils.ApplicationContextProvider;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PageHelper {
	public PageModel parsePage(long packageId, JSONObject pageJsonObject) throws JSONException, Exception
	{
		PageModel pageModel = new PageModel();
		pageModel.setId(pageJsonObject.getLong("Id"));
		
		// A packageId of -1 or lower leaves the page's package id unset; PackageHelper passes the
		// id of the package it is parsing.
		if (packageId > -1l)
		{
			pageModel.setPackageId(packageId);
		}
		
		pageModel.setName(pageJsonObject.getString("Name"));
		pageModel.setCdnUrl(pageJsonObject.getString("CDNUrl"));
		pageModel.setType(pageJsonObject.getString("Type"));
		
		if (pageJsonObject.has("ContentType"))
		{
			pageModel.setContentType(pageJsonObject.getString("ContentType"));
		}
		
		// Missing thumbnail fields are set to null explicitly, which is what makes PackageHelper
		// skip such pages when queuing thumbnail downloads.
		if (pageJsonObject.has("ThumbNail"))
		{
			pageModel.setThumbnail(pageJsonObject.getString("ThumbNail"));
		}
		else
		{
			pageModel.setThumbnail(null);
		}
		
		if (pageJsonObject.has("TNCDNUrl"))
		{
			pageModel.setThumbnailCdnUrl(pageJsonObject.getString("TNCDNUrl"));
		}
		else
		{
			pageModel.setThumbnailCdnUrl(null);
		}
		
		pageModel.setImageByteFile(null);
		pageModel.setImageBitmapFile(null);
		pageModel.setThumbnailByteFile(null);
		pageModel.setThumbnailBitmapFile(null);
		
		return pageModel;
	}
	
	public void storePage(PageModel pageModel) throws SQLException, Exception
	{
		DatabaseHelper databaseHelper = OpenHelperManager.getHelper(ApplicationContextProvider.getContext(), DatabaseHelper.class);
		try
		{
			Dao<PageModel, Object> pageDao = databaseHelper.getDao(PageModel.class);
			
			List<PageModel> pages = pageDao.queryForEq("id", pageModel.getId());
			
			// Only a page whose id is not yet stored is inserted.
			if ((pages == null) || (pages.size() <= 0))
			{
				pageDao.createIfNotExists(pageModel);
			}
		}
		finally
		{
			OpenHelperManager.releaseHelper();
		}
	}
	
	public PageModel getCoverPage(PackageModel packageModel)
	{
		return getPage(packageModel, "COVER");
	}
	
	public PageModel getSecondaryPage(PackageModel packageModel)
	{
		return getPage(packageModel, "SECONDARY");
	}
	
	public PageModel getAlternatePage(PackageModel packageModel)
	{
		return getPage(packageModel, "ALT");
	}
	
	// Returns the first page of the package with the given type, or null.
	private PageModel getPage(PackageModel packageModel, String type)
	{
		PageModel mPageModel = null;
		
		if (packageModel != null)
		{
			List<PageModel> pages = packageModel.getPages();
			
			if (pages != null)
			{
				// The loop stops at the first match, so with two pages of the same type the
				// earlier one is returned; a null package or page list also gives null.
				for (int i=0; i < pages.size(); i++)
				{
					PageModel page = pages.get(i);
					if (page.getType().equals(type))
					{
						mPageModel = page;
						break;
					}
				}
			}
		}
		
		return mPageModel;
	}
}
