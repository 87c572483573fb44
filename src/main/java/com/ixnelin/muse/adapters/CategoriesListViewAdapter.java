/*
 * Feeds categories to an Android list widget, one row per category showing its name and an icon
 * fetched by URL through the application's shared Volley ImageLoader. The list is held by
 * reference. The setters replace it or edit it in place without notifying the widget, so callers
 * trigger the redraw themselves. Each row shows a gallery placeholder until its icon arrives.
 */
package com.ixnelin.muse.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixnelin.muse.R;
import com.ixnelin.muse.models.CategoryModel;
import com.ixnelin.muse.utils.ApplicationContextProvider;

import java.util.List;

public class CategoriesListViewAdapter extends BaseAdapter {

	private static final String TAG = CategoriesListViewAdapter.class
			.getSimpleName();
	private Context mContext = null;
	/**
	 * Null is treated as empty by getCount; getItem and getView are only reached while it holds
	 * rows.
	 */
	private List<CategoryModel> mCategories = null;

	public CategoriesListViewAdapter(Context context,
			List<CategoryModel> categories) {
		mContext = context;
		mCategories = categories;
	}

	public void setCategories(List<CategoryModel> categories) {
		mCategories = categories;
	}

	/**
	 * Replaces one entry in place; position must lie inside the current list or List.set throws.
	 */
	public void setCategory(int position, CategoryModel category) {
		mCategories.set(position, category);
	}

	public List<CategoryModel> getCategories() {
		return mCategories;
	}

	@Override
	public int getCount() {
		return mCategories != null ? mCategories.size() : 0;
	}

	@Override
	public CategoryModel getItem(int position) {
		return mCategories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iconIV = null;
		TextView categoryTV = null;

		// Only a fresh row is inflated; a recycled row already holds both child views, so they are
		// just looked up again.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.category_item, null);
			iconIV = (ImageView) convertView
					.findViewById(R.id.item_category_icon_imageview);
			categoryTV = (TextView) convertView
					.findViewById(R.id.item_category_textview);
		} else {
			iconIV = (ImageView) convertView
					.findViewById(R.id.item_category_icon_imageview);
			categoryTV = (TextView) convertView
					.findViewById(R.id.item_category_textview);
		}

		// Reset to the placeholder first, so a recycled row never shows the previous category's
		// icon while the new one loads.
		iconIV.setImageDrawable(mContext.getResources().getDrawable(
				android.R.drawable.ic_menu_gallery));

		final ImageView view = iconIV;
		// The icon view keeps its last ImageContainer in its tag; cancelling it stops an older
		// request from drawing into this row after recycling.
		if (view.getTag() instanceof ImageLoader.ImageContainer) {
			((ImageLoader.ImageContainer) view.getTag()).cancelRequest();
		}
		ImageLoader imgLoader = ((ApplicationContextProvider) ApplicationContextProvider
				.getContext()).getImageLoader();
		// ImageLoader.get may call onResponse at once, with a cached bitmap or a null one while
		// the request is pending; the container it returns becomes the tag for the next cancel.
		view.setTag(imgLoader.get(mCategories.get(position).getIconUrl(),
				new ImageLoader.ImageListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "Image Load Error: " + error.getMessage());
					}

					@Override
					public void onResponse(ImageLoader.ImageContainer response,
							boolean isImmediate) {
						// A null bitmap means the load is still running, so the placeholder stays.
						if (response.getBitmap() != null) {
							if (response.getBitmap() != null) {
								view.setImageBitmap(response.getBitmap());
							}
						}
					}
				}));

		// Concatenating with an empty string turns a null name into the text "null" rather than
		// passing null to setText.
		categoryTV.setText("" + mCategories.get(position).getName());

		return convertView;
	}

}
