/*
 * Keeps the current SessionModel in a lazily created singleton, together with flags for session
 * expiry and logging in again. clearSession(Context) also resets the local database by asking
 * DatabaseHelper to drop and recreate its tables. Setting the instance to null makes the next
 * getInstance build a fresh holder with no session and both flags false.
 */
package com.ixnelin.muse.holders;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixnelin.muse.database.DatabaseHelper;
import com.ixnelin.muse.models.SessionModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

public class ApplnSessionHolder {
	
	private static ApplnSessionHolder singletonInstance = null;
	
	private SessionModel sessionModel = null;
	private boolean isSessionExpired = false;
	private boolean loginAgain = false;
	
	/** 
	 *	Getter Methods 
	 */
	
	public static ApplnSessionHolder getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new ApplnSessionHolder();
        }
        return singletonInstance;
    }
	
	public static ApplnSessionHolder getSingletonInstance() {
		return singletonInstance;
	}
	
	public static void setSingletonInstance(ApplnSessionHolder singletonInstance) {
		ApplnSessionHolder.singletonInstance = singletonInstance;
	}
	
	public void setSession(SessionModel sessionModel) {
		this.sessionModel = sessionModel;
	}
	
	public SessionModel getSession() {
		return sessionModel;
	}
	
	public void clearSession() {
		sessionModel = null;
	}
	
	public void clearSession(Context context) {
		// The in-memory session is cleared first, so it is gone even if the database reset throws.
		clearSession();
		try {	        	
			DatabaseHelper mDatabaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
			
			// Dropping before creating leaves empty tables. If the drop throws, the create is
			// skipped and only the message is logged.
			mDatabaseHelper.dropAllTables();
			mDatabaseHelper.createAllTables();
        }            
        catch (SQLException e) {
        	Log.e("SQLException", "" + e.getMessage());
        }
        finally {
        	OpenHelperManager.releaseHelper();
        }
	}

	public boolean isGooglePlusAccount() {
		// With no session, the NullPointerException from sessionModel is caught and reported as
		// false, the same result as any account type other than 1.
		try {
			// account type 1 - Google Plus
			if (sessionModel.getAccountType() == 1) {
				return true;
			}
		}
		catch (Exception e) {
			return false;
		}
		
		return false;
	}
	
	public boolean isFacebookAccount() {
		try {
			// account type 2 - Facebook
			if (sessionModel.getAccountType() == 2) {
				return true;
			}
		}
		catch (Exception e) {
			return false;
		}
		
		return false;
	}
	
	public byte[] getProfilePicByteFile() {
		// These profile picture accessors need a session. With sessionModel null they throw
		// instead of returning null.
		return sessionModel.getProfilePicByteFile();
	}
	
	public void setProfilePicByteFile(byte[] byteFile) {
		sessionModel.setProfilePicByteFile(byteFile);
	}
	
	public Bitmap getProfilePicBitmapFile() {
		return sessionModel.getProfilePicBitmapFile();
	}
	
	public void setProfilePicBitmapFile(Bitmap bitmapFile) {
		sessionModel.setProfilePicBitmapFile(bitmapFile);
	}
	
	public boolean isSessionExpired() {
		return this.isSessionExpired;
	}
	
	public void setSessionExpired(boolean sessionExpired) {
		this.isSessionExpired = sessionExpired;
	}

	public boolean loginAgain() {
		return this.loginAgain;
	}

	public void setLoginAgain(boolean loginAgain) {
		this.loginAgain = loginAgain;
	}

}
