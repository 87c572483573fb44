/*
 * Turns a login or sign-up response into a SessionModel, publishes it in ApplnSessionHolder, and
 * saves it after rebuilding the local database tables. A response with Id, Token and UsrType
 * counts as success and returns null; otherwise the server's "error" text is returned, or a
 * generic unable-to-connect label when neither shape matches.
 */
package com.ixnelin.muse.webservices.parsers;

import android.util.Log;

import com.ixnelin.muse.R;
import com.ixnelin.muse.database.DatabaseHelper;
import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.models.SessionModel;
import com.ixnelin.muse.utils.ApplicationContextProvider;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginParser {
	public String parseAndStoreResponse(JSONObject responseJsonObject, boolean signUp) throws JSONException, Exception
	{
		String errorMsg = null;
		
		// Success is tested first, so a response carrying the three keys and an "error" key is
		// still treated as success.
		if (isValidResponse(responseJsonObject))
		{
			SessionModel session = null;
			
			NormalSessionHelper sessionHelper = new NormalSessionHelper();
			session = sessionHelper.parseSession(responseJsonObject, signUp);
			
			// The session is published before any database work, so it stays set in memory even if
			// the database step throws.
			ApplnSessionHolder.getInstance().setSession(session);
			
			DatabaseHelper helper = OpenHelperManager.getHelper(ApplicationContextProvider.getContext(), DatabaseHelper.class);
			try {
				// Re-create the tables and save the session in the db.
				if (signUp)
				{
					helper.dropTablesWhenSignup();
					helper.createTablesWhenSignup();
				}
				else
				{	
					helper.dropAllTables();
					helper.createAllTables();
				}
				
				Dao<SessionModel, Object> sessionDao = helper.getDao(SessionModel.class);
				sessionDao.createOrUpdate(session);
				
				if (sessionDao != null)
				{
					sessionDao.clearObjectCache();
					sessionDao.closeLastIterator();
				}
			}
			catch (SQLException e) {
				// A database failure is logged and passed on to the caller.
				Log.e("SQLException - Session", ""+e.getMessage());
				throw e;
			}
			finally {
				// Pairs with the getHelper call above on every path, including when the
				// SQLException is rethrown.
				OpenHelperManager.releaseHelper();
			}
		}
		else if (isInvalidResponse(responseJsonObject))
		{
			errorMsg = responseJsonObject.getString("error");
		}
		else
		{
			errorMsg = ApplicationContextProvider.getContext().getString(R.string.label_unable_to_connect);
		}
		
		return errorMsg;
	}
	
	private boolean isValidResponse(JSONObject responseJsonObject)
	{
		if (responseJsonObject.has("Id") && responseJsonObject.has("Token") && responseJsonObject.has("UsrType"))
		{
			return true;
		}
		
		return false;
	}
	
	private boolean isInvalidResponse(JSONObject responseJsonObject) throws JSONException
	{
		if (responseJsonObject.has("error"))
		{
			return true;
		}
		
		return false;
	}
}
