/*
 * Binds a list of SourceModel entries to rows that show a name and a profile picture fetched
 * through Volley's ImageLoader, which comes from the application-wide provider. One row can be
 * highlighted: updateSelectedPosition stores its position and forces a redraw, and setTextColor
 * then gives that row a cyan background with white text. The other rows get the list selector and
 * a color state list. Each image request is stored as a tag on its ImageView, so a recycled row
 * cancels its earlier request before starting a new one and a late response cannot paint the wrong
 * picture.
 */
package com.ixnelin.muse.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixnelin.muse.R;
import com.ixnelin.muse.models.SourceModel;
import com.ixnelin.muse.utils.ApplicationContextProvider;

import java.util.List;

public class SourcesListViewAdapter extends BaseAdapter {
	private static String TAG = SourcesListViewAdapter.class.getSimpleName();

	private Context mContext;
	private List<SourceModel> mSources = null;
	/**
	 * -1 matches no position, so no row is highlighted until updateSelectedPosition is called.
	 */
	private int mSelectedPosition = -1;

	public SourcesListViewAdapter(Context c, List<SourceModel> sources) {
		this.mContext = c;
		this.mSources = sources;
	}

	public void setSources(List<SourceModel> sources) {
		this.mSources = sources;
	}

	public void setSource(int position, SourceModel source) {
		this.mSources.set(position, source);
	}

	public List<SourceModel> getSources() {
		return mSources;
	}

	public int getCount() {
		return mSources != null ? mSources.size() : 0;
	}

	public SourceModel getItem(int position) {
		return mSources.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	/*
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View mView;
		final ImageView profilePicIV;
		TextView nameTV;

		// Both branches do the same lookups; only the inflation differs.
		if (convertView == null) {
			mView = View.inflate(mContext, R.layout.source_item, null);
			profilePicIV = (ImageView) mView
					.findViewById(R.id.item_source_profileimage_imageview);
			nameTV = (TextView) mView
					.findViewById(R.id.item_source_name_textview);
		} else {
			mView = convertView;
			profilePicIV = (ImageView) mView
					.findViewById(R.id.item_source_profileimage_imageview);
			nameTV = (TextView) mView
					.findViewById(R.id.item_source_name_textview);
		}

		// Runs for every row, including unselected ones, so a recycled row that used to be
		// highlighted gets its colors reset.
		setTextColor(position, mView, nameTV);

    // The placeholder is set first so a recycled row never shows the previous source's picture
    // while loading, and it stays if the load fails.
    profilePicIV.setImageDrawable(mContext.getResources().getDrawable(
        R.drawable.ic_contact_picture));

    // Assumes the application context returned by the provider is an ApplicationContextProvider
    // instance.
    ImageLoader imageLoader = ((ApplicationContextProvider) ApplicationContextProvider
        .getContext()).getImageLoader();

    final ImageView view = profilePicIV;
    // The image view's own id resource serves as the tag key for the pending request.
    Object previous = view.getTag(R.id.item_source_profileimage_imageview);
    if (previous instanceof ImageLoader.ImageContainer) {
      ((ImageLoader.ImageContainer) previous).cancelRequest();
    }
    ImageLoader.ImageContainer container = imageLoader.get(mSources.get(position).getProfilePicUrl(),
        new ImageLoader.ImageListener() {

          @Override
          public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Image Load Error: " + error.getMessage());
          }

          @Override
          public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            // On a cache miss, ImageLoader first calls onResponse immediately with a null bitmap;
            // this check keeps the placeholder until the real image arrives.
            if (response.getBitmap() != null) {
              view.setImageBitmap(response.getBitmap());
            }
          }
        });
    // Stored so that the next binding of this same view can cancel the request.
    view.setTag(R.id.item_source_profileimage_imageview, container);

    // The string concatenation shows "null" for a missing name instead of throwing.
    nameTV.setText("" + mSources.get(position).getName());

		return mView;
	}

	private void setTextColor(int position, View view, TextView nameTV) {
		if (mSelectedPosition == position) {
			view.setBackgroundColor(mContext.getResources().getColor(
					R.color.custom_cyan));
			nameTV.setTextColor(mContext.getResources().getColor(
					android.R.color.white));
		} else {
			// A parser is opened for each row and closed in finally even when parsing fails.
			XmlResourceParser xrp = mContext
					.getResources()
					.getXml(R.drawable.text_color_states_darker_gray);
			try {
				ColorStateList csl = ColorStateList.createFromXml(mContext
						.getResources(), xrp);
				nameTV.setTextColor(csl);
			} catch (Exception e) {
				// On failure the row keeps whatever text color it had before.
				System.out.print(e.getMessage());
			} finally {
				xrp.close();
			}

			view.setBackgroundResource(R.drawable.listview_listselector);
		}
	}

	/**
	 * notifyDataSetChanged rebinds all visible rows, which clears the old highlight and paints the
	 * new one; passing -1 removes the highlight.
	 */
	public void updateSelectedPosition(int pos) {
		mSelectedPosition = pos;
		notifyDataSetChanged();
	}

}
