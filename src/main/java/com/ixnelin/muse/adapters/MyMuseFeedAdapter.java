/*
 * Shows a list of packages in a RecyclerView as image cells, loading each thumbnail with Picasso
 * and opening PackageDetailsActivity with the tapped package. The list is held by reference and
 * can be swapped through setPackages. onCreateViewHolder builds a ViewHolder from the layout given
 * by getLayoutIdForCell, and onBindViewHolder fills that holder by position.
 */
package com.ixnelin.muse.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.PackageDetailsActivity;
import com.ixnelin.muse.models.MusePackage;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MyMuseFeedAdapter extends RecyclerView.Adapter<MyMuseFeedAdapter.ViewHolder> {


    private List<MusePackage> packages;

    /**
     * Replaces the list without notifying the RecyclerView, so callers must trigger a notify call
     * themselves before the change shows.
     */
    public void setPackages(List<MusePackage> packages) {
        this.packages = packages;
    }

    public List<MusePackage> getPackages() {
        return packages;
    }

    public MyMuseFeedAdapter(List<MusePackage> packages) {
        this.packages = packages;
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup cellView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(getLayoutIdForCell(), parent, false);
        return new ViewHolder(cellView);
    }

    /**
     * onCreateViewHolder inflates whatever layout this returns, and that layout must contain
     * my_muse_image_view, which ViewHolder looks up.
     */
    public int getLayoutIdForCell() {
        return R.layout.mymuse_cell;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        final MusePackage musePkg = packages.get(position);
        final Context context = viewHolder.packageImageView.getContext();
        Picasso.with(context).load(musePkg.thumbnailImageUrl()).into(viewHolder.packageImageView);

        // The listener is replaced on every bind, so a recycled cell opens the package now at its
        // position, passed under the key musePackage.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PackageDetailsActivity.class);
                intent.putExtra("musePackage", musePkg);
                context.startActivity(intent);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup cellView;
        public ImageView packageImageView;

        public ViewHolder(ViewGroup cellView) {
            super(cellView);
            this.cellView = cellView;
            this.packageImageView = (ImageView) cellView.findViewById(R.id.my_muse_image_view);
        }
    }

}
