/*
 * A settings screen that shows stored preferences on switches and writes each toggle back through
 * SharedPreferencesUtil, which in some cases also drives LockscreenUtil and analytics.
 * onCreateView posts a toolbar title event, inflates the layout and caches the views in init.
 * onResume loads each switch's stored state before it attaches that switch's listener, so the load
 * does not fire a handler, and then tints the switch. onPause detaches every listener, so
 * setChecked calls made while the fragment is paused do not re-run the handlers. The PIN switch
 * opens PinEntryActivity for a result, and onActivityResult either stores the new PIN setting or
 * puts the switch back.
 */
package com.ixnelin.muse;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnelin.muse.activities.ChooseBackgroundActivity;
import com.ixnelin.muse.activities.PinEntryActivity;
import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.events.HomeActivityUpdateToolbarTitleEvent;
import com.ixnelin.muse.util.GoogleAnalyticsUtil;
import com.ixnelin.muse.util.LockscreenUtil;
import com.ixnelin.muse.util.SharedPreferencesUtil;

public class SettingsFragment extends Fragment {
    // tag
    private static final String LOG_TAG = "Muse:SettingsFragment";

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Both keys are written into the arguments Bundle by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM2 = "param2";


    /**
     * These view references are filled in by init on each onCreateView, and the lifecycle methods
     * below use them. They are null before the first view is created.
     */
    private TextView setBackgroundText;
    private ViewGroup setBackgroundContainer;
    private TextView disableSystemLockText;
    private ViewGroup disableSystemLockContainer;
    private TextView notificationHeader;
    private SwitchCompat enableNotificationsSwitch;
    private SwitchCompat pinEnabledSwitch;
    private SwitchCompat refreshModeSwitch;
    private SwitchCompat clearNotificationsSwitch;
    private SwitchCompat museEnabledSwitch;
    private ImageView backgroundPreviewImage;
    private View notificationDivider;


    /**
     * Request codes passed to startActivityForResult for the PIN screen; onActivityResult tells
     * the two flows apart by them.
     */
    private int ENTER_PIN_REQUEST = 1;
    private int DISABLE_PIN_VERIFY = 2;
    /**
     * When true, the next change of the PIN switch is consumed without opening the PIN screen, and
     * the flag resets to false.
     */
    private boolean ignoreChange = false;


    private String mParam1;
    private String mParam2;

