/*
 * Lets the user change their password. The save button checks that both new-password fields match,
 * shows a spinner dialog, and sends the current and new passwords to UserManager.changePassword.
 * The result callback closes the spinner and reports success or the error in an alert. The spinner
 * dialog is built once in onCreate and reused for every save.
 */
package com.ixnelin.muse.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixnelin.muse.R;
import com.ixnelin.muse.managers.BaseManager;
import com.ixnelin.muse.managers.UserManager;
import com.ixnelin.muse.models.User;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.util.MuseNetworkCode;
import com.ixnelin.muse.util.NetworkUtil;

public class ChangePasswordActivity extends AppCompatActivity {
    public static final String LOG_TAG = "MS:ChangePassword";

    protected String title = "Change Password";

    /**
     * Holds this activity; the spinner and each alert are built from it.
     */
    private Context context;
    private ProgressDialog networkDialog;

    private EditText currentPasswordEditText;
    private EditText newPasswordEditText;
    private EditText newPasswordAgainEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_change_password);

        Button changePasswordButton = (Button) findViewById(R.id.change_password_save_button);
        currentPasswordEditText = (EditText) findViewById(R.id.current_password_edit_text);
        newPasswordEditText = (EditText) findViewById(R.id.new_password_edit_text);
        newPasswordAgainEditText = (EditText) findViewById(R.id.new_password_again_edit_text);

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveButtonTapped();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }

        networkDialog = new ProgressDialog(context);
        networkDialog.setOwnerActivity((Activity) context);
        networkDialog.setMessage("Updating password...");
        networkDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so back cannot hide it while the request runs; only the callbacks
        // dismiss it.
        networkDialog.setCancelable(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didHandleEvent = false;

        // onBackPressed finishes this screen and returns to whatever is below it in the back
        // stack, rather than navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            // Handle Home/Up navigation
            onBackPressed();

            didHandleEvent = true;
        } else if (super.onOptionsItemSelected(item)) {
            didHandleEvent = true;
        }

        return didHandleEvent;
    }

    private void saveButtonTapped() {
        String newPassword = newPasswordEditText.getText().toString();
        // Compared exactly and case-sensitively: "abc" and "abC" differ, so the alert shows and no
        // request is sent. Two empty fields match and go through. The current password is not
        // checked here.
        if (!newPassword.equals(newPasswordAgainEditText.getText().toString())) {
            showAlert("Change Password Error", "The new passwords do not match.");
            return;
        }

        // Shown before the request so the modal spinner covers the form until a callback answers.
        networkDialog.show();
        UserManager.instance().changePassword(currentPasswordEditText.getText().toString(), newPassword, new BaseManager.MuseManagerObjectCallback<User>() {
            @Override
            public void onSuccess(User user) {
                networkDialog.dismiss();
                showAlert("Password Changed", "Your password has been updated.");
            }

            @Override
            public void onFailure(MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception exception) {
                // Dismissed before the alert in both callbacks, so the spinner never sits over the
                // result.
                networkDialog.dismiss();
                // The server's own message when it sent one, otherwise the network code's text.
                showAlert("Change Password Error", response != null
                        ? NetworkUtil.extractErrorMessageFromResponse(response.response)
                        : museNetworkCode.programmerDefinition);
            }
        });
    }

    /**
     * runOnUiThread runs the block at once when already on the UI thread and otherwise posts it
     * there, so the callbacks can call this from whatever thread they run on. Each call builds a
     * new dialog whose single OK button only closes it.
     */
    private void showAlert(final String title, final String message) {
        ChangePasswordActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(ChangePasswordActivity.this.context).create();
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.show();
            }
        });
    }

}
