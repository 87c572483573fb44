/*
 * Feeds a grid of package thumbnails, loaded with Picasso, and reports a tap on a thumbnail to the
 * registered PackageSelectionListener. Cells are recycled through a ViewHolder stored in the
 * view's tag.
 */
package com.ixnelin.muse.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.models.MusePackage;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PackagesGridAdapter extends BaseAdapter {
    public static final String LOG_TAG = "PackagesGridAdapter";

    /**
     * Held by reference, and getCount and getView read it directly, so changes to the caller's
     * list change what they return.
     */
    private List<MusePackage> packageList;
    private Context context;
    private PackageSelectionListener listener;

    public PackagesGridAdapter(Context context, List<MusePackage> packageList) {
        this.packageList = packageList;
        this.context = context;
    }

    public List<MusePackage> getPackages() {
        return this.packageList;
    }

    public void setListener(final PackageSelectionListener listener) {
        this.listener = listener;
    }

    public PackageSelectionListener getListener() {
        return this.listener;
    }

    @Override
    public int getCount() {
        return packageList.size();
    }

    @Override
    public Object getItem(int position) {
        return packageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they don't stay with a package if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        PackagesGridAdapter.ViewHolder viewHolder;

        // A new cell gets a holder in its tag, and a recycled cell reuses that holder, so the
        // image view is looked up once per cell.
        if (v == null) {
            LayoutInflater inflater =  LayoutInflater.from(this.context);
            v = inflater.inflate(R.layout.package_cell_view, parent, false);

            Log.d(LOG_TAG, "inflating layout");


            // The holder is built from parent, but its image view is then set from the new cell,
            // and that is the view used below.
            viewHolder = new PackagesGridAdapter.ViewHolder(parent);
            viewHolder.packageImageView = (ImageView) v.findViewById(R.id.category_image_view);
            if (viewHolder.packageImageView != null) {
                Log.d(LOG_TAG, "got a proper image view");
            }

            v.setTag(viewHolder);
        }
        else {
            viewHolder = (PackagesGridAdapter.ViewHolder) v.getTag();
        }

        final MusePackage musePkg = packageList.get(position);
        Picasso.with(context).load(musePkg.thumbnailImageUrl()).into(viewHolder.packageImageView, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {

            }
        });


        // The click listener is reset on every call so that a recycled cell reports its current
        // package; with no listener, the tap is only logged.
        viewHolder.packageImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.selectedPackage(musePkg);
                }
                else {
                    Log.d(LOG_TAG, "don't have a listener registered");
                }
                Log.d(LOG_TAG, "should opn new package viewer");
            }
        });

        return v;
    }

    public static class ViewHolder {
        public ImageView packageImageView;

        public ViewHolder(ViewGroup cellView) {
            this.packageImageView = (ImageView) cellView.findViewById(R.id.category_image_view);
        }
    }

    /**
     * Receives the package whose thumbnail was tapped.
     */
    public interface PackageSelectionListener {
        void selectedPackage(MusePackage musePackage);
    }

}
