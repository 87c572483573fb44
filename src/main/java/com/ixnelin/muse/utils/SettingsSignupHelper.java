/*
 * Builds and runs a sign-up dialog for the settings screen. showSignupEditField inflates the
 * layout, attaches text watchers to the email and password fields and click handlers to the two
 * buttons. Each email edit that passes the local format check starts a remote check; its outcome
 * is kept in emailCheckState and shown as a tinted icon, while password edits only retint their
 * icon by length. Pressing sign up rechecks both formats and, unless the last remote result was
 * non-null, fills SignupHolder and passes it to SignupNetworkTaskHelper, whose success callback
 * closes the dialog. showSignupEditField must run first, because it assigns the dialog and views
 * that every other method uses.
 */
package com.ixnelin.muse.utils;

import android.accounts.NetworkErrorException;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnelin.muse.R;
import com.ixnelin.muse.fragments.SettingsFragment;
import com.ixnelin.muse.holders.SignupHolder;
import com.ixnelin.muse.webservices.ValidateEmailWebserviceTask;
import com.ixnelin.muse.webservices.helpers.SignupNetworkTaskHelper;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;

public class SettingsSignupHelper implements SignupNetworkTaskHelper.signupSuccessListener{

	/**
	 * Assigned in showSignupEditField and closed either by the cancel button or by
	 * onSignupSuccessFul.
	 */
	AlertDialog alertDialog;
	private SettingsFragment fragment = null;
	TextView errorMsgTV;
	EditText emailET, passwordET;
	/**
	 * The most recent email check, kept so that a later edit can abort it while it is still
	 * running.
	 */
	private NetworkAsyncTask<Void, Void, String> validateEmailNetworkTask;
	/**
	 * -1 means there is no usable remote result (not checked yet, pending, failed, or the format
	 * is invalid). 0 means the check returned null and the icon is green. 1 means it returned a
	 * non-null result, the icon is red and sign-up is refused.
	 */
	private int emailCheckState = -1;
	/**
	 * A new helper is created on each accepted click and replaces the previous one.
	 */
	SignupNetworkTaskHelper signupNetworkTaskHelper;
	public SettingsSignupHelper(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	public void showSignupEditField(){
		LayoutInflater layoutInflater = LayoutInflater.from(fragment.getActivity());
		View userInputDialogView = layoutInflater.inflate(R.layout.signup_prompt_dialog_layout, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.getActivity());
		alertDialogBuilder.setView(userInputDialogView);
		errorMsgTV = (TextView) userInputDialogView.findViewById(R.id.error_message_textview);
		emailET = (EditText) userInputDialogView.findViewById(R.id.email_edittext);
		passwordET = (EditText) userInputDialogView.findViewById(R.id.password_edittext);
		// The icon is set by hand here because the watchers fire only after the first edit.
		emailET.setCompoundDrawablesWithIntrinsicBounds(getEmailDefaultDrawable(), null, null, null);
		// The error text stays hidden until a blank-field attempt.
		clearMessage(errorMsgTV);
		alertDialogBuilder.setTitle(fragment.getString(R.string.label_sign_up)).setCancelable(true);

		alertDialog = alertDialogBuilder.create();
		alertDialog.show();

		emailET.addTextChangedListener(emailTextChangeListener);
		passwordET.addTextChangedListener(passwordTextChangeListener);

		Button cancelButton= (Button) userInputDialogView.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});

