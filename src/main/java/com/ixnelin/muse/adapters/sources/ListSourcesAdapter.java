package com.ixnelin.muse.adapters.sources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixnelin.muse.R;
import com.ixnelin.muse.models.SourceModel;
import com.ixnelin.muse.utils.ApplicationContextProvider;

import java.util.List;

/**
 * This adapter provides the list of sources, each shown with a profile picture and a name.
 */
public class ListSourcesAdapter extends ArrayAdapter<SourceModel> {

    private static String TAG = ListSourcesAdapter.class.getSimpleName();
    /**
     * The ArrayAdapter keeps the list passed to its constructor, but the row count and items come
     * from this field. It starts as the same list, and setSources replaces only this field.
     */
    private List<SourceModel> mSources;

    /**
     * -1 means no row is selected, because no list position is negative.
     */
    private int mSelectedPosition = -1;
    private Context mContext;

    /**
     * This is the constructor for this custom adapter.
     *
     * @param context                The calling context
     * @param nameTextViewResourceId The resource id passed on to the ArrayAdapter
     * @param sources                The list of SourceModels to use as the initial dataset
     */
    public ListSourcesAdapter(Context context, int nameTextViewResourceId, List<SourceModel> sources) {
        super(context, nameTextViewResourceId, sources);

        this.mContext = context;
        this.mSources = sources;
    }

    /**
     * Sets the list of source models
     *
     * @param sources The new list of source models
     */
    public void setSources(List<SourceModel> sources) {
        // Only this adapter's reference changes, and a redraw is requested. The row count comes
        // from this list, and getView still guards its index against this list's size.
        mSources = sources;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSources == null ? 0 : mSources.size();
    }

    @Override
    public SourceModel getItem(int position) {
        return mSources.get(position);
    }

    /**
     * Sets a specific source at a specific index into the list of source models
     *
     * @param wherePosition The index into the list of source models where this new source model should go
     * @param source        The new source model that should be placed in the list
     */
    public void setSource(int wherePosition, SourceModel source) {
        // Writes into the current list. An index outside 0..size-1 throws
        // IndexOutOfBoundsException.
        mSources.set(wherePosition, source);
    }

    /**
     * Returns the list of source models
     *
     * @return The current list of source models
     */
    public List<SourceModel> getSources() {
        return mSources;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Most ListViews have a small number of simple list items on the screen and thus when they
        // need to populate the ListView with many rows, they simply reuse an existing View that is
        // no longer on the screen. This avoids recreating new views for every single item and
        // avoids constantly calling findViewById as well.
        View rowView = convertView;

        // This holder simply holds the views associated with each row in the ListView so we only
        // have to do the expensive findViewById call once (instead of multiple times).
        ListSourcesViewHolder viewHolder = null;

        // If our view isn't null (again, views get recycled) we will just reuse the
        // view to display the new data.
        if (rowView == null) {
            rowView = View.inflate(mContext, R.layout.source_item, null);
            viewHolder = new ListSourcesViewHolder();
            viewHolder.profilePicIV = (ImageView) rowView.findViewById(R.id.item_source_profileimage_imageview);
            viewHolder.nameTV = (TextView) rowView.findViewById(R.id.item_source_name_textview);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ListSourcesViewHolder) rowView.getTag();
        }

        // Runs on every bind, because a recycled row may still carry the selected colors from
        // another position.
        setTextColor(position, rowView, viewHolder);

        // At this point we have a holder and a view. We need to associate our data
        // model here for this SourceModel at this position.
        Object pending = viewHolder.profilePicIV.getTag(R.id.item_source_profileimage_imageview);
        if (pending instanceof ImageLoader.ImageContainer) {
            ((ImageLoader.ImageContainer) pending).cancelRequest();
        }
        viewHolder.profilePicIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_contact_picture));

        // The placeholder set just above covers a recycled row's old picture while the new one
        // loads. It also covers positions past the end of mSources, which get no picture or name.
        if (mSources != null && position < mSources.size()) {
            ImageLoader imageLoader = ((ApplicationContextProvider) ApplicationContextProvider.getContext()).getImageLoader();
            // The anonymous listener can only capture a final local, so the holder is copied here.
            final ListSourcesViewHolder holder = viewHolder;
            holder.profilePicIV.setTag(R.id.item_source_profileimage_imageview, imageLoader.get(mSources.get(position).getProfilePicUrl(), new ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Image Load Error: " + error.getMessage());
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response,
                                       boolean isImmediate) {
                    // On a cache miss, Volley's ImageLoader first calls onResponse right away with
                    // a null bitmap. The placeholder stays until the second call delivers the
                    // image.
                    if (response.getBitmap() != null) {
                        // load image into imageview
                        holder.profilePicIV.setImageBitmap(response.getBitmap());
                    }
                }
            }));
            // The concatenation turns a null name into the text "null" instead of throwing.
            viewHolder.nameTV.setText("" + mSources.get(position).getName());
        }
        return rowView;
    }

    /**
     * Redraws every visible row, so the previously selected row loses its highlight.
     */
    public void updateSelectedPosition(int position) {
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * The selected row gets a cyan background and white text. Every other row gets the darker gray
     * state-list text color and the list selector background. If the color XML fails to parse, the
     * name keeps whatever color the recycled view last had.
     */
    private void setTextColor(int position, View rowView, ListSourcesViewHolder viewHolder) {
        if (mSelectedPosition == position) {
            rowView.setBackgroundColor(mContext.getResources().getColor(
                    R.color.custom_cyan));
            viewHolder.nameTV.setTextColor(mContext.getResources().getColor(
                    android.R.color.white));
        } else {
            XmlResourceParser xrp = mContext.getResources().getXml(
                    R.drawable.text_color_states_darker_gray);
            try {
                ColorStateList csl = ColorStateList.createFromXml(
                        mContext.getResources(), xrp);
                viewHolder.nameTV.setTextColor(csl);
            } catch (Exception e) {
                System.out.print(e.getMessage());
            } finally {
                xrp.close();
            }
            rowView.setBackgroundResource(R.drawable.listview_listselector);
        }
    }
}
