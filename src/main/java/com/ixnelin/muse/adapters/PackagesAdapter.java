/*
 * Supplies the pages of a ViewPager that shows one full-screen PackageView per package, optionally
 * preceded by a default background page, with an empty-state page when there are no packages.
 * Package images are downloaded ahead of the current page in batches: cacheInit and evalCache post
 * warmImageCache calls on the main thread, and each finished or failed download marks its package
 * in imageDownloadTracker. updateLastLoadedPackage then advances loadedIndex over the loaded run
 * at the start of the list. getCount exposes pages only up to that index, so the user can't swipe
 * onto a package whose image is still loading. The refresh-mode preference, read on each call,
 * decides whether the background page takes position 0.
 */
package com.ixnelin.muse.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.listeners.ExpandCollapseListener;
import com.ixnelin.muse.listeners.LockUnlockListener;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.util.SharedPreferencesUtil;
import com.ixnelin.muse.views.DefaultBackgroundView;
import com.ixnelin.muse.views.PackageView;
import com.ixnelin.muse.views.ZeroPackagesView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

public class PackagesAdapter extends PagerAdapter {

    public static final String LOG_TAG = "PackagesAdapter";

    Context context = null;

    private boolean detailsExpanded = false;
    /**
     * Single instances, reused for every page that needs them rather than rebuilt.
     */
    private DefaultBackgroundView backView = null;
    private ZeroPackagesView zeroPackagesView = null;
    private int STATIC_BG_TYPE = 0;
    private int MUSE_PACKAGE_TYPE = 1;
    /**
     * Index of the last package in the unbroken run from the start of the list whose image has
     * finished; -1 means none, and getCount is derived from it.
     */
    private int loadedIndex = -1;
    /**
     * Index of the last package whose image download has been started; -1 means none.
     */
    private int warmIndex = -1;
    private Object lock = new Object();
    /**
     * Maps a package id to true once its image load has completed, whether it succeeded or not.
     */
    private SparseArray<Boolean> imageDownloadTracker = new SparseArray<>();

    private ExpandCollapseListener listener;
    private LockUnlockListener lockUnlockListener;
    private PackageView.ShowSourceListener showSourceListener;

    private List<MusePackage> packageList = new ArrayList<MusePackage>();
    private float topMarginHeight = 0f;

    private ArrayList<MusePackage> retryPackageList = new ArrayList<MusePackage>();

    private int warmCacheSize = 6;
    private int initCacheSize = 6;
    private int reloadBreakpoint = 4;
    private boolean didInitImageCache = false;
    /**
     * Holds the pending Picasso targets; each target removes itself in its callbacks.
     */
    private ArrayList<Target> targets = new ArrayList<Target>();
    private boolean didChangeRefreshMode = false;


    public PackagesAdapter(Context context, float topMarginHeight) {
        this.context = context;
        this.topMarginHeight = topMarginHeight;

        backView = new DefaultBackgroundView(this.context);
        zeroPackagesView = new ZeroPackagesView(this.context);

    }

    public void setTopMarginHeight(float topmargin) {
        this.topMarginHeight = topmargin;
    }

    public void setPackagesList(List<MusePackage> packageList) {
        this.packageList = packageList;
    }

    public List<MusePackage> getPackagesList() {
        return packageList;
    }

    public void setDetailsExpanded(boolean isExpanded) {
        detailsExpanded = isExpanded;
    }


    public void reloadDefaultBackground() {
        if (backView != null) {
            backView.loadDefaultBackground();
        }
    }



    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        boolean refreshenabled = SharedPreferencesUtil.refreshModeEnabled(this.context);
        View view = null;

        if (refreshenabled) {
            // Refresh mode has no background page, so position p shows package p.
            if (packageList.size() == 0) {
                collection.addView(zeroPackagesView);
                view = zeroPackagesView;
            }
            else if (position < packageList.size()) {
                MusePackage pkg = packageList.get(position);
                view = new PackageView(this.context, null, topMarginHeight, pkg, true);
                ((PackageView) view).setExpandCollapseListener(this.listener);
                ((PackageView) view).setLockUnlockListener(this.lockUnlockListener);
                ((PackageView) view).setShowSourceListener(this.showSourceListener);
                view.setTag(Integer.toString(position));
                ((PackageView) view).setPosition(position);
                collection.addView(view);
            }
        }
        else {
            // Outside refresh mode, position 0 is the background and position p shows package p -
            // 1, e.g. position 3 shows package index 2.
            if (position == 0) {
                if (backView == null) {
                    backView = new DefaultBackgroundView(this.context);
                }

                backView.setPosition(position);
                collection.addView(backView);
                view = backView;
            }
            else if (packageList != null && packageList.size() != 0) {
                MusePackage pkg = packageList.get(position - 1);
                view = new PackageView(this.context, null, topMarginHeight, pkg, true);
                ((PackageView) view).setExpandCollapseListener(this.listener);
                ((PackageView) view).setLockUnlockListener(this.lockUnlockListener);
                ((PackageView) view).setShowSourceListener(this.showSourceListener);
                view.setTag(Integer.toString(position));
                ((PackageView) view).setPosition(position);
                collection.addView(view);
            }
            else {
                collection.addView(zeroPackagesView);
                view = zeroPackagesView;
            }
        }

