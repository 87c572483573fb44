package com.ixnelin.muse.adapters.sources;

import android.view.View;
import android.view.ViewGroup;

/**
 * Provides section titles and section views for a list of sources.
 */
public interface ListSourcesSectionizer<T> {

    /**
     * Returns the section title for the provided item.
     *
     * @param item The item to return the section name for
     * @return The section name
     */
    String getSectionTitleForItem(T item);

    /**
     * Returns the view to be shown for the provided position.
     *
     * @param position    The position of the provided view
     * @param convertView The view to be reused, if any
     * @param parent      The parent the view will be attached to
     * @return The view to be shown for the provided position
     */
    View getView(int position, View convertView, ViewGroup parent);
}
