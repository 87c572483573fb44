/*
 * Shows a change-password dialog from the settings fragment, checks the three fields locally and
 * sends the request through a ChangePasswordWebserviceTask. Only the latest request is kept in
 * changePasswordNetworkTask: starting a new one aborts an unfinished one, and cancelling the
 * progress dialog aborts it too. The task's listeners use the fragment's shared viewUtil to close
 * the progress dialog. They report the outcome inside the same dialog, or hand a session expiry to
 * SessionExpiredHelper.
 */
package com.ixnelin.muse.utils;

import android.accounts.NetworkErrorException;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnelin.muse.R;
import com.ixnelin.muse.fragments.SettingsFragment;
import com.ixnelin.muse.webservices.ChangePasswordWebserviceTask;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;

/**
 * Helper for Change password from Settings section
 */
public class SettingsChangePasswordHelper {
	
	/* reference of fragment */
	private SettingsFragment fragment = null;
	
	/* instance of network task for Password Change */
	public NetworkAsyncTask<Void, Void, String> changePasswordNetworkTask = null;
	
	/**
	 * Constructor
	 * 
	 * @param fragment
	 */
	public SettingsChangePasswordHelper(SettingsFragment fragment) {
		this.fragment = fragment;
	}
	
	/**
	 * Show Password change prompt dialog box from Setting page
	 */
	public void showChangePasswordEditField() {
		// The layout is inflated anew on each call, so the fields start empty every time.
		LayoutInflater layoutInflater = LayoutInflater.from(fragment.getActivity());
        View promptView = layoutInflater.inflate(R.layout.change_password_prompt_dialog_layout, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.getActivity());
        alertDialogBuilder.setView(promptView);
         
        final TextView changePwdErrorMsgTV = (TextView) promptView.findViewById(R.id.change_password_error_message_textview);
        
        final EditText currentPasswordET = (EditText) promptView.findViewById(R.id.current_password_edittext);
        final EditText newPasswordET = (EditText) promptView.findViewById(R.id.password_edittext);
        final EditText reNewPasswordET = (EditText) promptView.findViewById(R.id.confirm_password_edittext);
        
        // The message starts hidden with GONE, so it takes no space until an error is shown.
        clearChangePasswordMessage(changePwdErrorMsgTV);
        
        alertDialogBuilder.setTitle(fragment.getString(R.string.label_change_password)).setCancelable(true);
        
        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();
        
        // show it
        alertDialog.show();
        
        Button cancelButton = (Button) promptView.findViewById(R.id.cancel_button);
    	cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// cancel() rather than dismiss(), so any cancel listener on the dialog is notified
				// as well.
				alertDialog.cancel();
			}
		});
    	
    	Button changePasswordButton = (Button) promptView.findViewById(R.id.change_password_button);
    	changePasswordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Inputs are trimmed, so a field holding only spaces counts as blank and outer
				// spaces never reach the request.
				String currentPassword = currentPasswordET.getText().toString().trim();
				String newPassword = newPasswordET.getText().toString().trim();
				String reNewPassword = reNewPasswordET.getText().toString().trim();
				
				// The checks run in order: blank fields, then a mismatch between the new password
				// and its confirmation, then whether anything changed. For example, current "abc",
				// new "xyz" and confirm "xyq" stops at the mismatch message.
				if (currentPassword.length() != 0 && newPassword.length() != 0 && reNewPassword.length() != 0) {
					if (!newPassword.equals(reNewPassword))
						setChangePasswordMessage(changePwdErrorMsgTV, fragment.getString(R.string.label_password_mismatch));
					else {
						// In this branch the new password already equals the confirmation, so the
						// test reduces to whether it differs from the current one. If it is the
						// same, the dialog simply closes and no request is sent.
						if (!currentPassword.equals(newPassword) || !newPassword.equals(reNewPassword)) {
							/* change password */
							changePassword(alertDialog, changePwdErrorMsgTV, currentPassword, newPassword);
						} else {
							alertDialog.dismiss();
						}
					}
					
				} else {
					setChangePasswordMessage(changePwdErrorMsgTV, fragment.getString(R.string.label_password_cannot_be_blank));
				}
			}
    	});
	}

	/**
	 * Change password
	 * 
	 * @param alertDialog alertDialog
	 * @param changePwdErrorMsgTV TextView
	 * @param oldPassword
	 * @param newPassword
	 */
	private void changePassword(final AlertDialog alertDialog, final TextView changePwdErrorMsgTV, String oldPassword, String newPassword) {
		// The progress dialog lives in the fragment's viewUtil, created here on first use and
		// shared with every listener below.
		if (fragment.viewUtil == null)
			fragment.viewUtil = new ViewUtil();		
		
		fragment.viewUtil.showProgressDialog(fragment.getActivity(), new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the progress dialog aborts the request only while it is still
				// running.
				if (changePasswordNetworkTask != null)
					if (!changePasswordNetworkTask.isComplete())
						changePasswordNetworkTask.abort();
			}
		});
		
		// An unfinished earlier request is aborted before the field is replaced by the new task.
		if (changePasswordNetworkTask != null)
			if (!changePasswordNetworkTask.isComplete())
				changePasswordNetworkTask.abort();
		
		changePasswordNetworkTask = createChangePasswordNetworkTask(oldPassword, newPassword);
		changePasswordNetworkTask.setOnCompleteListener(new NetworkAsyncTask.OnCompleteListener<String>() {

			@Override
			public void onComplete(String result) {
				// A null result means success. Any other string is treated as an error message and
				// shown in the dialog, which stays open so the user can try again.
				if (result == null) {
					ViewUtil.showToastMessage(fragment.getActivity().getApplicationContext(),
							fragment.getString(R.string.label_password_changed_successfully),
							Toast.LENGTH_SHORT);
					alertDialog.dismiss();					
				} else {
					setChangePasswordMessage(changePwdErrorMsgTV, result);
				}
				
				fragment.viewUtil.dismissProgressDialog();
			}
		});
		
		changePasswordNetworkTask.setOnSessionExpiredListener(new NetworkAsyncTask.OnSessionExpiredListener() {

			@Override
			public void onSessionExpired() {
				fragment.viewUtil.dismissProgressDialog();
				// The progress dialog is closed first, and the expiry notice then leads to the
				// full logout cleanup and the login screen.
				SessionExpiredHelper.sessionExpired(fragment.getActivity());
			}
		});

		changePasswordNetworkTask.setOnGenericExceptionListener(new NetworkAsyncTask.OnExceptionListener() {

			@Override
			public void onException(Exception exception) {
				fragment.viewUtil.dismissProgressDialog();
				// The dialog stays open and shows the exception's message in the same error view.
				setChangePasswordMessage(changePwdErrorMsgTV, exception.getMessage());
			}
		});
		
		changePasswordNetworkTask.setOnNetworkUnavailableListener(new NetworkAsyncTask.OnNetworkUnavailableListener() {

			@Override
			public void onNetworkException(NetworkErrorException exception) {
				fragment.viewUtil.dismissProgressDialog();
				setChangePasswordMessage(changePwdErrorMsgTV, fragment.getString(R.string.label_no_network));
			}
		});
		
		// All listeners are attached before execute, so none of the callbacks can be missed.
		changePasswordNetworkTask.execute();
	}
	
	/**
	 * Create network task for password change
	 * 
	 * @param oldPassword current password
	 * @param newPassword new password
	 * @return ChangePasswordWebserviceTask
	 */
	private NetworkAsyncTask<Void, Void, String> createChangePasswordNetworkTask(String oldPassword, String newPassword) {
		return new ChangePasswordWebserviceTask(oldPassword, newPassword);
	}
	
	/**
	 * Clear any messages in Change Password dialog box
	 * 
	 * @param changePwdErrorMsgTV TextView
	 */
	private void clearChangePasswordMessage(final TextView changePwdErrorMsgTV) {
		changePwdErrorMsgTV.setText("");
		changePwdErrorMsgTV.setVisibility(View.GONE);
	}
	
	/**
	 * Set messages in Change Password dialog box
	 * 
	 * @param changePwdErrorMsgTV TextView
	 */
	private void setChangePasswordMessage(final TextView changePwdErrorMsgTV, final String message) {
		// Concatenating with an empty string turns a null message into the text "null" instead of
		// throwing.
		changePwdErrorMsgTV.setText("" + message);
		changePwdErrorMsgTV.setVisibility(View.VISIBLE);
	}
}