        return view;
    }



    /**
     * Moves loadedIndex forward while the next package is marked in imageDownloadTracker, stopping
     * at the first one still loading. With loadedIndex -1, packages 0 and 1 done and 2 pending, it
     * ends at 1 even if 3 is done; a later completion of 2 lets it reach 3. Any change triggers
     * notifyDataSetChanged so the pager picks up the new count.
     */
    private boolean updateLastLoadedPackage() {
        boolean changed = false;
        int index = this.loadedIndex;
        int newindex = index;

        int packagesize = packageList.size();
        if (packagesize > 0) {

            if (index + 1 < packagesize) {
                MusePackage m = packageList.get(index + 1);

                // advance past every consecutive package whose image has finished loading
                while (index + 1 < packagesize && m != null && imageDownloadTracker.get(m.id) != null && imageDownloadTracker.get(m.id)) {
                    index++;
                    newindex = index;
                    if (index + 1 < packagesize) {
                        m = packageList.get(index + 1);
                    } else {
                        m = null;
                    }
                }
            }
        }

        if (loadedIndex != newindex) {
            loadedIndex = newindex;
            changed = true;
            notifyDataSetChanged();
        }

        return changed;
    }

    /**
     * Starts image downloads for the first min(initCacheSize, size) packages, e.g. 4 with 4
     * packages or 6 with 20, and sets warmIndex to the last one started. It runs once per adapter,
     * but the flag is set only when the list is non-empty, so a call made before packages arrive
     * does nothing and a later call still works.
     */
    public void cacheInit() {
        if (!didInitImageCache) {
            if (packageList.size() > 0) {
                int warmsize = 0;
                if (packageList.size() >= this.initCacheSize) {
                    warmsize = this.initCacheSize;
                } else {
                    warmsize = packageList.size();
                }

                this.didInitImageCache = true;

                for (int i = 0; i < warmsize; i++) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    final MusePackage pkg = this.packageList.get(i);
                    Runnable r = new Runnable() {
                        public void run() {
                            warmImageCache(pkg);
                        }
                    };

                    // Each warm-up is posted to the main looper, so the downloads start on the
                    // main thread after the current call returns.
                    handler.post(r);
                }

                warmIndex = warmsize - 1;
            }
        }
    }

    /**
     * Called with the page being shown; once that page is within reloadBreakpoint of warmIndex, it
     * starts the next batch. With warmIndex 5 and a breakpoint of 4, index 2 triggers it; with 20
     * packages it warms 6 to 11 and warmIndex becomes 11, while with 9 packages the batch is cut
     * to 3 and covers 6 to 8.
     */
    public synchronized void evalCache(int currentIndex) {
        if (currentIndex > (warmIndex - this.reloadBreakpoint)) {
            // compute cache size
            int warmsize = this.warmCacheSize;

            int pkgSize = packageList.size();
            if ((warmIndex + 1 + this.warmCacheSize) > pkgSize) {
                warmsize = (pkgSize - 1) - warmIndex;
            }

            // for each number of cached items, warm cache
            Handler handler = new Handler(Looper.getMainLooper());

            for (int i = 0; i < warmsize; i++) {

                final MusePackage pkg;
                pkg = this.packageList.get(warmIndex + 1 + i);

                Runnable r = new Runnable() {
                    public void run() {
                        warmImageCache(pkg);
                    }
                };

                handler.post(r);

            }

            warmIndex = warmIndex + warmsize;
        }
    }


    public void warmImageCache(final MusePackage m) {
        Target target = new Target() {

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                targets.remove(this);
                imageDownloadTracker.put(m.id, true);
                updateLastLoadedPackage();
            }

            @Override
            public void onBitmapLoaded (Bitmap bitmap, Picasso.LoadedFrom from) {
                targets.remove(this);
                imageDownloadTracker.put(m.id, true);
                updateLastLoadedPackage();
            }
        };

        // A package with a null or empty image URL is marked done at once, so it doesn't hold back
        // loadedIndex.
        if (m.imageUrl() != null && m.imageUrl().length() != 0) {
            // keep a strong reference so the target is not collected before the load completes
            targets.add(target);
            Picasso.with(this.context).load(m.imageUrl()).into(target);
        }
        else {
            imageDownloadTracker.put(m.id, true);
            updateLastLoadedPackage();
        }
    }

    /**
     * Shifts both indices down by diff and clamps them at -1, e.g. loadedIndex 7 with diff 3
     * becomes 4, and 1 with diff 3 becomes -1.
     */
    public synchronized void updateIndices(int diff) {
        loadedIndex = loadedIndex - diff;
        if (loadedIndex < -1) {
            loadedIndex = -1;
        }

        warmIndex = warmIndex - diff;
        if (warmIndex < -1) {
            warmIndex = -1;
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        boolean refreshenabled = SharedPreferencesUtil.refreshModeEnabled(this.context);
        // The pages exposed are the loaded run, plus one for the background outside refresh mode:
        // loadedIndex 2 gives 3 pages, or 4 with the background. Refresh mode with an empty list
        // gives 1 for the empty-state page.
        int count = loadedIndex + 1;

        if (this.didChangeRefreshMode) {
            if (!refreshenabled) {
                count = loadedIndex + 2;
            }
            else {
                if (packageList.size() == 0) {
                    count = 1;
                }
            }
        }
        else {
            if (!refreshenabled) {
                count = loadedIndex + 2;
            } else {
                if (packageList.size() == 0) {
                    count = 1;
                } else {
                    count = loadedIndex + 1;
                }
            }
        }

        return count;
    }

    public void setDidChangeRefreshMode(boolean mode) {
        didChangeRefreshMode = mode;
    }

    @Override
    public int getItemPosition(Object object) {
        boolean refreshenabled = SharedPreferencesUtil.refreshModeEnabled(this.context);
        // POSITION_NONE tells ViewPager to destroy the page on the next notifyDataSetChanged; a
        // PackageView is kept at its package's current index, found with indexOf.
        int pos = POSITION_NONE;

        if (refreshenabled) {
            if (object instanceof PackageView) {
                MusePackage pkg = ((PackageView) object).getMusePackage();
                pos = packageList.indexOf(pkg);

                if (pos >= 0) {
                    // package still present, keep its position
                }
                else {
                    pos = POSITION_NONE;
                }
            } else if (object instanceof DefaultBackgroundView) {
                // default background image
                // this should have been removed from the adapter.
                // return POSITION_NONE so it is removed.
            } else if (object instanceof ZeroPackagesView) {
                // Do nothing since the view is empty
                // just continue
            }
        }
        else {
            if (object instanceof PackageView) {
                MusePackage pkg = ((PackageView) object).getMusePackage();
                pos = packageList.indexOf(pkg);

                // position 0 is taken by the default background
                pos = pos + 1;

                // A missing package gives indexOf -1, so pos is 0 here and the page is dropped.
                if (pos >= 1) {
                    // package still present, keep its position
                }
                else {
                    // The package was not found, so
                    // it is removed
                    pos = POSITION_NONE;
                }
            } else if (object instanceof DefaultBackgroundView) {
                // default background image stays at the first position
                pos = 0;
            } else if (object instanceof ZeroPackagesView) {
                // Do nothing since the view is empty
                // just continue
            }
        }

        return pos;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity is the match.
        return view == object;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        // Detaching the listeners stops a destroyed PackageView from calling back into the host.
        if (view instanceof PackageView) {

            PackageView pv = ((PackageView) view);
            pv.setLockUnlockListener(null);

            pv.setExpandCollapseListener(null);

            pv.setShowSourceListener(null);

        }

        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public Parcelable saveState() {
        // No pager state is saved, so restoreState has nothing to read.
        return null;
    }

    @Override
    public void restoreState(Parcelable savedState,
                             ClassLoader classLoader) {}

    @Override
    public void startUpdate(View collection) {
    }

    @Override
    public void finishUpdate(View collection) {
    }

    public void setListener(ExpandCollapseListener listener) {
        this.listener = listener;
    }

    public void setLockUnlockListener(LockUnlockListener listener) {
        this.lockUnlockListener = listener;
    }

    public void setShowSourceListener(PackageView.ShowSourceListener listener) {
        this.showSourceListener = listener;
    }

    /**
     * Gives empty implementations of both callbacks, so a subclass overrides only the one it
     * needs.
     */
    public abstract class AbstractImageLoaderListener implements
            PackageView.PackageImageLoadListener {
        @Override
        public void imageLoaded() {}
        @Override
        public void imageFailed() {}
    }

    public static class ViewHolder {
        public ImageView packageImageView;

        public ViewHolder(ViewGroup cellView) {
            this.packageImageView = (ImageView) cellView.findViewById(R.id.category_image_view);
        }
    }

}
