/*
 * Runs the signup web service task from an Activity while a cancellable progress dialog is shown,
 * and reacts to its outcome. doNetworkAction aborts any unfinished earlier task, creates a
 * SignupWebserviceTask from the SignupHolder, attaches completion, generic-exception and
 * no-network listeners, then executes it. A null result counts as success: the anonymous flag is
 * cleared, background download and the lock screen service start if a session exists, cached
 * profile data is cleared, sources are forced to refresh, and the listener is told. Any other
 * result is shown as the error text.
 */
package com.ixnelin.muse.webservices.helpers;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.IntroActivity;
import com.ixnelin.muse.activities.lockscreen.LockScreenActivity;
import com.ixnelin.muse.helpers.SharedPreferenceHelper;
import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.holders.MyProfileHolder;
import com.ixnelin.muse.holders.SignupHolder;
import com.ixnelin.muse.holders.SourcesHolder;
import com.ixnelin.muse.utils.BackgroundServerConnectionManager;
import com.ixnelin.muse.utils.LockScreenUtil;
import com.ixnelin.muse.utils.ViewUtil;
import com.ixnelin.muse.webservices.SignupWebserviceTask;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;

public class SignupNetworkTaskHelper
{
	/**
	 * Holds the latest task so a new run or a cancel can abort it; it is null before the first run
	 * and after cancelSignupNetworkTask aborts an unfinished one.
	 */
	NetworkAsyncTask<Void, Void, String> signupNetworkTask;

	ViewUtil mViewUtil;

	Activity mActivity;

	signupSuccessListener signupListener;

	SignupHolder mHolder;

	/**
	 * signupListener is called on success without a null check, so it must not be null.
	 */
	public SignupNetworkTaskHelper(Activity activity,
			SignupHolder signupHolder, signupSuccessListener signupListener)
	{
		this.mActivity = activity;
		this.mHolder = signupHolder;
		this.signupListener=signupListener;
	}

	/**
	 * Called once for each successful completion, before the progress dialog is dismissed.
	 */
	public interface signupSuccessListener
	{
		void onSignupSuccessFul();
	}

	/**
	 * The dialog is shown before the old task is aborted and the new one is created. Its cancel
	 * listener reads the signupNetworkTask field at cancel time, so it aborts whichever task is
	 * current then.
	 */
	public void doNetworkAction()
	{
		// Initialize the view util class...
		this.mViewUtil = new ViewUtil();
		// Show a progress dialog...
		this.mViewUtil.showProgressDialog(mActivity,
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Only a task that is still running is aborted; a task that has completed
						// is left as it is.
						if (signupNetworkTask != null
								&& !signupNetworkTask.isComplete())
						{
							signupNetworkTask.abort();
						}
					}
				});
		// Cancel any older signupNetworkTask jobs...
		if (signupNetworkTask != null && !signupNetworkTask.isComplete())
		{
			signupNetworkTask.abort();
		}
		// Create the signupNetworkTask...
		signupNetworkTask = this.createSignupNetworkTask();
		// Add all the appropriate callbacks...
		this.signupNetworkTask
				.setOnCompleteListener(new NetworkAsyncTask.OnCompleteListener<String>()
				{
					@Override
					public void onComplete(String result)
					{
						// A null result means the signup succeeded...
						if (result == null)
						{
							SharedPreferenceHelper.saveAnonymousUserStatus(false);
							// Download and the lock screen service start only when signup left a
							// session in place; the rest of the success handling runs either way.
							if(ApplnSessionHolder.getInstance().getSession()!=null){
								BackgroundServerConnectionManager.startDownloadIfRequired(mActivity.getApplicationContext());
								LockScreenUtil.startLockScreenService(mActivity.getApplicationContext());
							}
							ViewUtil.showToastMessage(
									mActivity.getApplicationContext(),
									mActivity.getResources().getString(
											R.string.label_signup_success), Toast.LENGTH_SHORT);
							// Force the sources to be refreshed...
							SourcesHolder.getInstance().setForceUpdate(true);
							// Empty the user holder...
							MyProfileHolder.getInstance().clearAllPackages();
							// Categories and sources are cleared along with packages, so the new
							// account starts with no profile data cached.
							MyProfileHolder.getInstance().clearCategories();
							MyProfileHolder.getInstance().clearSources();
							signupListener.onSignupSuccessFul();
						}
						else
						{
							// Show the returned error message...
							ViewUtil.showToastMessage(
									mActivity.getApplicationContext(), result,
									Toast.LENGTH_SHORT);
						}
						// The dialog is dismissed for both success and error results, after the
						// success listener has already run.
						mViewUtil.dismissProgressDialog();
					}
				});
		this.signupNetworkTask
				.setOnGenericExceptionListener(new NetworkAsyncTask.OnExceptionListener()
				{
					@Override
					public void onException(Exception exception)
					{
						// Remove the progress dialog and show the failure message...
						mViewUtil.dismissProgressDialog();
						// A fixed failure message is shown in place of the exception's own text.
						ViewUtil.showToastMessage(
								mActivity.getApplicationContext(),
								mActivity.getResources().getString(
										R.string.label_unable_to_signup),
								Toast.LENGTH_SHORT);
					}
				});
		this.signupNetworkTask
				.setOnNetworkUnavailableListener(new NetworkAsyncTask.OnNetworkUnavailableListener()
				{
					@Override
					public void onNetworkException(NetworkErrorException exception)
					{
						// Pass the unavailable message and show...
						// and also remove progress dialog...
						mViewUtil.dismissProgressDialog();
						// Network loss gets its own message, separate from the generic failure
						// above.
						ViewUtil.showToastMessage(
								mActivity.getApplicationContext(),
								mActivity.getResources().getString(
										R.string.label_no_network), Toast.LENGTH_SHORT);
					}
				});
		// Execute it...
		signupNetworkTask.execute();
	}

	private NetworkAsyncTask<Void, Void, String> createSignupNetworkTask()
	{
		// Every run builds a new task from the same mHolder reference that was passed to the
		// constructor.
		return new SignupWebserviceTask(mHolder);
	}

	public void cancelSignupNetworkTask()
	{
		// Only an unfinished task is aborted and released; a completed task stays referenced until
		// the next run replaces it.
		if (signupNetworkTask != null && !signupNetworkTask.isComplete())
		{
			signupNetworkTask.abort();
			signupNetworkTask = null;
		}
	}
	
	private void navigateToNextScreen()
	{
		// Show the signup success message...
		ViewUtil.showToastMessage(
				mActivity.getApplicationContext(),
				mActivity.getResources().getString(
						R.string.label_signup_success), Toast.LENGTH_SHORT);

		Intent intent = new Intent(mActivity, LockScreenActivity.class);
		mActivity.startActivity(intent);	
		Intent intentLogin = new Intent(mActivity, IntroActivity.class);
		mActivity.startActivity(intentLogin);
		mActivity.sendBroadcast(new Intent(
				"android.intent.action.ACTIVITY_FINISH_ACTION"));
	}
}
