/*
 * Shows packages as a grid of cover thumbnails. For each package, PageHelper picks a cover page,
 * and that page's thumbnail CDN URL is fetched through the application's shared Volley
 * ImageLoader. The package list is held by reference, and callers can swap it, edit one item or
 * replace one page inside a package. None of these calls notify the grid, so callers refresh it
 * themselves.
 */
package com.ixnelin.muse.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixnelin.muse.R;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.PageModel;
import com.ixnelin.muse.utils.ApplicationContextProvider;
import com.ixnelin.muse.webservices.parsers.PageHelper;

import java.util.List;

public class ImagesGridViewAdapter extends BaseAdapter {

	public final static String TAG = ImagesGridViewAdapter.class.getSimpleName();
	private Context mContext = null;
	private List<PackageModel> mPackages = null;

	public ImagesGridViewAdapter(Context context,
			List<PackageModel> packages) {
		mContext = context;
		this.mPackages = packages;
	}
	
	public void setPackages(List<PackageModel> packages) {
		mPackages = packages;
	}
	
	public void setPackage(int position, PackageModel packageModel) {
		mPackages.set(position, packageModel);
	}
	
	public List<PackageModel> getPackages() {
		return mPackages;
	}
	
	/**
	 * Matches through PackageModel.equals via List.indexOf and returns -1 when the package is
	 * absent.
	 */
	public int getIndexOfPackage(PackageModel packageModel) {
		return mPackages.indexOf(packageModel);
	}

	/**
	 * Edits the page inside the package at packagePosition, so both indexes must be valid.
	 */
	public void setPage(int packagePosition, int pagePosition, PageModel pageModel) {
		mPackages.get(packagePosition).setPage(pagePosition, pageModel);
	}

	@Override
	public int getCount() {
		return mPackages != null ? mPackages.size() : 0;
	}

	@Override
	public PackageModel getItem(int position) {
		return mPackages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView packageImageIV = null;
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.source_package_item, null);
			packageImageIV = (ImageView) convertView
					.findViewById(R.id.item_source_package_coverimage_imageview);
		} else {
			// getView returns the ImageView rather than the inflated root, so a recycled
			// convertView is that ImageView and is used as is.
			packageImageIV = (ImageView) convertView;
		}
		// Clears the old bitmap so a reused cell stays blank until its own cover arrives.
		packageImageIV.setImageBitmap(null);
			
		final PackageModel pack = mPackages.get(position);
		
		// Each package shown must yield a cover page, since its thumbnail URL is read right after.
		final PageModel coverPage = new PageHelper().getCoverPage(pack);
		
		final ImageView view = packageImageIV;
		// Cancels the request this cell's previous binding left in its tag, so a late response for
		// another package cannot land here.
		Object previous = view.getTag();
		if (previous instanceof ImageLoader.ImageContainer) {
			((ImageLoader.ImageContainer) previous).cancelRequest();
		}
		ImageLoader imgLoader = ((ApplicationContextProvider) ApplicationContextProvider
				.getContext()).getImageLoader();
		ImageLoader.ImageContainer container = imgLoader.get(coverPage.getThumbnailCdnUrl(),
				new ImageLoader.ImageListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "Image Load Error: " + error.getMessage());
					}

					@Override
					public void onResponse(ImageLoader.ImageContainer response,
							boolean isImmediate) {
						// A null bitmap arrives while the request is still pending and is ignored.
						if (response.getBitmap() != null) {
                            // load image into local imageview
							view.setImageBitmap(response.getBitmap());
						}

					}

				});
		
		// Stored after get returns, so the next binding of this view can cancel the request.
		view.setTag(container);
		return packageImageIV;
	}
}
