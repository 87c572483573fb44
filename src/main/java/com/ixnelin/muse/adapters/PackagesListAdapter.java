package com.ixnelin.muse.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.PackageDetailsActivity;
import com.ixnelin.muse.models.MusePackage;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Binds MusePackage items to package_cell_view cells; tapping a cell opens PackageDetailsActivity
 * for that package.
 */
public class PackagesListAdapter extends RecyclerView.Adapter<PackagesListAdapter.ViewHolder>
{
    private List<MusePackage> packages;

    /**
     * Only replaces the list reference and does not notify the RecyclerView, so the caller must
     * call notifyDataSetChanged or a similar method afterwards.
     */
    public void setPackages(List<MusePackage> packages) {
        this.packages = packages;
    }

    public List<MusePackage> getPackagesList() {
        return packages;
    }

    /**
     * The list must not be null, because getItemCount reads its size without a check.
     */
    public PackagesListAdapter(List<MusePackage> packages) {
        this.packages = packages;
    }

    // Return the size of your itemsData (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return packages.size();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PackagesListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
        // create a new view

        ViewGroup cellView = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.package_cell_view,parent,false);

        return new ViewHolder(cellView);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(PackagesListAdapter.ViewHolder viewHolder, final int position)
    {
        MusePackage musePkg = packages.get(position);

        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        viewHolder.categoryNameTextView.setText(musePkg.title);

        // The context comes from the bound view and is reused to start the detail activity.
        final Context context = viewHolder.categoryImageView.getContext();

        // The callback is empty, so success and failure of the image load are both ignored.
        Picasso.with(context)
                .load(musePkg.thumbnailImageUrl())
                .into(viewHolder.categoryImageView, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {

                    }
                });

        // This final copy lets the click listener keep the package bound at this position.
        final MusePackage finalPackage = musePkg;
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,PackageDetailsActivity.class);
                // The "musePackage" key must match the key that PackageDetailsActivity reads.
                intent.putExtra("musePackage", finalPackage);
                context.startActivity(intent);
            }
        });

    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public ViewGroup cellView;
        public TextView categoryNameTextView;
        public ImageView categoryImageView;

        /**
         * The child views are looked up once per holder, so binding does not repeat findViewById.
         */
        public ViewHolder(ViewGroup cellView) {
            super(cellView);
            this.cellView = cellView;
            categoryNameTextView = (TextView) cellView.findViewById(R.id.category_name_text_view);
            categoryImageView = (ImageView) cellView.findViewById(R.id.category_image_view);
        }
    }
}
