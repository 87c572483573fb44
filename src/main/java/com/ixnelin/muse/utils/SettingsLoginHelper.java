/*
 * Shows a login dialog from the settings fragment, checks that email and password are filled in,
 * and signs in through a LoginWebserviceTask held in loginNetworkTask. A new attempt aborts an
 * unfinished one, and cancelling the progress dialog aborts the task and drops it. On success the
 * dialog closes and the anonymous flag is cleared. Downloads and the lock-screen service start
 * when a session exists, and cached profile data is emptied with a forced sources update. Failures
 * appear as toasts, while blank fields get the inline message.
 */
package com.ixnelin.muse.utils;

import android.accounts.NetworkErrorException;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnelin.muse.R;
import com.ixnelin.muse.fragments.SettingsFragment;
import com.ixnelin.muse.helpers.SharedPreferenceHelper;
import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.holders.MyProfileHolder;
import com.ixnelin.muse.holders.SourcesHolder;
import com.ixnelin.muse.webservices.LoginWebserviceTask;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;

/**
 * Helper for Login from Settings section
 */
public class SettingsLoginHelper {
	
	/* reference of fragment */
	private SettingsFragment fragment = null;
	
	/* instance of network task for Login operation */
	private NetworkAsyncTask<Void, Void, String> loginNetworkTask = null;
	
	
	/**
	 * Constructor
	 * 
	 * @param fragment
	 */
	public SettingsLoginHelper(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Show login edit box
	 */
	public void showLoginEditField() {
		// A new layout is inflated on each call, so the fields start empty.
		LayoutInflater layoutInflater = LayoutInflater.from(fragment.getActivity());
        View promptView = layoutInflater.inflate(R.layout.login_prompt_dialog_layout, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.getActivity());
        alertDialogBuilder.setView(promptView);
         
        final TextView errorMsgTV = (TextView) promptView.findViewById(R.id.error_message_textview);
        
        final EditText emailET = (EditText) promptView.findViewById(R.id.email_edittext);
        final EditText passwordET = (EditText) promptView.findViewById(R.id.password_edittext);
        
        /* text view - Password reset */
        TextView pwdResetTextview = (TextView) promptView.findViewById(R.id.password_reset_textview);
        
        // underline text
        pwdResetTextview.setPaintFlags(pwdResetTextview.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); 
        
        /* hide error message */
        clearMessage(errorMsgTV);
        
        alertDialogBuilder.setTitle(fragment.getString(R.string.label_log_in)).setCancelable(true);
        
        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();
        
        // show it
        alertDialog.show();
        
        Button cancelButton = (Button) promptView.findViewById(R.id.cancel_button);
    	cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// cancel() also notifies any cancel listener before the dialog is dismissed.
				alertDialog.cancel();
			}
		});

    	TextView passwordResetTV = (TextView) promptView.findViewById(R.id.password_reset_textview);
    	passwordResetTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = "http://artists.example/users/reset_password";
				// Hands the address to whichever app handles ACTION_VIEW, such as a browser, then
				// cancels the login dialog.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				fragment.getActivity().startActivity(intent);
				alertDialog.cancel();
			}
		});
    	
    	Button loginButton = (Button) promptView.findViewById(R.id.login_button);
    	loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both values are trimmed, so input of only spaces counts as blank. For example,
				// an email of " " with any password shows the blank-fields message.
				String email = emailET.getText().toString().trim();
				String password = passwordET.getText().toString().trim();
				
				if (email.length() != 0 && password.length() != 0) {
					// Clears any earlier inline error before the request starts, because later
					// failures are reported by toast rather than in this view.
					hideMessage(errorMsgTV);
					
					/* login */
					authenticateAccount(alertDialog, email, password);
				} else {
					showMessage(errorMsgTV, fragment.getString(R.string.label_fields_cannot_be_blank));
				}
			}
    	});
	}
	
	/**
	 * Login with the given credentials
	 * 
	 * @param alertDialog
	 * @param email email id
	 * @param password password
	 */
	private void authenticateAccount(final AlertDialog alertDialog, String email, String password) {
		// The shared progress dialog lives in the fragment's viewUtil, created here on first use.
		if (fragment.viewUtil == null)
			fragment.viewUtil = new ViewUtil();		
		
		fragment.viewUtil.showProgressDialog(fragment.getActivity(), new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (loginNetworkTask != null)
					if (!loginNetworkTask.isComplete()) {
						loginNetworkTask.abort();
						// Nulling the field after the abort lets the next attempt skip the abort
						// check.
						loginNetworkTask = null;
					}
			}
		});
		
		// An unfinished earlier login is aborted before the field is replaced.
		if (loginNetworkTask != null)
			if (!loginNetworkTask.isComplete())
				loginNetworkTask.abort();
		
		loginNetworkTask = createLoginNetworkTask(email, password);
		loginNetworkTask.setOnCompleteListener(new NetworkAsyncTask.OnCompleteListener<String>() {

			@Override
			public void onComplete(String result) {
				/* successfully logged in */
				if (result == null) {					
					// A null result means success, so the dialog is closed here; on failure it
					// stays open for another try.
					alertDialog.cancel();
					
					/* reset anonymous user status to false */
					SharedPreferenceHelper.saveAnonymousUserStatus(false);					
					
					// Services start only if a session was stored; without one, a success still
					// updates the flag, the toast and the caches.
					if (ApplnSessionHolder.getInstance().getSession() != null) {
						/* start package download services */
						BackgroundServerConnectionManager.startDownloadIfRequired(fragment.getActivity().getApplicationContext());
						LockScreenUtil.startLockScreenService(fragment.getActivity().getApplicationContext());
					}
					
					/* show login success toast message */
					ViewUtil.showToastMessage(fragment.getActivity().getApplicationContext(), 
							fragment.getActivity().getResources().getString(R.string.label_login_success), Toast.LENGTH_SHORT);
					
					/* set update required */
					SourcesHolder.getInstance().setForceUpdate(true);
					
					// Profile caches filled before login are emptied so they are refilled instead
					// of reused, alongside the forced sources update set just above.
					MyProfileHolder.getInstance().clearAllPackages();
					MyProfileHolder.getInstance().clearCategories();
					MyProfileHolder.getInstance().clearSources();					
				} else {
					// A non-null result is shown directly as the error text.
					ViewUtil.showToastMessage(fragment.getActivity().getApplicationContext(), result, Toast.LENGTH_SHORT);
				}
				
				// Runs on both branches, after the toast.
				fragment.viewUtil.dismissProgressDialog();
			}
		});

		loginNetworkTask.setOnGenericExceptionListener(new NetworkAsyncTask.OnExceptionListener() {

			@Override
			public void onException(Exception exception) {
				// Generic failures show a fixed unable-to-login message rather than the
				// exception's text.
				fragment.viewUtil.dismissProgressDialog();
				ViewUtil.showToastMessage(fragment.getActivity().getApplicationContext(), 
						fragment.getActivity().getResources().getString(R.string.label_unable_to_login), Toast.LENGTH_SHORT);
			}
		});
		
		loginNetworkTask.setOnNetworkUnavailableListener(new NetworkAsyncTask.OnNetworkUnavailableListener() {

			@Override
			public void onNetworkException(NetworkErrorException exception) {
				fragment.viewUtil.dismissProgressDialog();
				ViewUtil.showToastMessage(fragment.getActivity().getApplicationContext(), 
						fragment.getActivity().getResources().getString(R.string.label_no_network), Toast.LENGTH_SHORT);
			}
		});
		
		// All listeners are attached before execute, so no callback is missed.
		loginNetworkTask.execute();
	}
	
	/**
	 * Create network task for login
	 * 
	 * @param email email id
	 * @param password password
	 * @return LoginWebserviceTask
	 */
	private NetworkAsyncTask<Void, Void, String> createLoginNetworkTask(String email, String password) {
		return new LoginWebserviceTask(email, password);
	}
	
	/**
	 * Clear any messages in Login dialog box
	 * 
	 * @param msgTV TextView
	 */
	private void clearMessage(final TextView msgTV) {
		msgTV.setText("");
		msgTV.setVisibility(View.GONE);
	}
	
	/**
	 * Set messages in Login dialog box
	 * 
	 * @param msgTV TextView
	 */
	private void showMessage(final TextView msgTV, final String message) {
		// Concatenating with "" shows a null message as the text "null" instead of throwing.
		msgTV.setText("" + message);
		msgTV.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hide messages in Login dialog box
	 * 
	 * @param msgTV TextView
	 */
	private void hideMessage(final TextView msgTV) {
		// Only hides the view; the old text stays until the next showMessage overwrites it.
		msgTV.setVisibility(View.GONE);
	}
}
