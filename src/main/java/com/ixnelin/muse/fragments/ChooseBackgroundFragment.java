/*
 * Lets the user pick a cover wallpaper. The grid of backgrounds comes from BackgroundImageAdapter,
 * and a floating button opens the system image picker. When an image returns, onActivityResult
 * resolves its URI to a file path through MediaStore. It then writes a downsampled copy into the
 * background folder, sized to 75% of the screen, and adds the original path to the adapter.
 * Building the view also posts a toolbar-title event on the application event bus.
 */
package com.ixnelin.muse.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ixnelin.muse.R;
import com.ixnelin.muse.adapters.BackgroundImageAdapter;
import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.decorations.GridSpacingItemDecoration;
import com.ixnelin.muse.events.HomeActivityUpdateToolbarTitleEvent;
import com.ixnelin.muse.util.ImageUtil;

public class ChooseBackgroundFragment extends Fragment implements BackgroundImageAdapter.BackgroundSelectionListener {

    public static final String LOG_TAG = "ChooseBGActivity";
    /**
     * Request code for the gallery pick; onActivityResult does not compare requestCode, so it
     * handles any result that carries data.
     */
    public static final int RESULT_CHOOSE_IMAGE_FROM_PHOTOS = 101;

    private FloatingActionButton addBackgroundButton;
    private BackgroundImageAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerLayoutManager;
    private static final int REQUEST_MEDIA = 100;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_choose_background, container, false);
        // initUI must run first, because initBackground sets the adapter on the RecyclerView that
        // initUI looks up.
        initUI(v);
        initBackground(v);
        return v;
    }

    private void initUI(View container) {

        recyclerView = (RecyclerView) container.findViewById(R.id.image_list);
        recyclerLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(recyclerLayoutManager);
        recyclerView.setHasFixedSize(true);
        Rect itemSpacing = new Rect((int) getResources().getDimension(R.dimen.package_grid_spacing), (int) getResources().getDimension(R.dimen.package_grid_spacing), (int) getResources().getDimension(R.dimen.package_grid_spacing), (int) getResources().getDimension(R.dimen.package_grid_spacing));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, itemSpacing));
        // The title is posted every time the view is created, so returning to this screen restores
        // it.
        HomeActivityUpdateToolbarTitleEvent event = new HomeActivityUpdateToolbarTitleEvent("Set Cover Wallpaper");
        MuseApplication.globalEventBus().post(event);
    }

    private void initBackground(View container) {

        addBackgroundButton = (FloatingActionButton) container.findViewById(R.id.add_background_button);
        final Activity activity = this.getActivity();

        addBackgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openGallery();
            }
        });

        adapter = new BackgroundImageAdapter(activity);
        recyclerView.setAdapter(adapter);
        // The fragment is the selection listener, and didSelectItem only logs.
        adapter.setListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Returning true marks the settings item as handled without doing anything else.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * ACTION_PICK with an image MIME type asks the user for one image; the result comes back
     * through onActivityResult.
     */
    public void openGallery() {

        Intent galleryIntent = new Intent(
                Intent.ACTION_PICK);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, RESULT_CHOOSE_IMAGE_FROM_PHOTOS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is only logged; whether the pick is processed depends only on data being
        // non-null.
        Log.d(LOG_TAG, "the result code from choosing image is: " + resultCode);
        if (data != null) {
            Uri selectedImage = data.getData();
            Log.d(LOG_TAG, "The location is: " + selectedImage);

            // look if the image came from gallery or google photos.
            if (selectedImage.getAuthority() == null) {
                // the url is a direct file.
                Log.d(LOG_TAG, "local image");
            } else {

                // URIs with an authority are turned into a path by ImageUtil; a null path stops
                // processing here.
                Log.d(LOG_TAG, "url with authority");
                String imagePath = ImageUtil.getImageUrlWithAuthority(getActivity(), selectedImage);
                if (imagePath == null) {
                    Log.d(LOG_TAG, "could not get image from the Photo app.");
                    return;
                } else {

                    selectedImage = Uri.parse(imagePath);

                    if (selectedImage == null) {
                        Log.d(LOG_TAG, "could not get image uri for photos app photo");
                        return;
                    }
                    Log.d(LOG_TAG, "got selected image");
                }
            }

            // Queries both the file path column and the row id for the selected image.
            String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            // Only the first row of the result is read.
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

            String originalImagePath = cursor.getString(columnIndex);
            ImageUtil.createBackgroundFolder(getActivity());
            // Target size is 75% of the screen, passed height first. For example, a 1080x1920
            // display gives 1440 and 810, truncated by the int casts.
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            // The background folder is created before a file path inside it is generated and
            // written.
            String newImagePath = ImageUtil.genBackgroundFile(getActivity(), originalImagePath);
            ImageUtil.downSampleImage(originalImagePath, newImagePath, (int) ((double) height * 0.75), (int) ((double) width * 0.75));

            Log.d(LOG_TAG, "original image location:" + originalImagePath);
            Log.d(LOG_TAG, "new image location:" + newImagePath);

            columnIndex = cursor.getColumnIndex(filePathColumn[1]);
            // The media id is read only for logging.
            int mediaId = cursor.getInt(columnIndex);
            Log.d(LOG_TAG, "The media id is: " + mediaId);
            cursor.close();
            // The adapter receives the original image path, not the downsampled copy.
            adapter.addBackgroundToPrevious(originalImagePath);
        } else {
            Log.d(LOG_TAG, "the data from the image returned is null");
        }
    }

    /**
     * Finds the image's row id through a CursorLoader, run synchronously on the calling thread by
     * loadInBackground, then looks up its MINI_KIND thumbnail path.
     */
    public String getThumbnailPath(Uri uri) {

        final String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        final CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, proj, null, null, null);
        Cursor cursor = cursorLoader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        cursor.moveToFirst();
        long imageId = cursor.getLong(column_index);

        // Returned unchanged when no thumbnail row exists.
        String thumbnailPath = "";
        cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(getActivity().getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            thumbnailPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            cursor.close();
        }

        return thumbnailPath;
    }

    @Override
    public void didSelectItem() {

        Log.d(LOG_TAG, "closing activiy");
    }
}