		Button signupButton= (Button) userInputDialogView.findViewById(R.id.signup_button);
		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String emailText = emailET.getText().toString().trim();
				String passwordText = passwordET.getText().toString().trim();
				// Both values are trimmed, so a field holding only spaces counts as blank.
				if (emailText.length() == 0 || passwordText.length() == 0) {
					showMessage(errorMsgTV, fragment.getString(R.string.label_fields_cannot_be_blank));
				} else {
					hideMessage(errorMsgTV);

					// Performs all format checks and also checks that the email is not known to be registered
					if (isValidFormatEntries() && emailCheckState < 1) {

						// While a check is still pending the state is -1, which passes the test
						// above, so sign-up can go ahead before the remote answer arrives.
						SignupHolder signupHolder = getPopulatedSignupHolder();
						signupNetworkTaskHelper = new SignupNetworkTaskHelper(fragment.getActivity(), signupHolder, SettingsSignupHelper.this);
						signupNetworkTaskHelper.doNetworkAction();
					} else {
						// The same toast covers a bad local format and a remote result of 1.
						ViewUtil.showToastMessage(fragment.getActivity().getApplicationContext(), fragment.getActivity().getResources().
								getString(R.string.label_invalid_credentials), Toast.LENGTH_SHORT);
					}
				}


			}
		});

	}

	private SignupHolder getPopulatedSignupHolder(){
		// Fields this dialog does not collect are set to empty strings. Email and password are
		// trimmed in the same way the checks trim them.
		SignupHolder signupHolder = SignupHolder.getInstance();
		signupHolder.setUsername("");
		signupHolder.setName("");
		signupHolder.setEmail(emailET.getText().toString().trim());
		signupHolder.setGender("");
		signupHolder.setDob("");
		signupHolder.setPassword(passwordET.getText().toString().trim());
		return signupHolder;
	}

	private void clearMessage(TextView msgTV) {
		msgTV.setText("");
		msgTV.setVisibility(View.GONE);
	}

	private void showMessage(TextView msgTV, String message) {
		// Concatenating with an empty string makes a null message show as the text null instead of
		// throwing.
		msgTV.setText("" + message);
		msgTV.setVisibility(View.VISIBLE);
	}

	private void hideMessage(TextView msgTV) {
		msgTV.setVisibility(View.GONE);
	}


	private Drawable getEmailDefaultDrawable() {
		Drawable emailDrawable = fragment.getActivity().getResources().getDrawable(R.drawable.ic_action_email_dark);
		return getDrawable(emailDrawable, Color.WHITE);
	}
	private Drawable getEmailCorrectDrawable() {
		Drawable emailDrawable = fragment.getActivity().getResources().getDrawable(R.drawable.ic_action_email_light);
		return getDrawable(emailDrawable, Color.GREEN);
	}

	private Drawable getEmailErrorDrawable() {
		Drawable emailDrawable = fragment.getActivity().getResources().getDrawable(R.drawable.ic_action_email_light);
		return getDrawable(emailDrawable, Color.RED);
	}

	/**
	 * The color filter is applied to the given drawable in place. MULTIPLY with white leaves the
	 * icon's colors as they are, while green or red keeps only that channel.
	 */
	private Drawable getDrawable(Drawable drawable, int color) {
		drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		return drawable;
	}

	private TextWatcher emailTextChangeListener = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		// An empty or malformed address aborts any unfinished check and resets the state to -1.
		// This stops the icon and the click test from reflecting an earlier address.
		public void afterTextChanged(Editable s) {
			if (isValidEmailFormat()) {
				validateEmail();

			} else {
				if(validateEmailNetworkTask != null && !validateEmailNetworkTask.isComplete()){
					validateEmailNetworkTask.abort();
				}
				emailCheckState = -1;
				showEmailValidationUI();
			}
		}
	};

	private TextWatcher passwordTextChangeListener = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		public void afterTextChanged(Editable s) {
			showPasswordValidationUI();

		}
	};


	private boolean isValidEmailFormat() {
		boolean isValidEmail = false;
		if (isEmailAvailable()) {
			String email = emailET.getText().toString().trim();
			isValidEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches();
		}
		return isValidEmail;
	}

	private boolean isValidPasswordFormat() {
		return isPasswordAvailable();
	}

	private boolean isEmailAvailable(){
		String email = emailET.getText().toString().trim();
		if(email != null && email.length()>0){
			return true;
		} else {
			return false;
		}
	}

	private boolean isPasswordAvailable(){
		String password = passwordET.getText().toString().trim();
		// The password is checked by trimmed length only. "abc" (3) fails with a red icon, and
		// "abcd" (4) passes with a green one.
		if(password != null && password.length()>=4){
			return true;
		} else {
			return false;
		}
	}



	/**
	 * The state and icon are reset before anything else, so no result from an earlier address
	 * shows while the new check runs. An unfinished previous task is aborted, and a new one is
	 * built on the current trimmed text. Each of the three listeners below ends by redrawing the
	 * icon.
	 */
	private void validateEmail() {
		emailCheckState = -1;
		showEmailValidationUI();
		if(validateEmailNetworkTask != null && !validateEmailNetworkTask.isComplete()){
			validateEmailNetworkTask.abort();
		}

		validateEmailNetworkTask = createEmailValidationNetworkTask();
		validateEmailNetworkTask.setOnCompleteListener(new NetworkAsyncTask.OnCompleteListener<String>() {
			
			@Override
			public void onComplete(String result) {
				// A null result maps to 0 (green, sign-up allowed). Any non-null result maps to 1
				// (red, sign-up blocked).
				if (result == null) {
					emailCheckState = 0;
				} else {
					emailCheckState = 1;
				}
				showEmailValidationUI();
			}
		});
		validateEmailNetworkTask.setOnGenericExceptionListener(new NetworkAsyncTask.OnExceptionListener() {
			
			@Override
			public void onException(Exception e) {
				Log.w("Validate Email", "" + e.getMessage());
				// Errors go back to -1, so they neither show green nor block sign-up.
				emailCheckState = -1;
				showEmailValidationUI();
			}
		});
		validateEmailNetworkTask.setOnNetworkUnavailableListener(new NetworkAsyncTask.OnNetworkUnavailableListener() {
			
			@Override
			public void onNetworkException(NetworkErrorException e) {
				Log.w("Validate Email", "" + fragment.getActivity().getResources().getString(R.string.label_no_network));
				// A missing network is handled like any other failure, with a log entry and no
				// message to the user.
				emailCheckState = -1;
				showEmailValidationUI();
			}
		});
		validateEmailNetworkTask.execute();
	}

	private NetworkAsyncTask<Void, Void, String> createEmailValidationNetworkTask() {
		return new ValidateEmailWebserviceTask(emailET.getText().toString().trim());
	}



	/**
	 * An empty field takes priority over any stored state, so clearing the field always brings
	 * back the default icon, even if the state is still 0 or 1. Any exception while retinting is
	 * caught and ignored, and the previous icon stays.
	 */
	private void showEmailValidationUI() {
		try {
			if (emailET.getText().toString().trim().length() == 0) {
				emailET.setCompoundDrawablesWithIntrinsicBounds(getEmailDefaultDrawable(), null, null, null);
			} else if (emailCheckState == -1) {
				emailET.setCompoundDrawablesWithIntrinsicBounds(getEmailDefaultDrawable(), null, null, null);
			} else if (emailCheckState == 0) {
				emailET.setCompoundDrawablesWithIntrinsicBounds(getEmailCorrectDrawable(), null, null, null);
			} else {
				emailET.setCompoundDrawablesWithIntrinsicBounds(getEmailErrorDrawable(), null, null, null);
			}
		} catch (Exception e) {}
	}

	private void showPasswordValidationUI(){
		try {
			// The password icon follows the same order: empty gives the default icon, four or more
			// trimmed characters give green, and anything else gives red.
			if (passwordET.getText().toString().trim().length() == 0) {
				passwordET.setCompoundDrawablesWithIntrinsicBounds(getPasswordDefaultDrawable(), null, null, null);
			} else if (isValidPasswordFormat()) {
				passwordET.setCompoundDrawablesWithIntrinsicBounds(getPasswordCorrectDrawable(), null, null, null);
			} else {
				passwordET.setCompoundDrawablesWithIntrinsicBounds(getPasswordErrorDrawable(), null, null, null);

			}
		} catch (Exception e) {}

	}

	private Drawable getPasswordErrorDrawable() {
		Drawable passwordDrawable = fragment.getActivity().getResources().getDrawable(R.drawable.ic_action_secure_light);
		return getDrawable(passwordDrawable, Color.RED);
	}

	private Drawable getPasswordDefaultDrawable() {
		Drawable passwordDrawable = fragment.getActivity().getResources().getDrawable(R.drawable.ic_action_secure_dark);
		return getDrawable(passwordDrawable, Color.WHITE);
	}
	private Drawable getPasswordCorrectDrawable() {
		Drawable passwordDrawable = fragment.getActivity().getResources().getDrawable(R.drawable.ic_action_secure_light);
		return getDrawable(passwordDrawable, Color.GREEN);
	}

	/**
	 * Both checks read the current text at click time and do not depend on which icons are
	 * showing.
	 */
	private boolean isValidFormatEntries(){
		return isValidEmailFormat() && isValidPasswordFormat();
	}

	@Override
	public void onSignupSuccessFul() {
		// Called through the listener passed to SignupNetworkTaskHelper. It closes the dialog in
		// the same way the cancel button does.
		alertDialog.cancel();
	}
}
