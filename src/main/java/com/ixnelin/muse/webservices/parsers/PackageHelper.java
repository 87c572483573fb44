/*
 * Parses a package JSON object into a PackageModel with its pages, and stores packages in the
 * local database. Each page is handed to PageHelper; in insert mode every parsed page is written
 * to the database, otherwise cover pages that have thumbnail data are queued in PageImageHolder
 * for thumbnail download. storePackage writes a package only when neither a package row with the
 * same id nor a package action for it exists. Both database paths take an ORMLite helper and
 * release it in a finally block.
 */
package com.ixnelin.muse.webservices.parsers;

import android.util.Log;

import com.ixnelin.muse.database.DatabaseHelper;
import com.ixnelin.muse.holders.PageImageHolder;
import com.ixnelin.muse.models.PackageActionModel;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.PageModel;
import com.ixnelin.muse.utils.ApplicationContextProvider;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageHelper {
	/**
	 * The sourceId argument is copied into the model as given, while the JSON's own SourceId field
	 * becomes the author id.
	 */
	public PackageModel parsePackage(long sourceId, JSONObject packageJsonObject, boolean insert) throws JSONException, Exception
	{
		PackageModel packageModel = new PackageModel();
		
		// Id and PackageName are required; a missing one throws JSONException out of this method.
		packageModel.setId(packageJsonObject.getLong("Id"));
		packageModel.setSourceId(sourceId);
		packageModel.setPackageName(packageJsonObject.getString("PackageName"));
		
		if (packageJsonObject.has("Description"))
		{
			packageModel.setDescription(packageJsonObject.getString("Description"));
		}
		
		if (packageJsonObject.has("SourceId"))
		{
			packageModel.setAuthorId(packageJsonObject.getLong("SourceId"));
		}
		
		if (packageJsonObject.has("Author"))
		{
			packageModel.setAuthor(packageJsonObject.getString("Author"));
		}
		
		if (packageJsonObject.has("Title"))
		{
			packageModel.setTitle(packageJsonObject.getString("Title"));
		}
		
		if (packageJsonObject.has("FunctionId"))
		{
			packageModel.setFunctionId(packageJsonObject.getInt("FunctionId"));
		}
		
		// Download progress starts from zero on every parse, so a re-fetched package is treated as
		// having no images yet.
		packageModel.setCountOfPageImagesDownloaded(0);
		packageModel.setAllPageImagesDownloaded(false);
		
		if (packageJsonObject.has("Pages"))
		{
			JSONObject pageJsonObject = null;
			JSONArray pagesJsonArray = packageJsonObject.getJSONArray("Pages");
			
			List<PageModel> pages = new ArrayList<PageModel>();
			
			for (int j=0; j < pagesJsonArray.length(); j++)
			{
				// A page that fails to parse or store is logged and skipped, so the package keeps
				// its other pages; the list is set even when it ends up empty.
				try {
					pageJsonObject = (JSONObject)pagesJsonArray.get(j);
					
					PageHelper pageHelper = new PageHelper();
					PageModel pageModel = pageHelper.parsePage(packageModel.getId(), pageJsonObject);
					
					if (pageModel != null)
					{
						pages.add(pageModel);
						
						if (insert) // Insert operation.
						{
							pageHelper.storePage(pageModel);
						}
						else // Only download operation.
						{
							addToThumbnailDownloadManager(pageModel);
						}
					}
				} catch (SQLException e) {
					Log.e("SQLException - Pages", ""+e.getMessage());
				}
				catch (Exception e) {
					Log.e("Exception - Pages", ""+e.getMessage());
				}
			}
			
			packageModel.setPages(pages);
		}
		
		return packageModel;
	}
	
	public void storePackage(PackageModel packageModel) throws SQLException, Exception
	{
		DatabaseHelper dbHelper = OpenHelperManager.getHelper(ApplicationContextProvider.getContext(), DatabaseHelper.class);
		try
		{
			Dao<PackageModel, Object> packageDao = dbHelper.getDao(PackageModel.class);
			
			List<PackageModel> packages = packageDao.queryForEq("id", packageModel.getId());
			
			// Only a package with no stored row of the same id goes on to the action check.
			if ((packages == null) || (packages.size() <= 0)) // if package is not already stored then do the following.
			{
				// Check if package action exists for this package. If exists, then do not store this package.
				Dao<PackageActionModel, Object> packageActionDao = dbHelper.getDao(PackageActionModel.class);
				List<PackageActionModel> userActionPackages = packageActionDao.queryForEq("package_id", packageModel.getId());
				
				// A package that already has a package action row is not stored.
				if ((userActionPackages == null) || (userActionPackages.size() <= 0))
				{
					packageDao.createIfNotExists(packageModel);
				}
			}
		}
		finally
		{
			OpenHelperManager.releaseHelper();
		}
	}
	
	private void addToThumbnailDownloadManager(PageModel pageModel)
	{
		if (pageModel.getType().equals("COVER"))
		{
			if ((pageModel.getThumbnail() != null) && (pageModel.getThumbnailCdnUrl() != null))
			{
				// A fresh PageModel carrying only the thumbnail name and URL is queued, and the
				// contains check keeps the same thumbnail from being queued twice across packages.
				PageModel pageImage = new PageModel();
				pageImage.setThumbnail(pageModel.getThumbnail());
				pageImage.setThumbnailCdnUrl(pageModel.getThumbnailCdnUrl());
				
				if (!PageImageHolder.getInstance().containsThumbnailPage(pageImage))
				{
					PageImageHolder.getInstance().addPageImage(pageImage);
				}
			}
		}
	}
}
