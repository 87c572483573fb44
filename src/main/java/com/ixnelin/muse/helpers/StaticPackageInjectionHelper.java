/*
 * Loads a bundled package from a JSON asset, parses and stores it, then attaches a drawable as its
 * first page's image and marks it static and fully downloaded in the ORMLite database. The package
 * is handed to the LockScreenPackageHolder singleton only as the last step.
 */
package com.ixnelin.muse.helpers;

import android.util.Log;

import com.ixnelin.muse.database.DatabaseHelper;
import com.ixnelin.muse.holders.LockScreenPackageHolder;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.PageModel;
import com.ixnelin.muse.utils.ApplicationContextProvider;
import com.ixnelin.muse.utils.ImageUtil;
import com.ixnelin.muse.utils.JsonUtil;
import com.ixnelin.muse.webservices.parsers.PackageHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.json.JSONObject;

public class StaticPackageInjectionHelper {
	
	public static void addStaticPackagesToDB(String jsonFileName, int drawableId) {
		JSONObject responseJsonObject;
		try {
			responseJsonObject = new JSONObject(JsonUtil.loadJSONFromAsset(ApplicationContextProvider.getContext(), jsonFileName));
			
			PackageHelper mPackageHelper = new PackageHelper();
			
			PackageModel nPackage = mPackageHelper.parsePackage(-1L, responseJsonObject, true);
			
			mPackageHelper.storePackage(nPackage);
			
			// Runs after storePackage because the DAO update calls below change rows that must
			// already exist.
			updatePackages(nPackage, drawableId);
			
			// Update package in LockScreenPackageHolder
			LockScreenPackageHolder.getInstance().setPackage(nPackage);
			
		} catch (Exception e) {
			// Any exception before the last line skips setPackage, so the lock screen holder keeps
			// its previous package.
			System.out.print(e.getMessage());
		}
	}
	
	private static void updatePackages(PackageModel nPackage, int drawableId) {
		// The drawable is stored on the first page both as raw bytes and as a bitmap decoded from
		// those bytes. An empty page list makes get(0) throw, and the caller's catch absorbs that.
		byte[] byteFile = ImageUtil.convertDrawableToByteArray(ApplicationContextProvider.getContext(), drawableId);
		
		// Get the first Page.
		PageModel nPage = nPackage.getPages().get(0);
		// Set ByteFile and BitmapFile
		nPage.setImageByteFile(byteFile);
		nPage.setImageBitmapFile(ImageUtil.convertByteToBitmap(byteFile));
		// Update the Page.
		try {
			Dao<PageModel, Object> mPageDao = OpenHelperManager.getHelper(ApplicationContextProvider.getContext(), DatabaseHelper.class).getDao(PageModel.class);
			mPageDao.update(nPage);
			
			// Update the Package
			try {
				// Reached only if the page update succeeded; the count of 1 matches the single
				// page image attached above.
				nPackage.setStaticPackage(true);
				nPackage.setCountOfPageImagesDownloaded(1);
				nPackage.setAllPageImagesDownloaded(true);

	            Dao<PackageModel, Object> mPackageDao = OpenHelperManager.getHelper(ApplicationContextProvider.getContext(), DatabaseHelper.class).getDao(PackageModel.class);                            
	            mPackageDao.update(nPackage);
	        }            
	        catch (SQLException  e) {
	        	Log.w("SQLException - Artwork", "" + e.getMessage());
	        }
	        finally {
	        	// This inner finally releases the helper taken for the package DAO, and the outer
	        	// finally releases the one taken for the page DAO, so the manager's usage count
	        	// stays balanced.
	        	OpenHelperManager.releaseHelper();
	        }
			
		} catch (SQLException  e) {
        	Log.w("SQLException - Page", "" + e.getMessage());
        } finally {
        	OpenHelperManager.releaseHelper();
        }
	}

}
