package com.ixnelin.muse.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.PackageDetailsActivity;
import com.ixnelin.muse.activities.SourceDetailsActivity;
import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.managers.UserManager;
import com.ixnelin.muse.models.Source;
import com.ixnelin.muse.transformations.CircularImageTransformation;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Each cell shows a source's name, avatar, up to three package thumbnails and a Follow/Following
 * toggle.
 */
public class SourcesListAdapter extends RecyclerView.Adapter<SourcesListAdapter.ViewHolder>
{
    public static final String LOG_TAG = "Muse:SourcesListAdapter";
    private List<Source> sources;

    /**
     * Only replaces the list reference; the caller must notify the adapter afterwards.
     */
    public void setSources(List<Source> sources) {
        this.sources = sources;
    }

    public List<Source> getSources() {
        return sources;
    }

    /**
     * The list must not be null, because getItemCount reads its size directly.
     */
    public SourcesListAdapter(List<Source> sources) {
        this.sources = sources;
    }

    // Return the size of your itemsData (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return sources.size();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public SourcesListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                            int viewType)
    {
        // create a new view
        ViewGroup cellView = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sources_cell_view_one,parent,false);

        return new ViewHolder(cellView);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position)
    {
        final Context context = viewHolder.sourceAvatarImageView.getContext();
        final Source source = sources.get(position);

        viewHolder.sourceNameTextView.setText(source.name);

        // A source without a thumbnail gets the placeholder, not a recycled cell's avatar.
        if (source.hasThumbnail())
        {
            Log.d(LOG_TAG,"has thumbnail: " +source.getThumbnailUrl());

            // set the image and show it
            Picasso.with(context)
                .load(source.getThumbnailUrl())
                .transform(new CircularImageTransformation())
                .placeholder(R.drawable.avatar_placeholder)
                .error(R.drawable.ic_account_circle_black_large)
                .into(viewHolder.sourceAvatarImageView);

            viewHolder.sourceAvatarImageView.setVisibility(View.VISIBLE);
        } else {
            Picasso.with(context).load(R.drawable.avatar_placeholder).into(viewHolder.sourceAvatarImageView);
        }

        // Slots past the source's packages are emptied below, so a recycled cell shows none of
        // another source's packages.
        if (source.packages == null || source.packages.size() <= 0)
        {
            // don't load anything here
        }
        else
        {
            // only as many packages as the cell has image slots
            for (int j=0; j<source.packages.size() && j<viewHolder.pkgImages.length; j++)
            {
                // With 5 packages, slots 0 to 2 are filled. With 1 package, only slot 0 is filled.
                Picasso.with(context)
                    .load(source.packages.get(j).thumbnailImageUrl())
                    .into(viewHolder.pkgImages[j]);

                // This final copy of j makes each slot open the package shown in that slot.
                final int finalJ = j;
                viewHolder.pkgImages[j].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, PackageDetailsActivity.class);
                        // source.packages is read at click time, so any change to the list after
                        // binding affects which package opens.
                        intent.putExtra("musePackage", source.packages.get(finalJ));
                        intent.putExtra("title", source.packages.get(finalJ).title);
                        context.startActivity(intent);
                    }
                });
            }
        }
        for (int j = (source.packages == null) ? 0 : source.packages.size(); j < viewHolder.pkgImages.length; j++) {
            Picasso.with(context).cancelRequest(viewHolder.pkgImages[j]);
            viewHolder.pkgImages[j].setImageDrawable(null);
            viewHolder.pkgImages[j].setOnClickListener(null);
        }

        // Requires a logged-in user, because its sourcesFollowed is used without a null check. The
        // label and color are set only at bind time.
        if (UserManager.instance().loggedInUser().sourcesFollowed.contains(source.id))
        {
            viewHolder.followTextView.setTextColor(MuseApplication.globalAppContext().getResources().getColor(R.color.muse_red));
            viewHolder.followTextView.setText("Following");
        }
        else
        {
            // This grey color is used for the "Follow" state.
            viewHolder.followTextView.setTextColor(Color.parseColor("#a0a2a8"));
            viewHolder.followTextView.setText("Follow");
        }

        viewHolder.sourceNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG,"clickd on the category name");
                Intent intent = new Intent(context,SourceDetailsActivity.class);
                intent.putExtra("source", source);
                // The title is looked up by position at click time, while the "source" extra is
                // the one captured at bind time.
                intent.putExtra("title", sources.get(position).name);
                Log.d(LOG_TAG,"setting the name as: " + sources.get(position).name);
                Log.d(LOG_TAG,"setting id: " + source.id);
                context.startActivity(intent);
            }
        });

        viewHolder.followTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Chooses unfollow or follow from the followed set at click time, with null as the
                // third argument. This listener does not change the label.
                if (UserManager.instance().loggedInUser().sourcesFollowed.contains(source.id))
                    UserManager.instance().unfollowSource(source.id, source.name, null);
                else
                    UserManager.instance().followSource(source.id, source.name, null);

            }
        });


    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public ViewGroup cellView;
        /**
         * Three package slots; the bind loop stops at this length.
         */
        public ImageView[] pkgImages = new ImageView[3];
        public TextView sourceNameTextView;
        public ImageView sourceAvatarImageView;
        public TextView followTextView;

        /**
         * The child views are looked up once per holder, so binding does not repeat findViewById.
         */
        public ViewHolder(ViewGroup cellView) {
            super(cellView);
            this.cellView = cellView;
            pkgImages[0] = (ImageView) cellView.findViewById(R.id.package_image_one);
            pkgImages[1] = (ImageView) cellView.findViewById(R.id.package_image_two);
            pkgImages[2] = (ImageView) cellView.findViewById(R.id.package_image_three);

            sourceNameTextView = (TextView) cellView.findViewById(R.id.source_title);
            sourceAvatarImageView = (ImageView) cellView.findViewById(R.id.avatar_image);
            followTextView = (TextView) cellView.findViewById(R.id.follow_text);

        }
    }
}
