/*
 * Plain data holder with public fields for one navigation drawer entry.
 */
package com.ixnelin.muse.views;

public class ObjectDrawerItem {
    public int icon;
    public String name;
    public int tag;
    public Boolean showDivider;

    public ObjectDrawerItem(int menuIcon, String title, int tag) {
        // Items built without the flag get no divider.
        this(menuIcon, title, tag, false);
    }

    public ObjectDrawerItem(int menuIcon, String title, int tag, Boolean showDivider) {
        icon = menuIcon;
        name = title;
        this.tag = tag;
        this.showDivider = showDivider;
    }
}
