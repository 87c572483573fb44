/*
 * Shows search results as package thumbnails. setPackages swaps in the caller's list and calls
 * notifyDataSetChanged, after which the RecyclerView asks getItemCount and binds each row through
 * onBindViewHolder. Each cell holds only an image, which Picasso loads from the package's
 * thumbnail URL. Tapping the image opens PackageDetailsActivity with the package under the
 * "musePackage" extra.
 */
package com.ixnelin.muse.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.PackageDetailsActivity;
import com.ixnelin.muse.models.MusePackage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the search result for user's queries
 */
public class SearchPackageListAdapter extends RecyclerView.Adapter<SearchPackageListAdapter.ViewHolder>
{
    public static final String LOG_TAG = "MS:SrchPkgLAdapter";

    /**
     * Starts empty so the adapter can be attached before any results arrive; getItemCount returns
     * 0 until then.
     */
    private List<MusePackage> packages = new ArrayList<>();

    /**
     * The view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public ViewGroup cellView;
        public ImageView imageView;

        public ViewHolder(ViewGroup cellView) {
            super(cellView);
            this.cellView = cellView;
            imageView = (ImageView) cellView.findViewById(R.id.image_view);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i)
    {
        ViewGroup cellView = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_search_package,parent,false);

        return new ViewHolder(cellView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position)
    {
        final MusePackage musePackage = packages.get(position);
        final Context context = viewHolder.imageView.getContext();

        Picasso.with(context)
            .load(musePackage.thumbnailImageUrl())
            .into(viewHolder.imageView);

        // The listener goes on the image rather than itemView, so only taps on the thumbnail open
        // the details. It is set again on every bind, which replaces the listener for whatever
        // package a recycled cell showed before.
        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG,"Clicked on item @ index " +position);
                Intent intent = new Intent(context,PackageDetailsActivity.class);
                intent.putExtra("musePackage", musePackage);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    /**
     * Keeps the given list itself rather than a copy; the full refresh rebinds every visible cell.
     */
    public void setPackages(List<MusePackage> packages) {
        this.packages = packages;
        notifyDataSetChanged();
    }


}
