/*
 * Runs an anonymous sign-in each time this screen resumes and then sends the user onward. onResume
 * clears the container, shows a splash layout, resets the retained fragment's data and starts a
 * network task behind a progress dialog. The task's listeners either add three bundled packages,
 * start background services when a session exists and open the next screens, or show a toast and
 * finish. Only the latest task is kept in a field, and an unfinished one is aborted before it is
 * replaced and in onDestroy. At the task root, back must be pressed twice within two seconds to
 * exit.
 */
package com.ixnelin.muse.activities;

import android.accounts.NetworkErrorException;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.lockscreen.LockScreenActivity;
import com.ixnelin.muse.helpers.StaticPackageInjectionHelper;
import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.holders.fragments.LoginRetainedFragment;
import com.ixnelin.muse.utils.BackgroundServerConnectionManager;
import com.ixnelin.muse.utils.LockScreenUtil;
import com.ixnelin.muse.utils.ViewUtil;
import com.ixnelin.muse.webservices.AnonymousLoginWebserviceTask;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LoginActivity extends BaseActivity {
	private static final String TAG = LoginActivity.class.getSimpleName();
	private static String TAG_LOGIN_ACTIVITY = "login_activity";

	/**
	 * Host for the splash view; it is emptied and refilled on every resume.
	 */
	private ViewGroup mContainerView;
	private ViewUtil viewUtil = null;
	/**
	 * The one login task this activity tracks; it is replaced on each resume and aborted if still
	 * running when the activity is destroyed.
	 */
	private NetworkAsyncTask<Void, Void, String> anonymousLoginWebserviceTask;

	String socialMediaType = "";
	/**
	 * Looked up by TAG_LOGIN_ACTIVITY, so a recreated activity reuses the fragment the manager
	 * restored instead of adding a second one.
	 */
	private LoginRetainedFragment dataFragment;
	Dialog mProgressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout and container lookup happen before super.onCreate, so mContainerView is
		// already set when the base class's onCreate runs.
		setContentView(R.layout.activity_login_layout);
	    mContainerView = (ViewGroup) findViewById(R.id.login_container);

	    super.onCreate(savedInstanceState);

		getHashKey();
		checkAndAddRetainedFragment();
	}

	private void checkAndAddRetainedFragment() {
		FragmentManager fm = getFragmentManager();
		// Null on first launch; after a recreation this returns the restored fragment.
		dataFragment =  (LoginRetainedFragment) fm.findFragmentByTag(TAG_LOGIN_ACTIVITY);
		
		//add retained fragment if null
		if (dataFragment == null) {
			dataFragment = new LoginRetainedFragment();
		    // The field is set directly rather than read back, because commit is applied
		    // asynchronously and a lookup right after it may not find the fragment yet.
		    fm.beginTransaction().add(dataFragment, TAG_LOGIN_ACTIVITY).commit();
		}
	}

	/**
	 * Logs the Base64 SHA digest of each signing certificate under the KeyHash tag; if the package
	 * lookup or digest fails, nothing is logged.
	 */
	private void getHashKey() {
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
				}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NoSuchAlgorithmException e) {
		}
	}

	@Override
	public void onStart() {
	    super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only the first, so coming back to this screen clears it and
		// starts a fresh login.
		initViews();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Only a task that has not completed is aborted; its listeners call finish and touch the
		// dialog on this activity.
		if(anonymousLoginWebserviceTask != null && !anonymousLoginWebserviceTask.isComplete()) {
			anonymousLoginWebserviceTask.abort();
			anonymousLoginWebserviceTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	//not used in our application
	private void checkKeyHash(){
	    // Same digest logging as getHashKey, but for a fixed package name, at warning level, with
	    // lookup and digest failures logged as errors.
	    String packageName = "com.ixnelin.muse";
	    try {
	        PackageInfo info = getPackageManager().
	                getPackageInfo(packageName,
	                        PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            Log.w("KeyHash:", Base64.encodeToString(md.digest(),
	                    Base64.DEFAULT));
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	        Log.e("NameNotFoundException:",""+e.getMessage());
	    } catch (NoSuchAlgorithmException e) {
	        Log.e("NoSuchAlgorithmException:",""+e.getMessage());
	    }
	}

	private void initViews() {
		//remove all views from main container
		mContainerView.removeAllViews();
		// Order matters: the splash view and the cleared fragment data are in place before the
		// login task begins.
		addInitialView();
		authenticateAccount();
	}
	
	private void addInitialView() {
		ViewGroup initialView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_splash_layout, mContainerView, false);
		mContainerView.addView(initialView);
		// Each login attempt starts from empty retained-fragment state.
		dataFragment.clearData();
	}
	
	private void authenticateAccount() {
		// Created once and reused, so the instance that shows the progress dialog is the same one
		// that later dismisses it.
		if(viewUtil == null) {
			viewUtil = new ViewUtil();
		}
		viewUtil.showProgressDialog(LoginActivity.this, null);
		// A still-running task is aborted before the field is overwritten, so at most one tracked
		// task runs at a time.
		if(anonymousLoginWebserviceTask != null && !anonymousLoginWebserviceTask.isComplete()) {
			anonymousLoginWebserviceTask.abort();
		}
		anonymousLoginWebserviceTask = createAnonymousLoginNetworkTask();
		
		anonymousLoginWebserviceTask.setOnCompleteListener(new NetworkAsyncTask.OnCompleteListener<String>() {
			@Override
			public void onComplete(String errorMessage) {
				// A null message means success; any non-null value is shown as the error text.
				if (errorMessage == null) {
					
					// The three bundled packages are added to the database before any navigation
					// happens.
					StaticPackageInjectionHelper.addStaticPackagesToDB("static_package_1.json", 
							R.drawable.static_package_image_1_salvador);
				
					StaticPackageInjectionHelper.addStaticPackagesToDB("static_package_2.json", 
							R.drawable.static_package_image_2_claude);
				
					StaticPackageInjectionHelper.addStaticPackagesToDB("static_package_3.json", 
							R.drawable.static_package_image_3_giorgio);
					// Background download and the lock screen service start only when a session
					// exists after login.
					if(ApplnSessionHolder.getInstance().getSession() != null) {
						BackgroundServerConnectionManager.startDownloadIfRequired(getApplicationContext());
						LockScreenUtil.startLockScreenService(getApplicationContext());
					}
					navigateToNextScreen();
				} else {
					//show error toast
					ViewUtil.showToastMessage(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
					//close the activity
					finish();
				}
				// Reached on both branches, so the dialog closes after navigation on success and
				// after finish on error.
				viewUtil.dismissProgressDialog();
			}
		});
		
		anonymousLoginWebserviceTask.setOnGenericExceptionListener(new NetworkAsyncTask.OnExceptionListener() {
			@Override
			public void onException(Exception exception) {
				// Generic failures and a missing network both close the dialog, show a fixed
				// message and finish, so there is no retry from this screen.
				viewUtil.dismissProgressDialog();
				//show toast message and finish activity
				ViewUtil.showToastMessage(getApplicationContext(), getResources().getString(R.string.label_unable_to_signup), Toast.LENGTH_SHORT);
				finish();
			}
		});
		
		anonymousLoginWebserviceTask.setOnNetworkUnavailableListener(new NetworkAsyncTask.OnNetworkUnavailableListener() {
			@Override
			public void onNetworkException(NetworkErrorException exception) {
				viewUtil.dismissProgressDialog();
				//show toast message and finish activity
				ViewUtil.showToastMessage(getApplicationContext(), getResources().getString(R.string.label_no_network), Toast.LENGTH_SHORT);
				finish();
			}
		});
		
		anonymousLoginWebserviceTask.execute();
	}
	
	private NetworkAsyncTask<Void, Void, String> createAnonymousLoginNetworkTask() {
		// Single point where the task instance used by authenticateAccount is built.
		return new AnonymousLoginWebserviceTask();
	}

	private void navigateToNextScreen() {
		ViewUtil.showToastMessage(getApplicationContext(), getResources().getString(R.string.label_signup_success), Toast.LENGTH_SHORT);
		// LockScreenActivity is started first and IntroActivity second; this activity does not
		// finish itself here.
		startActivity(new Intent(this, LockScreenActivity.class));
		startActivity(new Intent(this, IntroActivity.class));
		sendBroadcast(new Intent("android.intent.action.ACTIVITY_FINISH_ACTION"));
	}

	/**
	 * Static, so the time of the last back press survives activity recreation and is shared by all
	 * instances.
	 */
	private static long back_pressed;

	@Override
	public void onBackPressed() {

		// The two-press exit applies only when this activity is the task root; otherwise back
		// behaves normally.
		if (isTaskRoot()) {
			showExitWarning();

		} else {
			super.onBackPressed();
		}
	}

	private void showExitWarning() {
		// Exits only if the previous press was under 2000 ms ago: with back_pressed at 10000, a
		// press at 11500 exits since 12000 > 11500, while a press at 12500 only shows the warning.
		if (back_pressed + 2000 > System.currentTimeMillis())
		{super.onBackPressed();
			finish();}
		else Toast.makeText(getBaseContext(), getString(R.string.exit_warning_message), Toast.LENGTH_SHORT).show();
		// Updated on every press, so each warning restarts the two-second window.
		back_pressed = System.currentTimeMillis();
	}
}
