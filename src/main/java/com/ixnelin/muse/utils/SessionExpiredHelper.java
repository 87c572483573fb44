/*
 * Ends the user's session in two ways: logout asks for confirmation first, while sessionExpired
 * shows a notice with a single button. Both hand off to LogoutAsyncTask, which works on a worker
 * thread: it stops background services, tries to clear a Google sign-in, deletes the stored
 * session and recreates the database tables, resets the in-memory holders and marks the user
 * anonymous. Back on the UI thread it records whether the session had expired and opens
 * LoginActivity. A manual logout opens it at once; an expired session first sends a broadcast and
 * waits one second.
 */
package com.ixnelin.muse.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.LoginActivity;
import com.ixnelin.muse.database.DatabaseHelper;
import com.ixnelin.muse.helpers.SharedPreferenceHelper;
import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.holders.LockScreenPackageHolder;
import com.ixnelin.muse.holders.MyProfileHolder;
import com.ixnelin.muse.holders.PackageCategoryHolder;
import com.ixnelin.muse.holders.PackageHolder;
import com.ixnelin.muse.holders.PageImageHolder;
import com.ixnelin.muse.holders.SignupHolder;
import com.ixnelin.muse.holders.SourceCategoryHolder;
import com.ixnelin.muse.holders.SourceHolder;
import com.ixnelin.muse.holders.SourceProfilePicHolder;
import com.ixnelin.muse.holders.SourcesHolder;
import com.ixnelin.muse.models.SessionModel;
import com.ixnelin.muse.services.DownloadPackageImagesService;
import com.ixnelin.muse.services.PackageActionUpdateService;
import com.ixnelin.muse.services.PackageListDownloadService;
import com.ixnelin.muse.services.lockscreen.LockScreenService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

/**
 * Session management utilities
 */
public class SessionExpiredHelper {
	
	public static final String SESSION_EXPIRED_MESSAGE = "Failed to validate access-token";
	
