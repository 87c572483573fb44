/*
 * Shows a sign-in or sign-up screen that offers email and password, Facebook and Google+ login,
 * and each route hands its result to the shared museLoginCallback through UserManager. The
 * fragmentState flag sets the button labels and the toolbar title, which is posted as an event,
 * and decides whether the email button signs in or signs up. Google+ login is driven by
 * GoogleApiClient callbacks: a tap sets flags and connects, onConnectionFailed may open a
 * resolution screen, onActivityResult reconnects or retries, and onConnected starts
 * RetrieveTokenTask to fetch an OAuth token off the UI thread. The flags mIsResolving,
 * mIsResolvingToken, mShouldResolve and didTapGoogleSignIn are shared by these callbacks and
 * decide which step runs next. A non-cancelable progress dialog is shown for each network attempt,
 * and the result handlers dismiss it.
 */
package com.ixnelin.muse.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.ChangePasswordActivity;
import com.ixnelin.muse.adapters.DrawerItemCustomAdapter;
import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.events.HomeActivityChangeFragmentEvent;
import com.ixnelin.muse.events.HomeActivityUpdateToolbarTitleEvent;
import com.ixnelin.muse.managers.BaseManager;
import com.ixnelin.muse.managers.UserManager;
import com.ixnelin.muse.models.User;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.util.MuseNetworkCode;
import com.ixnelin.muse.util.NetworkUtil;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;

import java.io.IOException;
import java.util.Arrays;