    /**
     * onActivityResult compares the PIN screen's result code with these two values only; any other
     * code leaves both the switch and the stored setting unchanged.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_CANCELED = 0;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        // The parameters go into the arguments Bundle rather than into fields, so the platform
        // keeps them when it re-creates the fragment.
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the bare constructor and not through
        // newInstance; mParam1 and mParam2 then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Holds the host activity captured in init; the notification dialog is built with it.
     */
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        HomeActivityUpdateToolbarTitleEvent event = new HomeActivityUpdateToolbarTitleEvent("Settings");
        // The title event goes out before the layout is inflated, so the toolbar reads "Settings"
        // whenever this view is created.
        MuseApplication.globalEventBus().post(event);
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        init(rootView);
        return rootView;
    }

    /**
     * Each cast assumes that fragment_settings declares these ids with the matching widget types;
     * a missing id leaves a null field, and the lifecycle methods later fail on it.
     */
    private void init(View rootView){
        context = getActivity();
        museEnabledSwitch = ((SwitchCompat) rootView.findViewById(R.id.enable_home_switch));
        pinEnabledSwitch = ((SwitchCompat)rootView.findViewById(R.id.enable_pin_switch));
        refreshModeSwitch = ((SwitchCompat) rootView.findViewById(R.id.refresh_mode_switch));
        clearNotificationsSwitch = ((SwitchCompat) rootView.findViewById(R.id.clear_notifications_switch));
        enableNotificationsSwitch = ((SwitchCompat) rootView.findViewById(R.id.enable_notifications_switch));
        setBackgroundText = (TextView) rootView.findViewById(R.id.choose_background_text) ;
        setBackgroundContainer = (ViewGroup) rootView.findViewById(R.id.choose_background_text_container);
        disableSystemLockText = (TextView) rootView.findViewById(R.id.disable_system_lock_text) ;
        disableSystemLockContainer = (ViewGroup) rootView.findViewById(R.id.disable_system_lock_text_container);
        notificationDivider = rootView.findViewById(R.id.notifications_divider);
        notificationHeader = (TextView) rootView.findViewById(R.id.notifications_header);


        // Notification listener settings need API 18, so on older devices both notification
        // switches, their divider and their header are hidden together.
        if (Build.VERSION.SDK_INT < 18){
            enableNotificationsSwitch.setVisibility(View.GONE);
            clearNotificationsSwitch.setVisibility(View.GONE);
            notificationDivider.setVisibility(View.GONE);
            notificationHeader.setVisibility(View.GONE);
        }

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "got activity result");
        Log.d(LOG_TAG, "request code: " + requestCode + " resultcode: " + resultCode);
        // Setting a PIN only saves pinEntryEnabled as true once the PIN screen reports success. A
        // cancel unchecks the switch, and the stored value is left as it was.
        if (requestCode == ENTER_PIN_REQUEST) {
            if (resultCode == RESULT_OK) {
                SharedPreferencesUtil.setPinEntryEnabled(getActivity(), true);
                Log.d(LOG_TAG, "Leaving as set becaus set");
            } else if (resultCode == RESULT_CANCELED) {
                // onPause has removed the listener by now, so this setChecked does not reopen the
                // PIN screen.
                pinEnabledSwitch.setChecked(false);
            }
        } else if (requestCode == DISABLE_PIN_VERIFY) {
            if (resultCode == RESULT_OK) {
                SharedPreferencesUtil.setPinEntryEnabled(getActivity(), false);
                Log.d(LOG_TAG, "leaving as off state and disabling");
            } else if (resultCode == RESULT_CANCELED) {
                // Undoes the unchecked state after a cancelled verification. With the listener
                // detached, this does not start a new request.
                pinEnabledSwitch.setChecked(true);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The state must be set before the listener is attached; otherwise the load would toggle
        // the system keyguard and send an analytics event.
        museEnabledSwitch.setChecked(SharedPreferencesUtil.shouldShowLockScreen(getActivity()));
        museEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checked turns off the system keyguard so that this app's lock screen replaces
                // it. Unchecked turns the keyguard back on. The choice is then saved and reported.
                if (isChecked){
                    // enable lock screen
                    LockscreenUtil.getInstance(getActivity()).disableSystemKeyguard();

                } else {
                    LockscreenUtil.getInstance(getActivity()).enableSystemKeyguard();
                }
                updateSwitchColor(museEnabledSwitch, isChecked);
                SharedPreferencesUtil.saveLockScreenStatus(isChecked, getActivity());
                GoogleAnalyticsUtil.sendSettingsSwitchEvent(isChecked, "Lock Screen");
            }
        });
        updateSwitchColor(museEnabledSwitch);
        pinEnabledSwitch.setChecked(SharedPreferencesUtil.pinEntryEnabled(getActivity()));
        pinEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Neither branch saves the preference here. Enabling or disabling is only stored
                // in onActivityResult, after the PIN screen has returned.
                if (ignoreChange){
                    ignoreChange = false;
                } else {
                    updateSwitchColor(pinEnabledSwitch, isChecked);
                    // Turning the switch on opens the PIN screen in set mode. Turning it off opens
                    // the screen in verify mode, so the current PIN must be entered before the
                    // lock is removed.
                    if (isChecked) {
                        Intent pinEntryIntent = new Intent(getActivity(), PinEntryActivity.class);
                        pinEntryIntent.putExtra("mode", PinEntryActivity.SET_PIN_MODE);
                        startActivityForResult(pinEntryIntent, ENTER_PIN_REQUEST);
                    } else {
                        Intent pinEntryIntent = new Intent(getActivity(), PinEntryActivity.class);
                        pinEntryIntent.putExtra("mode", PinEntryActivity.VERIFY_MODE);
                        startActivityForResult(pinEntryIntent, DISABLE_PIN_VERIFY);
                    }
                }
            }
        });
        updateSwitchColor(pinEnabledSwitch);
        // The refresh mode preference is saved first, and LockscreenUtil is then told about the
        // new value through its static method, without an instance.
        refreshModeSwitch.setChecked(SharedPreferencesUtil.refreshModeEnabled(getActivity()));
        refreshModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferencesUtil.setRefreshModeEnabled(getActivity(), isChecked);
                LockscreenUtil.refreshModeChanged(isChecked);
                GoogleAnalyticsUtil.sendSettingsSwitchEvent(isChecked, "Refresh Mode");
                updateSwitchColor(refreshModeSwitch, isChecked);

            }
        });
        updateSwitchColor(refreshModeSwitch);
        enableNotificationsSwitch.setChecked(SharedPreferencesUtil.notificationsEnabled(getActivity()));
        enableNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The preference is saved as true before the dialog appears, so it stays true
                // while the dialog is open. It becomes false again only if the user taps cancel.
                SharedPreferencesUtil.setNotificationsEnabled(getActivity(), isChecked);
                GoogleAnalyticsUtil.sendSettingsSwitchEvent(isChecked, "Notifications");
                String actionString = "";
                // actionString is only "Enable" here, so the title reads "Enable Notifications"
                // and the message says "You need to enable notifications...". A non-cancelable
                // dialog forces a choice between the two buttons.
                if ( isChecked){
                    actionString = "Enable";
                    // prompt to enable notifications
                    AlertDialog alertDialog = new AlertDialog.Builder(context).setCancelable(false).create();
                    alertDialog.setTitle(actionString+" Notifications");
                    alertDialog.setMessage("You need to "+actionString.toLowerCase() +" notifications for Muse in your device Settings.");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Bring me there", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Opens the system screen where the user grants notification listener
                            // access; this app cannot grant that access itself.
                            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The listener is still attached at this point, so setChecked(false)
                            // calls onCheckedChanged again with isChecked == false. That stores false a
                            // second time and clears the colour, but shows no new dialog.
                            SharedPreferencesUtil.setNotificationsEnabled(getActivity(), false);
                            enableNotificationsSwitch.setChecked(false);
                            dialogInterface.dismiss();
                        }
                    });
                    alertDialog.show();

                }
                // Runs for both states, including the nested call made when the cancel button
                // unchecks the switch.
                updateSwitchColor(enableNotificationsSwitch, isChecked);
            }
        });
        updateSwitchColor(enableNotificationsSwitch);
        // Clear-after-unlock is only stored here; this fragment does not act on the value.
        clearNotificationsSwitch.setChecked(SharedPreferencesUtil.shouldClearAfterUnlock(getActivity()));
        clearNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateSwitchColor(clearNotificationsSwitch, isChecked);
                SharedPreferencesUtil.setClearAfterUnlock(getActivity(), isChecked);
            }
        });
        updateSwitchColor(clearNotificationsSwitch);
        // Click listeners on the containers are set again on each resume and are not removed in
        // onPause; each new listener replaces the old one.
        setBackgroundContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseBackground();
            }
        });

        disableSystemLockContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system screen for changing the device lock, so the user can remove the
                // system lock there.
                Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
                startActivity(intent);
            }
        });
    }

    /**
     * Reads the switch's current checked state, so it is called right after setChecked in onResume
     * to match the tint to the loaded value.
     */
    private void updateSwitchColor(SwitchCompat appSwitch){
        updateSwitchColor(appSwitch, appSwitch.isChecked());
    }

    /**
     * On state, MULTIPLY tints the thumb and track with the red colours. Off state clears both
     * filters and brings back the default look.
     */
    private void updateSwitchColor(SwitchCompat appSwitch, boolean state){
        if (state){
            appSwitch.getThumbDrawable().setColorFilter(getResources().getColor(R.color.muse_red), PorterDuff.Mode.MULTIPLY);
            appSwitch.getTrackDrawable().setColorFilter(getResources().getColor(R.color.muse_red_track), PorterDuff.Mode.MULTIPLY);
        } else {
            appSwitch.getTrackDrawable().clearColorFilter();
            appSwitch.getThumbDrawable().clearColorFilter();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Setting null stops setChecked calls made while paused from firing handlers; onResume
        // attaches fresh listeners.
        museEnabledSwitch.setOnCheckedChangeListener(null);
        pinEnabledSwitch.setOnCheckedChangeListener(null);
        refreshModeSwitch.setOnCheckedChangeListener(null);
        enableNotificationsSwitch.setOnCheckedChangeListener(null);
        clearNotificationsSwitch.setOnCheckedChangeListener(null);
    }



    /**
     * Request code for the background chooser; onActivityResult has no branch for it, so that
     * activity's result is ignored here.
     */
    public static final int RESULT_LOAD_IMG = 100;
    public void chooseBackground(){
        Intent intent = new Intent(getActivity(), ChooseBackgroundActivity.class);
        startActivityForResult(intent, RESULT_LOAD_IMG);
    }
}