	/**
	 * Log-out from app and clear all session data
	 * 
	 * @param mActivity current {@link Activity}
	 */
	public static void logout(final Activity mActivity) {
		// Confirming runs the cleanup with sessionExpired false, so onPostExecute opens
		// LoginActivity at once and finishes this activity.
		DialogInterface.OnClickListener positiveButtonlistener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new LogoutAsyncTask(mActivity, false).execute();
			}
		};
		
		// Cancelling only closes the dialog and leaves all session state as it is.
		DialogInterface.OnClickListener negativeButtonlistener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		
		ViewUtil.showAlertDialog(mActivity, 
				null,
				mActivity.getString(R.string.label_do_you_really_want_to_logout), 
				mActivity.getString(R.string.label_logout), 
				positiveButtonlistener, 
				mActivity.getString(R.string.label_cancel), 
				negativeButtonlistener);
	}
	
	/**
	 * Both negative arguments are null, so the notice offers only the login-again button, and the
	 * cleanup runs with sessionExpired true.
	 */
	public static void sessionExpired(final Activity mActivity) {
		DialogInterface.OnClickListener positiveButtonlistener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new LogoutAsyncTask(mActivity, true).execute();
			}
		};
		
		ViewUtil.showAlertDialog(mActivity, 
				null,
				mActivity.getString(R.string.label_session_expired), 
				mActivity.getString(R.string.label_login_again), 
				positiveButtonlistener, 
				null, 
				null);
	}			
	
	/**
	 * Runs the logout cleanup off the UI thread, between a progress dialog shown in onPreExecute
	 * and dismissed in onPostExecute. The activity passed in is the Context for every step and is
	 * still used in onPostExecute.
	 */
	static class LogoutAsyncTask extends AsyncTask<Void, Void, Void> {
		
		Activity mActivity = null;
		/**
		 * Decides which ending onPostExecute takes, and is also copied into ApplnSessionHolder.
		 */
		private boolean sessionExpired = false;
		/**
		 * Each task has its own instance, so the ViewUtil that shows the progress dialog is the
		 * same one that dismisses it.
		 */
		private ViewUtil viewUtil = new ViewUtil();
		
		public LogoutAsyncTask(Activity activity, boolean sessionExpired) {
			mActivity = activity;
			this.sessionExpired = sessionExpired;
		}
		
		@Override
		protected void onPreExecute() {
			viewUtil.showProgressDialog(mActivity, null);
			super.onPreExecute();
		}
		
		/**
		 * Builds a client for the Plus API. Only if that client reports being connected does it
		 * clear the default account, disconnect and connect again.
		 */
		private void clearGoogleSessionIfAvailable() {
			GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
		    .addApi(Plus.API)
		    .addScope(Plus.SCOPE_PLUS_LOGIN)
		    .build();
		
			if (mGoogleApiClient != null) {
				if (mGoogleApiClient.isConnected()) {
					Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
					mGoogleApiClient.disconnect();
					mGoogleApiClient.connect();
				}
			}
		}
		
		/**
		 * Services are stopped before the database is touched; stored state is wiped next, then
		 * the in-memory holders, and the anonymous flag is set last.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			/* stop all services */
			stopServices();

			/* clear session cookie from Google session if connected */
			clearGoogleSessionIfAvailable();
			
			/* delete session from database */
			DatabaseHelper dbHelper = null;
			try {
				// Deletes the current session row, then drops and recreates the tables through the
				// helper's logout methods.
				dbHelper = OpenHelperManager.getHelper(mActivity, DatabaseHelper.class);
				dbHelper.getDao(SessionModel.class).delete(ApplnSessionHolder.getInstance().getSession());
				dbHelper.dropAllTablesOnLogout();
				dbHelper.createAllTablesOnLogout();
			} catch (NullPointerException e) {
				// keep going
				e.printStackTrace();
			} catch (SQLException e){
				// A failure at any database step, including a missing session, is only logged, and
				// the in-memory cleanup below still runs.
				Log.e("SQLException", "" + e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// OpenHelperManager counts acquisitions, so the helper is released only when
				// getHelper succeeded, which keeps each acquire paired with one release.
				if (dbHelper != null) {
					OpenHelperManager.releaseHelper();
				}
			}
			
			/* clear all possible sessions */
			ApplnSessionHolder.getInstance().clearSession(mActivity);
			
			// Each holder is reset so that no cached packages, sources, categories, search state
			// or images outlive the session.
			SignupHolder.getInstance().clearPackages();
			SignupHolder.getInstance().clearPackageSelection();
			LockScreenPackageHolder.getInstance().clearPackage();
			MyProfileHolder.getInstance().clearAllPackages();
			MyProfileHolder.getInstance().clearCategories();
			MyProfileHolder.getInstance().clearSources();			
			PackageCategoryHolder.getInstance().clearCategory();
			PackageHolder.getInstance().clearPackage();
			SourcesHolder.getInstance().clearAllSources();
			SourcesHolder.getInstance().clearCategories();
			SourcesHolder.getInstance().clearSearchKey();
			SourcesHolder.getInstance().clearSearchedSources();
			SourceCategoryHolder.getInstance().clearCategory();
			SourceHolder.getInstance().clearSource();
			PageImageHolder.getInstance().clearAllImages();
			SourceProfilePicHolder.getInstance().clearAllImages();

			/* set to anonymous mode */
			SharedPreferenceHelper.saveAnonymousUserStatus(true);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			viewUtil.dismissProgressDialog();
			// Set before either branch, so the flag is already in place when LoginActivity starts.
			ApplnSessionHolder.getInstance().setSessionExpired(sessionExpired);
			if (!sessionExpired) {
				/* redirect to login activity */
				Intent intent = new Intent(ApplicationContextProvider.getContext(), LoginActivity.class);
				// The application context is not an Activity, so NEW_TASK is required to start an
				// activity from it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ApplicationContextProvider.getContext().startActivity(intent);			
				// Finishing removes the current activity from behind LoginActivity.
				mActivity.finish();
			} else {
				// Broadcasts the finish action to any registered receivers before the login screen
				// opens.
				mActivity.sendBroadcast(new Intent("android.intent.action.ACTIVITY_FINISH_ACTION"));
				/* redirect to login activity */
				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Intent intent = new Intent(ApplicationContextProvider.getContext(), LoginActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								ApplicationContextProvider.getContext().startActivity(intent);
							}
						});
					}
				};

				// This Handler is created on the UI thread in onPostExecute, so it posts to the
				// main looper, and LoginActivity starts about 1000 ms after the broadcast.
				Handler handler = new Handler();
				handler.postDelayed(runnable, 1000);
			}
		}
		
		/**
		 * Each stop is requested even if that service is not running, in which case stopService
		 * just returns false.
		 */
		private void stopServices() {
			mActivity.stopService(new Intent(mActivity, DownloadPackageImagesService.class));
			mActivity.stopService(new Intent(mActivity, PackageActionUpdateService.class));
			mActivity.stopService(new Intent(mActivity, PackageListDownloadService.class));
			mActivity.stopService(new Intent(mActivity, LockScreenService.class));
		}
		
	}
}