public class SignInFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Tag for the Log.d and Log.e calls made in the Google+ connection callbacks.
     */
    public static final String LOG_TAG = "MS:SignUpFragment";

    // State Constants
    public static final int FRAGMENT_STATE_SIGN_IN = 0;
    /**
     * Only these two values are used; toggleSignInSignUp flips between them.
     */
    public static final int FRAGMENT_STATE_SIGN_UP = 1;

    /**
     * Read by layoutForFragmentState, emailButtonTapped, oddButtonTapped and getStateString, so
     * each time it changes the layout must be refreshed.
     */
    private int fragmentState = FRAGMENT_STATE_SIGN_IN;

    // Google+ Stuff
    public static final int RC_SIGN_IN = 0;
    /**
     * RC_SIGN_IN marks the connection resolution screen and RC_TOKEN_REQUEST marks the token
     * consent screen; onActivityResult routes on these two codes.
     */
    public static final int RC_TOKEN_REQUEST = 1;

    private GoogleApiClient googleApiClient;

    /**
     * True while a resolution screen started with RC_SIGN_IN is open, so further failed
     * connections do not start a second one.
     */
    private boolean mIsResolving = false;
    /**
     * Set when the token consent screen is launched, so that onConnected does not start another
     * token fetch meanwhile; it is reset only when the Google button disconnects a connected
     * client.
     */
    private boolean mIsResolvingToken = false;
    /**
     * onConnectionFailed acts only while this is true, so failures from the automatic connect in
     * onStart stay silent.
     */
    private boolean mShouldResolve = false;

    /**
     * Tells a connection the user started apart from the one onStart opens; onConnected drops the
     * account and disconnects when it is false.
     */
    private boolean didTapGoogleSignIn = false;

    // Views

    private EditText emailEditText;
    private EditText passwordEditText;

    private Button signInToggleButton;

    private Context context;
    private View rootView;

    // Facebook Stuff
    private CallbackManager callbackManager;

    private ProgressDialog networkDialog;

    /**
     * Shared by email, Facebook and Google+ login: success moves to the account screen and failure
     * shows an alert.
     */
    private BaseManager.MuseManagerObjectCallback<User> museLoginCallback;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The toggle button belongs to the activity's toolbar rather than this fragment's layout,
        // so its listener is cleared and it is hidden here; onCreateView shows it again.
        signInToggleButton.setOnClickListener(null);

        signInToggleButton.setVisibility(View.GONE);
    }

    /**
     * Android re-creates fragments through a public no-argument constructor, so one must exist.
     */
    public SignInFragment() {}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        rootView = inflater.inflate(R.layout.activity_sign_in, container, false);

        emailEditText = (EditText) rootView.findViewById(R.id.email_edit_text);
        passwordEditText = (EditText) rootView.findViewById(R.id.password_edit_text);

        Button facebookButton = (Button) rootView.findViewById(R.id.facebook_login_button);
        Button googleButton = (Button) rootView.findViewById(R.id.google_login_button);
        Button emailSignUpButton = (Button) rootView.findViewById(R.id.email_button);
        Button oddButton = (Button) rootView.findViewById(R.id.odd_button);
        // Looked up in the activity's view hierarchy, not in rootView.
        signInToggleButton = (Button) getActivity().findViewById(R.id.toolbar_sign_up_toggle_button);

        signInToggleButton.setVisibility(View.VISIBLE);

        TextView textView = (TextView) rootView.findViewById(R.id.anonymous_id_text_view);

        if (UserManager.instance().hasLoggedInUser()) {
            textView.setText("Anonymous user id: " + UserManager.instance().loggedInUser().id);
        }

        // Must run after signInToggleButton is assigned, because it sets that button's text.
        layoutForFragmentState();

        emailSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailButtonTapped();
            }
        });

        signInToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSignInSignUp();
            }
        });

        oddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oddButtonTapped();
            }
        });

        // Passing the fragment makes Facebook deliver its result to this fragment's
        // onActivityResult, which forwards it to callbackManager.
        final SignInFragment fragment = this;

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList("public_profile"));
            }
        });

        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int playServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MuseApplication.globalAppContext());
                // When Play Services is not usable, only the platform error dialog is shown and no
                // connection is attempted.
                if (playServicesAvailable != ConnectionResult.SUCCESS) {
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(playServicesAvailable, getActivity(), 0);
                    dialog.show();
                } else {
                    // An already-connected client, for example one that onStart opened, has its
                    // default account cleared and is disconnected, so the new connection is not
                    // tied to the account chosen before.
                    if (googleApiClient.isConnected()) {
                        Plus.AccountApi.clearDefaultAccount(googleApiClient);
                        mIsResolvingToken = false;
                        googleApiClient.disconnect();
                    }

                    // The flags are set before connect() so that onConnectionFailed resolves
                    // errors and onConnected fetches a token.
                    networkDialog.show();
                    didTapGoogleSignIn = true;
                    mShouldResolve = true;
                    googleApiClient.connect();
                }
            }
        });

        // Get callback registration management for login
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                networkDialog.show();

                loginResult.getAccessToken();
                // The Facebook SDK session is closed right away; only the token string is passed
                // on to the server sign-in.
                LoginManager.getInstance().logOut();

                // museLoginCallback is assigned further down in onCreateView, before any login
                // result can arrive.
                UserManager.instance().signInUserFacebook(loginResult.getAccessToken().getToken(), museLoginCallback);
            }

            @Override
            public void onCancel() {
                showAlert(getStateString() + " Error", "Facebook login was cancelled.");
            }

            @Override
            public void onError(FacebookException exception) {
                showAlert(getStateString() + " Error", "Facebook login error: " + exception.toString());
            }
        });

        // Built with Plus and the profile scope; this fragment gets both the connect and the
        // failure callbacks.
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(new Scope("profile"))
                .build();

        museLoginCallback = new BaseManager.MuseManagerObjectCallback<User>() {
            @Override
            public void onSuccess(User object) {
                networkDialog.dismiss();

                // The keyboard is hidden only if it is showing and a view has focus, before
                // switching screens.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                View focusedView = getActivity().getCurrentFocus();
                if (imm.isAcceptingText() && focusedView != null) {
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }

                HomeActivityChangeFragmentEvent event = new HomeActivityChangeFragmentEvent(DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_ACCOUNT);

                MuseApplication.globalEventBus().post(event);
            }

            @Override
            public void onFailure(MuseNetworkCode museNetworkCode, final int serverCode, HttpResponse response, Exception exception) {
                // A non-server code uses its own programmerDefinition text; a server error uses
                // the message pulled from the response; otherwise a generic text is built.
                // Example: SERVER_ERROR with a null response and serverCode 500 gives "There was
                // an unspecified network request error (500)".
                final String errorMessage;

                if (museNetworkCode.numVal != MuseNetworkCode.SERVER_ERROR.numVal) {
                    errorMessage = museNetworkCode.programmerDefinition;
                } else if (response != null) {
                    errorMessage = "Server Error: " + NetworkUtil.extractErrorMessageFromResponse(response.response);
                } else {
                    errorMessage = "There was an unspecified network request error (" + serverCode + ")";
                }

                // The alert is built inside runOnUiThread, while the dialog below is dismissed on
                // the current thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlert(getStateString() + " Error", errorMessage);
                    }
                });

                networkDialog.dismiss();
            }
        };

        // Created last; the handlers above use networkDialog only when they run, which is after
        // onCreateView returns.
        networkDialog = new ProgressDialog(context);
        networkDialog.setOwnerActivity((Activity) context);
        networkDialog.setMessage("Signing up");
        networkDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        networkDialog.setCancelable(false);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connects on every start; with no tap pending, onConnected clears the account and
        // disconnects, and failures are ignored because mShouldResolve is false.
        googleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the client built in onCreateView.
        googleApiClient.disconnect();
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        // Every result goes to the Facebook callbackManager first; the Google request codes are
        // then handled below.
        callbackManager.onActivityResult(requestCode, responseCode, intent);

        // A failed or cancelled resolution stops the flow, and only a non-cancel failure shows an
        // alert. Either way the client reconnects: after success this reaches onConnected, and
        // after failure a new failure stays silent.
        if (requestCode == RC_SIGN_IN) {
            if (responseCode != getActivity().RESULT_OK) {
                if (responseCode != getActivity().RESULT_CANCELED) {
                    showAlert(getStateString() + " Error", "Unable to login with Google+ (" + responseCode + ")");
                }

                networkDialog.dismiss();
                mShouldResolve = false;
            }

            mIsResolving = false;
            googleApiClient.connect();
        } else if (requestCode == RC_TOKEN_REQUEST) {
            if (responseCode != getActivity().RESULT_OK) {
                if (responseCode != getActivity().RESULT_CANCELED) {
                    showAlert(getStateString() + " Error", "Unable to login with Google+ (" + responseCode + ")");
                }

                networkDialog.dismiss();
                mIsResolving = false;
                mShouldResolve = false;
            } else {
                mIsResolving = false;
                mShouldResolve = true;

                new RetrieveTokenTask().execute();
            }
        }
    }

    // ========================== Helpers ================================

    private void layoutForFragmentState() {
        Button emailSignUpButton = (Button) rootView.findViewById(R.id.email_button);
        Button oddButton = (Button) rootView.findViewById(R.id.odd_button);

        // The toggle button shows the name of the other state, because tapping it switches to that
        // state.
        if (fragmentState == FRAGMENT_STATE_SIGN_IN) {
            emailSignUpButton.setText("SIGN IN WITH EMAIL");
            oddButton.setText("Having trouble signing in?");

            HomeActivityUpdateToolbarTitleEvent event = new HomeActivityUpdateToolbarTitleEvent("Sign In");
            signInToggleButton.setText("Sign Up");

            MuseApplication.globalEventBus().post(event);

        } else { // sign up state
            emailSignUpButton.setText("SIGN UP WITH EMAIL");
            oddButton.setText("Cancel");

            HomeActivityUpdateToolbarTitleEvent event = new HomeActivityUpdateToolbarTitleEvent("Sign Up");
            MuseApplication.globalEventBus().post(event);

            signInToggleButton.setText("Sign In");
        }
    }

    private void emailButtonTapped() {
        // Only checks that both fields are non-empty; the format is not checked here.
        if (emailEditText.getText().length() == 0 || passwordEditText.getText().length() == 0) {
            showAlert(getStateString() + " Error", "Invalid e-mail address or password.");
            return;
        }

        networkDialog.show();

        // fragmentState picks sign-in or sign-up, and both report to museLoginCallback.
        if (fragmentState == FRAGMENT_STATE_SIGN_IN) {
            UserManager.instance().signInUserEmail(emailEditText.getText().toString(),passwordEditText.getText().toString(), museLoginCallback);
        } else {
            UserManager.instance().signUpUserEmail(emailEditText.getText().toString(),passwordEditText.getText().toString(), museLoginCallback);
        }
    }

    private void oddButtonTapped() {
        // In sign-in this button opens ChangePasswordActivity; in sign-up it acts as Cancel, hides
        // the keyboard and switches to the browse screen.
        if (fragmentState == FRAGMENT_STATE_SIGN_IN) {
            Intent intent = new Intent(context, ChangePasswordActivity.class);
            context.startActivity(intent);
        } else {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            View focusedView = getActivity().getCurrentFocus();
            if (imm.isAcceptingText() && focusedView != null) {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }

            HomeActivityChangeFragmentEvent event = new HomeActivityChangeFragmentEvent(DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_BROWSE);

            MuseApplication.globalEventBus().post(event);
        }
    }

    private void toggleSignInSignUp() {
        if (fragmentState == FRAGMENT_STATE_SIGN_IN) {
            fragmentState = FRAGMENT_STATE_SIGN_UP;
        } else {
            fragmentState = FRAGMENT_STATE_SIGN_IN;
        }

        // The layout is rebuilt after each flip so the labels and title match the new state.
        layoutForFragmentState();
    }

    private void showAlert(String title, String errorCause) {
        // Uses context as an activity; callers on other threads reach this through runOnUiThread.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(errorCause);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    // ============ Google Plus =================

    /**
     * Fetches a Google+ OAuth token in the background and signs the user in with it.
     * If the user has to approve access first, the approval screen is started.
     */
    private class RetrieveTokenTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Stays null if getToken throws; onPostExecute does nothing with the value.
            String token = null;

            Plus.PeopleApi.getCurrentPerson(googleApiClient);

            String scope = "oauth2:https://www.googleapis.com/auth/plus.login";

            try {
                // getToken blocks, which is why it runs in doInBackground; the account name comes
                // from the connected client.
                token = GoogleAuthUtil.getToken(context,
                        Plus.AccountApi.getAccountName(googleApiClient),
                        scope);

                UserManager.instance().signInUserGooglePlus(token, museLoginCallback);
            } catch (final UserRecoverableAuthException e) {
                mIsResolvingToken = true;

                startActivityForResult(e.getIntent(), RC_TOKEN_REQUEST);
            } catch (final IOException finalE) {
                // On a token error the dialog is dismissed and an alert is shown on the UI thread,
                // since this code runs in the background.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        networkDialog.dismiss();
                        showAlert(getStateString() + " Error", "There was an error trying to sign in with Google+ (" + finalE.getLocalizedMessage() + ")");
                    }
                });
            } catch (final GoogleAuthException finalE) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        networkDialog.dismiss();
                        showAlert(getStateString() + " Error", "There was an error trying to sign in with Google+ (" + finalE.getLocalizedMessage() + ")");
                    }
                });
            }

            return token;
        }

        /**
         * Adds nothing to the default behaviour; sign-in results arrive through museLoginCallback
         * instead.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * A connection the user did not start is undone at once. A tapped one clears the request flags
     * and fetches a token, unless a consent screen is still pending.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (!didTapGoogleSignIn && googleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(googleApiClient);
            googleApiClient.disconnect();
        } else {
            Log.d(LOG_TAG, "onConnected:" + bundle);
            mShouldResolve = false;
            didTapGoogleSignIn = false;

            if (!mIsResolvingToken) {
                new RetrieveTokenTask().execute();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {}

    /**
     * Acts only when the user asked for Google+ and no resolution is showing. If the result has a
     * resolution, that screen is started with RC_SIGN_IN; if starting it throws, the client
     * reconnects. Without a resolution, an alert with the error code is shown.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(LOG_TAG, "onConnectionFailed:" + connectionResult);

        if (!mIsResolving && mShouldResolve) {
            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult(getActivity(), RC_SIGN_IN);
                    mIsResolving = true;
                } catch (IntentSender.SendIntentException e) {
                    Log.e(LOG_TAG, "Could not resolve ConnectionResult.", e);
                    mIsResolving = false;
                    googleApiClient.connect();
                }
            } else {
                showAlert(getStateString() + " Error", "There was an error trying to sign in with Google+ (" + connectionResult.getErrorCode() + ")");
                networkDialog.dismiss();
            }
        }
    }

    /**
     * Prefix for alert titles, for example "Sign Up Error" in the sign-up state.
     */
    private String getStateString() {
        return fragmentState == FRAGMENT_STATE_SIGN_IN ? "Sign In" : "Sign Up";
    }
}
