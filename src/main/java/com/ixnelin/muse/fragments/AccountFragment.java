/*
 * Builds the account screen. It shows the logged-in user's id or "Not logged in", a logout button,
 * and a change-password button that opens ChangePasswordActivity. Logout removes the stored user
 * and shows a blocking progress dialog. It then requests an anonymous user, retrying every second
 * on failure. On success it dismisses the dialog and posts a change-fragment event carrying the
 * account drawer tag.
 */
package com.ixnelin.muse.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.ChangePasswordActivity;
import com.ixnelin.muse.adapters.DrawerItemCustomAdapter;
import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.events.HomeActivityChangeFragmentEvent;
import com.ixnelin.muse.managers.BaseManager;
import com.ixnelin.muse.managers.UserManager;
import com.ixnelin.muse.models.User;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.util.MuseNetworkCode;

public class AccountFragment extends Fragment {

    public static final String LOG_TAG = "MS:AccountFragment";
    private View rootView;
    private Context context;
    private ProgressDialog networkDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity doubles as the dialog's owner, so the cast to Activity below relies on
        // this fragment being attached when the view is created.
        context = getActivity();

        rootView = inflater.inflate(R.layout.fragment_account, container, false);

        Button logoutButton = (Button)rootView.findViewById(R.id.log_out_test_button);
        Button changePasswordButton = (Button)rootView.findViewById(R.id.change_password_test_button);

        // The button is hidden only when a user is logged in and that user has no password; with
        // no user at all it stays visible.
        if (UserManager.instance().loggedInUser() != null && !UserManager.instance().loggedInUser().hasPassword) {
            changePasswordButton.setVisibility(View.GONE);
        }

        // One dialog is built per view creation and is reused by every logOutTapped retry.
        networkDialog = new ProgressDialog(context);
        networkDialog.setOwnerActivity((Activity) context);
        networkDialog.setMessage("Logging out...");
        networkDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
        // Non-cancelable, so the user cannot close it while the request is pending; only the
        // success callback dismisses it.
        networkDialog.setCancelable(false);

        TextView textView = (TextView)rootView.findViewById(R.id.account_test_text_view);
        // The user id is read once, when the view is built, so the text keeps the old id after
        // logout until the view is created again.
        textView.setText(UserManager.instance().loggedInUser() != null ? "Logged in with userid: " + UserManager.instance().loggedInUser().id : "Not logged in");

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored user is removed here, before logOutTapped, so the retry loop inside
                // logOutTapped does not remove it again on each attempt.
                UserManager.instance().removeStoredUser();
                logOutTapped();
            }
        });

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChangePasswordActivity.class);
                context.startActivity(intent);
            }
        });

        return rootView;
    }

    /**
     * Shows the dialog and requests an anonymous user; on failure the method calls itself after
     * one second, so the dialog stays up across attempts until one succeeds.
     */
    private void logOutTapped() {
        // Guards against showing the dialog again when a retry re-enters this method while it is
        // already visible.
        if (!networkDialog.isShowing()) {
            networkDialog.show();
        }
        UserManager.instance().requestAnonymousUser(new BaseManager.MuseManagerObjectCallback<User>() {
            @Override
            public void onSuccess(User object) {
                networkDialog.dismiss();
                // The tag passed is DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_ACCOUNT, so
                // subscribers receive the account item's tag after logout completes.
                MuseApplication.globalEventBus().post(new HomeActivityChangeFragmentEvent(DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_ACCOUNT));
            }

            @Override
            public void onFailure(MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception e) {
                // retry, after a pause, until an anonymous user has been acquired
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        logOutTapped();
                    }
                }, 1000);
            }
        });
    }



}
