/*
 * Stores two boolean flags, anonymous-user status and whether the lock screen shows, in one
 * private preferences file reached through the application context. Each save writes one key, and
 * each read falls back to a default when the key was never written: true for the lock screen, and
 * a value worked out from the current session for the anonymous flag.
 */
package com.ixnelin.muse.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnelin.muse.models.SessionModel;
import com.ixnelin.muse.utils.ApplicationContextProvider;
import com.ixnelin.muse.utils.ApplnSessionHelper;

public class SharedPreferenceHelper {

	// Shared Preferences
	private static final String PREFS_NAME = "MusePrefs";
	
	private static final String IS_ANONYMOUS_USER = "isAnonymousUser";
	private static final String SHOULD_SHOW_LOCK_SCREEN = "shouldShowLockScreen";
	
	public static void saveAnonymousUserStatus(boolean isAnonymousUser) {
		
		SharedPreferences settings = ApplicationContextProvider.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean(IS_ANONYMOUS_USER, isAnonymousUser);
	    
	    // commit blocks until the write finishes, so a read straight after this sees the new
	    // value; its boolean result is ignored.
	    editor.commit();
	}
	
	/*
	 * 	- returns the stored anonymous status; if none is stored, the user
	 * 	is anonymous when there is no session or the session's username is blank.
	 */
	public static boolean isAnonymousUser() {
		ApplnSessionHelper mApplnSessionHelper = new ApplnSessionHelper();
		
		SessionModel nSession = mApplnSessionHelper.getSession(ApplicationContextProvider.getContext());
		
		boolean isAnonymousUser = nSession == null || nSession.getUserName().length() <= 0;
		
		return ApplicationContextProvider.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(IS_ANONYMOUS_USER, isAnonymousUser);
	}
	
	public static void saveLockScreenStatus(boolean shouldShowLockScreen) {
		
		SharedPreferences settings = ApplicationContextProvider.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean(SHOULD_SHOW_LOCK_SCREEN, shouldShowLockScreen);
	    
	    editor.commit();
	}
	
	public static boolean shouldShowLockScreen() {
		// Defaults to true, so the lock screen shows until saveLockScreenStatus(false) has been
		// called once.
		return ApplicationContextProvider.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(SHOULD_SHOW_LOCK_SCREEN, true);
	}

}
