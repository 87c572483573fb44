/*
 * Shows source search results, each cell with the source's name and a round avatar. setSources
 * replaces the list and refreshes the whole RecyclerView. onBindViewHolder fills each cell and
 * attaches a click handler that opens SourceDetailsActivity with the source under "source" and its
 * name under "title". Sources without a thumbnail get a bundled account icon instead of a network
 * load.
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
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.SourceDetailsActivity;
import com.ixnelin.muse.models.Source;
import com.ixnelin.muse.transformations.CircularImageTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the search result for user's queries
 */
public class SearchSourceListAdapter extends RecyclerView.Adapter<SearchSourceListAdapter.ViewHolder>
{
    public static final String LOG_TAG = "MS:SrchSrcLAdapter";

    /**
     * Empty until setSources is called, so an attached adapter shows no rows.
     */
    private List<Source> sources = new ArrayList<>();

    /**
     * The view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public ViewGroup cellView;
        public ImageView imageView;
        public TextView nameTextView;


        public ViewHolder(ViewGroup cellView) {
            super(cellView);
            this.cellView = cellView;
            imageView = (ImageView) cellView.findViewById(R.id.image_view);
            nameTextView = (TextView) cellView.findViewById(R.id.name_text_view);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i)
    {
        ViewGroup cellView = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_search_source,parent,false);

        return new ViewHolder(cellView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position)
    {
        final Source source = sources.get(position);
        final Context context = viewHolder.imageView.getContext();

        viewHolder.nameTextView.setText(source.name);

        // With a thumbnail, Picasso crops it to a circle through CircularImageTransformation and
        // shows the account icon both while loading and if the load fails. Without one, the same
        // icon is set directly, so no request is made.
        if (source.hasThumbnail())
        {
            Log.d(LOG_TAG,"image view is null? " +(viewHolder.imageView != null));
            Log.d(LOG_TAG, "thumb is null? " +source.getThumbnailUrl());

            Picasso.with(context)
                .load(source.getThumbnailUrl())
                .transform(new CircularImageTransformation())
                .placeholder(R.drawable.ic_account_circle_black_large)
                .error(R.drawable.ic_account_circle_black_large)
                .into(viewHolder.imageView);
        }
        else
            viewHolder.imageView.setImageResource(R.drawable.ic_account_circle_black_large);

        // Set on itemView, so a tap anywhere in the cell opens the source; the captured position
        // is used only for the log line.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG,"Clicked on item @ index " +position);
                Intent intent = new Intent(context,SourceDetailsActivity.class);
                intent.putExtra("source", source);
                intent.putExtra("title", source.name);
                context.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return sources.size();
    }

    /**
     * Holds the caller's list, not a copy, and triggers a full rebind of the visible cells.
     */
    public void setSources(List<Source> sources) {
        this.sources = sources;
        notifyDataSetChanged();
    }
}
