/*
 * Shows a grid of selectable background images: the bundled images from a resource array come
 * first, then image files the user added earlier, whose paths are kept in shared preferences. The
 * constructor loads both lists and then works out which cell matches the saved background, so the
 * selection lookup depends on that order. Tapping a cell moves the selection marker, saves the
 * choice as a type plus location pair and posts a DefaultBackgroundUpdateEvent.
 * addBackgroundToPrevious does the same for a newly added file. Context is cast to Activity for UI
 * updates, so it must be one.
 */
package com.ixnelin.muse.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.events.DefaultBackgroundUpdateEvent;
import com.ixnelin.muse.util.SharedPreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class BackgroundImageAdapter extends RecyclerView.Adapter<BackgroundImageAdapter.ViewHolder> {
    /**
     * Type value saved in preferences; "resource" pairs with a resource id written as a decimal
     * string, and "filePath" pairs with a file path.
     */
    public static final String RESOURCE_BG_IMAGE_TYPE = "resource";
    public static final String FILE_PATH_BG_IMAGE_TYPE = "filePath";
    public static final String LOG_TAG = "BackgroundImageAdapter";

    private Context context;
    private TypedArray defaultImages;
    /**
     * Adapter position of the selected cell, or -1 when nothing matches; positions past the
     * default images count into previousBackgrounds.
     */
    private int selectedIndex = -1;
    private String selectedType = null;
    private String selectedLocation = null;
    private ArrayList<String> previousBackgrounds = null;
    private BackgroundSelectionListener listener;
    private Hashtable<Integer, Bitmap> bitmapCache = new Hashtable<>();

    /**
     * The three loads must stay in this order, since finding the selected item reads both the
     * default images and the previous backgrounds.
     */
    public BackgroundImageAdapter(Context context) {
        this.context = context;
        loadDefaultBackgroundImages();
        loadPreviousBackgrounds();
        loadCurrentSelectedItem();
    }

    private void loadDefaultBackgroundImages() {
        defaultImages = context.getResources().obtainTypedArray(R.array.background_images);
    }

    private void loadPreviousBackgrounds() {
        previousBackgrounds = SharedPreferencesUtil.getPreviousBackground(context);
        if (previousBackgrounds != null) {
            Log.d(LOG_TAG, "got previous backgrounds size:" + previousBackgrounds.size());
        } else {
            Log.d(LOG_TAG, "no preivous backgrounds");
            // An empty list lets later size, get and contains calls run without null checks.
            previousBackgrounds = new ArrayList<>();
        }
    }

    /**
     * Rebuilds selectedIndex from the saved type and location; it stays -1 when the type is unset
     * or no entry matches.
     */
    private void loadCurrentSelectedItem() {
        //load selected type and location
        selectedType = SharedPreferencesUtil.getBackgroundType(context);
        selectedLocation = SharedPreferencesUtil.getBackgroundLocation(context);
        Log.d(LOG_TAG, "selected type: " + selectedType + " location: " + selectedLocation);
        if (selectedType != null && selectedType.equals(RESOURCE_BG_IMAGE_TYPE)) {
            for (int i=0; i<defaultImages.length(); i++) {
                int compareLoc = defaultImages.getResourceId(i, -1);
                // For the resource type the saved location must parse as an integer, or parseInt
                // throws here; a negative value matches no entry.
                int loc = Integer.parseInt(selectedLocation);
                if (loc >= 0) {
                    if (loc == compareLoc) {
                        selectedIndex = i;
                        // Setting i to the length ends the loop at the first match.
                        i = defaultImages.length();
                    }
                }
            }
        } else if (selectedType != null && selectedType.equals(FILE_PATH_BG_IMAGE_TYPE)) {
            for (int i=0; i<previousBackgrounds.size(); i++) {
                Log.d(LOG_TAG, "compare saved:" + selectedLocation + " compare: " + previousBackgrounds.get(i));
                if (selectedLocation != null && selectedLocation.length() > 0 && selectedLocation.equals(previousBackgrounds.get(i))) {
                    // File entries sit after the default images, so with 5 defaults a match at
                    // list index 1 gives position 6.
                    selectedIndex = (i + (defaultImages == null ? 0 : defaultImages.length()));
                    i = previousBackgrounds.size();
                }
            }
        } else {
            Log.d(LOG_TAG, "no type was set for the saved background");
        }

        Log.d(LOG_TAG, "Default selected index is: " + selectedIndex);
    }

    public interface BackgroundSelectionListener {
        public void didSelectItem();
    }

    public void setListener(BackgroundSelectionListener listener) {
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup cellView;
        public ImageView bgImageView;
        public ImageView selectionIndicatorImageView;

        public ViewHolder(ViewGroup cellView) {
            super(cellView);
            this.cellView = cellView;
            bgImageView = (ImageView) cellView.findViewById(R.id.category_image_view);
            selectionIndicatorImageView = (ImageView) cellView.findViewById(R.id.selectionIcon);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup cellView = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.choose_background_cell_view, parent, false);

        return new ViewHolder(cellView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Positions below the default count show a bundled image; the rest index
        // previousBackgrounds.
        if (position < defaultImages.length()) {
            final int backgroundResource = defaultImages.getResourceId(position, -1);
            // Decodes the full resource and crops it to a 250 by 250 thumbnail on every bind.
            Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), backgroundResource);
            thumb = ThumbnailUtils.extractThumbnail(thumb, 250, 250);
            viewHolder.bgImageView.setImageBitmap(thumb);
            viewHolder.bgImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LOG_TAG, "this is the shit");
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Keeps the old position so both the old and the new cell rebind and
                            // the marker moves from one to the other.
                            int lastIndex = selectedIndex;
                            selectedIndex = position;
                            if (lastIndex >= 0) {
                                notifyItemChanged(lastIndex);
                            }
                            notifyItemChanged(selectedIndex);
                            if (listener != null) {
                                listener.didSelectItem();
                            }
                        }
                    });

                    // The resource id is stored as a decimal string, which loadCurrentSelectedItem
                    // parses back.
                    SharedPreferencesUtil.saveBackgroundType(context, RESOURCE_BG_IMAGE_TYPE);
                    SharedPreferencesUtil.saveBackgroundLocation(context, Integer.toString(backgroundResource));

                    MuseApplication.globalEventBus().post(new DefaultBackgroundUpdateEvent());
                }
            });
        } else {
            // Subtracts the default count, so with 5 defaults position 7 reads previousBackgrounds
            // index 2.
            final String location = previousBackgrounds.get(position - (defaultImages == null ? 0 : defaultImages.length()));
            Log.d(LOG_TAG, "this image is at: " + location);
            // Clears the image and click handler first because the holder may be recycled from
            // another cell; a missing file then leaves a blank cell that ignores taps.
            viewHolder.bgImageView.setImageBitmap(null);
            viewHolder.bgImageView.setOnClickListener(null);
            if (location != null) {
                File f = new File(location);
                if (f.exists()) {
                    // The thumbnail comes from MediaStore and is null when the file has no
                    // MediaStore row, which also leaves the image empty.
                    Bitmap thumbnail = getThumbnail(context.getContentResolver(), location);

                    viewHolder.bgImageView.setImageBitmap(thumbnail);
                    viewHolder.bgImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(LOG_TAG, "this is the shit");
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    int lastIndex = selectedIndex;
                                    selectedIndex = position;
                                    if (lastIndex >= 0) {
                                        notifyItemChanged(lastIndex);
                                    }
                                    notifyItemChanged(selectedIndex);
                                    if (listener != null) {
                                        listener.didSelectItem();
                                    }
                                }
                            });

                            SharedPreferencesUtil.saveBackgroundType(context, FILE_PATH_BG_IMAGE_TYPE);
                            SharedPreferencesUtil.saveBackgroundLocation(context, location);

                            MuseApplication.globalEventBus().post(new DefaultBackgroundUpdateEvent());
                        }
                    });
                }
            }
        }
        // Runs for both kinds of cell, so a recycled holder never keeps a stale marker.
        if (position == selectedIndex) {
            viewHolder.selectionIndicatorImageView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectionIndicatorImageView.setVisibility(View.GONE);
        }

    }

    //Counts the total default images plus the number of image files located on disk
    @Override
    public int getItemCount() {
        // Example: 5 default images and 2 saved paths give 7 cells.
        int previousCount = (previousBackgrounds != null ? previousBackgrounds.size() : 0);
        int defaultImageCount = defaultImages.length();
        return previousCount + defaultImageCount;
    }

    /**
     * Looks up the MediaStore row whose DATA column equals the path and returns the mini thumbnail
     * for its id. Returns null when no row matches or the query gives no cursor, and closes the
     * cursor on both paths.
     */
    public Bitmap getThumbnail(ContentResolver contentResolver, String path) {
        Bitmap bitmap = null;
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=?", new String[] {path}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int imageID = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            cursor.close();
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, imageID, MediaStore.Images.Thumbnails.MINI_KIND, null);
        } else if (cursor != null) {
            cursor.close();
        }

        return bitmap;
    }

    /**
     * Ignores a path already in the list; otherwise it appends the path, saves the list and makes
     * it the current background.
     */
    public void addBackgroundToPrevious(String background) {
        if (!previousBackgrounds.contains(background)) {
            previousBackgrounds.add(background);
            Log.d(LOG_TAG, "calling save previous background");
            SharedPreferencesUtil.savePreviousBackground(context, previousBackgrounds);
            Log.d(LOG_TAG, "div save previous background");
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int lastIndex = selectedIndex;
                    // The new path was appended last, so its position is the final cell; with 5
                    // defaults and 3 paths that is position 7.
                    selectedIndex = getItemCount() - 1;
                    if (lastIndex >= 0) {
                        notifyItemChanged(lastIndex);
                    }
                    notifyItemChanged(selectedIndex);
                    // A full refresh is needed because the item count grew, which the per-item
                    // notifications alone don't report.
                    notifyDataSetChanged();
                }
            });

            SharedPreferencesUtil.saveBackgroundType(context, FILE_PATH_BG_IMAGE_TYPE);
            SharedPreferencesUtil.saveBackgroundLocation(context, background);

            MuseApplication.globalEventBus().post(new DefaultBackgroundUpdateEvent());

        }
    }
}
