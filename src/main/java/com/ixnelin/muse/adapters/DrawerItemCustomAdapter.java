/*
 * Feeds the navigation drawer list. Position 0 is a header layout, and each later position shows
 * one ObjectDrawerItem with its icon, name and optional divider. The tag constants identify items:
 * fragment tags are negative and action tags are positive. The lock toggle row shows text and an
 * icon taken from the current lock screen setting instead of its own.
 */
package com.ixnelin.muse.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.util.SharedPreferencesUtil;
import com.ixnelin.muse.views.ObjectDrawerItem;

public class DrawerItemCustomAdapter extends BaseAdapter {
    /**
     * Equals the highest fragment tag, the same value as TAG_ITEM_FRAGMENT_MUSE.
     */
    public static final int TAG_ITEM_FRAGMENT_MAX_VALUE = -1;
    public static final int TAG_ITEM_FRAGMENT_MUSE = -1;
    public static final int TAG_ITEM_FRAGMENT_MYSTORIES = -2;
    public static final int TAG_ITEM_FRAGMENT_BROWSE = -3;
    public static final int TAG_ITEM_FRAGMENT_SHOP = -4;
    public static final int TAG_ITEM_FRAGMENT_ACCOUNT = -6;
    public static final int TAG_ITEM_FRAGMENT_PRIVACY_COVER_WALLPAPER = -5;
    public static final int TAG_ITEM_FRAGMENT_SETTINGS = -7;
    public static final int TAG_ITEM_LOCK_TOGGLE = 1;
    public static final int TAG_ITEM_SHOW_LOCK_SCREEN = 2;
    public static final int TAG_ITEM_RATE_MUSE = 3;
    public static final int TAG_ITEM_INVITE_FRIENDS = 4;
    public static final int TAG_ITEM_HELP_AND_FEEDBACK = 5;
    public static final int TAG_ITEM_ACCOUNT = 6;

    private Context context;
    private ObjectDrawerItem[] data = null;
    private LayoutInflater inflater;

    public DrawerItemCustomAdapter(Context context,
                                   ObjectDrawerItem[] data) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.data = data;

    }

    @Override
    public int getCount() {
        // One extra row for the header, so 6 items give 7 rows.
        return data.length + 1;
    }

    @Override
    public Object getItem(int position) {
        // Returns no item object; the id is just the position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View listItem = null;

        // Each call inflates a new view and leaves convertView unused, so the header and item
        // layouts are never swapped on reuse.
        if (position == 0) {
            listItem = inflater.inflate(R.layout.fragment_drawer_header, parent, false);
        } else {
            listItem = inflater.inflate(R.layout.listview_row_item, parent, false);

            ImageView imageViewIcon = (ImageView) listItem.findViewById(R.id.icon_image_view);
            TextView textViewName = (TextView) listItem.findViewById(R.id.name_text_view);
            View dividerView = listItem.findViewById(R.id.divider);

            // Skips the header, so position 3 reads data[2].
            int adjPos = position - 1;

            final ObjectDrawerItem drawerItem = data[adjPos];
            imageViewIcon.setImageResource(drawerItem.icon);
            textViewName.setText(drawerItem.name);

            // Optionally show/hide divider
            dividerView.setVisibility(drawerItem.showDivider ? View.VISIBLE : View.GONE);

            // Special configuration for the Lock/Unlock item:
            if (drawerItem.tag == TAG_ITEM_LOCK_TOGGLE) {
                // Label and icon describe the action: when the lock screen is on, the row offers
                // to disable it.
                if (SharedPreferencesUtil.shouldShowLockScreen(context)) {
                    textViewName.setText(R.string.disable_locks_screen);
                    imageViewIcon.setImageResource(R.drawable.icon_lock_black_outline);
                } else {
                    textViewName.setText(R.string.enable_locks_screen);
                    imageViewIcon.setImageResource(R.drawable.icon_lock_open_black);
                }
            }
        }

        return listItem;
    }
}
