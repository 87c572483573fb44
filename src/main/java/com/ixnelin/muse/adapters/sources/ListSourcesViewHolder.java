/*
 * Plain holder that caches a source row's image and name views.
 */
package com.ixnelin.muse.adapters.sources;

import android.widget.ImageView;
import android.widget.TextView;

class ListSourcesViewHolder {
    ImageView profilePicIV;
    TextView nameTV;
}
