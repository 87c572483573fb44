/*
 * Builds the settings list shown on the lock screen: a row that toggles refresh mode and a row
 * that opens the cover wallpaper screen in the app. The toggle writes the new state to shared
 * preferences, rebinds the list and tells the SettingsModeChangedListener. The wallpaper row asks
 * the LockUnlockListener to unlock and, once the PIN is confirmed, starts HomeActivity on that
 * screen. Without a LockUnlockListener the wallpaper row only logs.
 */
package com.ixnelin.muse.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.HomeActivity;
import com.ixnelin.muse.listeners.LockUnlockListener;
import com.ixnelin.muse.util.SharedPreferencesUtil;
import com.ixnelin.muse.views.PinEntryView;

public class LockScreenSettingsListAdapter extends BaseAdapter {

    public static String LOG_TAG = "LockScreenSettingsListAdapter";

    public interface SettingsModeChangedListener {
        void refreshModeChanged(boolean enabled);
    }

    private Context context;
    /**
     * getCount returns this array's length, so it sets how many rows appear: two.
     */
    private String[] TITLES = {"Remove Cover", "Set Cover Wallpaper"};
    /**
     * Indexed by row position; row 0 uses the refresh icon and row 1 the photo icon.
     */
    private int[] ICONS = {R.drawable.icon_refresh_mode, R.drawable.ic_photo_white_small, R.drawable.icon_explore_white_small, R.drawable.ic_settings_white};
    private LayoutInflater inflater;
    private SettingsModeChangedListener settingsChangedListener;
    private LockUnlockListener listener;
    private final int SELECT_PHOTO = 1;

    public LockScreenSettingsListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setListener(SettingsModeChangedListener listener) {
        this.settingsChangedListener = listener;
    }

    public void setLockUnlockListener(LockUnlockListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        SharedPreferencesUtil.refreshModeEnabled(this.context);
        return TITLES.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View listItem = inflater.inflate(R.layout.lock_screen_settings_row_item, viewGroup, false);
        // Read on each bind and captured by the click handler below, so a tap always writes the
        // opposite of what the row showed.
        final boolean enabled = SharedPreferencesUtil.refreshModeEnabled(this.context);

        ImageView imageViewIcon = (ImageView) listItem.findViewById(R.id.icon_image_view);
        TextView textViewName = (TextView) listItem.findViewById(R.id.name_text_view);

        if (i == 0) {
            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferencesUtil.setRefreshModeEnabled(LockScreenSettingsListAdapter.this.context, !enabled);
                    // Rebinding reads the setting again, which swaps the label to match the new
                    // state.
                    notifyDataSetChanged();
                    if (LockScreenSettingsListAdapter.this.settingsChangedListener != null) {
                        // Passes the new state, the opposite of the captured value.
                        settingsChangedListener.refreshModeChanged((enabled ? false : true));
                    }
                }
            });

            imageViewIcon.setImageResource(ICONS[0]);
            if (enabled) {
                // Row 0 takes its label from string resources rather than from TITLES.
                textViewName.setText(this.context.getResources().getString(R.string.disable_refresh_lockscreen_option_title));
            } else {
                textViewName.setText(this.context.getResources().getString(R.string.enable_refresh_lockscreen_option_title));
            }
        } else if (i == 1 || i == 2) {
            imageViewIcon.setImageResource(ICONS[i]);
            textViewName.setText(TITLES[i]);
            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deep link to the privacy cover wallpaper screen
                    deepLinkToAppHomeActivity(DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_PRIVACY_COVER_WALLPAPER);
                }
            });
        }

        return listItem;
    }

    private void openImageChooser() {
        // Starts a picker for any image type; the result comes back to the Activity's
        // onActivityResult under request code SELECT_PHOTO, so context must be an Activity.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        ((Activity)context).startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    /** Redirects the user to HomeActivity with a requested initial fragment. Arg - initialFragment **/
    private void deepLinkToAppHomeActivity(final int fragmentTag) {
        Log.d(LOG_TAG, "Deep linking to fragment: " + fragmentTag);
        if (listener != null) {
            // The PIN check gates the jump into the app; a failed PIN does nothing.
            listener.doUnlock(new PinEntryView.AbstractPinEntryListener() {
                @Override
                public void pinFailed() {}
                @Override
                public void pinConfirmed() {
                    //get app home activity
                    Intent i = new Intent(context, HomeActivity.class);
                    //clear back stack
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The new-task flag lets this start from a context that may not be an
                    // Activity. Clear-top with single-top reuses a HomeActivity already in the
                    // task instead of stacking another.
                    i.putExtra("initialFragment", fragmentTag);
                    //start new activity
                    context.startActivity(i);
                }
            });
        }
    }
}
