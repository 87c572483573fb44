package com.ixnelin.muse.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ixnelin.muse.models.PageModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ImageUtil {

    /**
     * Request code of the share chooser; the activity's onActivityResult sees it on return.
     */
    public static final int ACTIVITY_REQUEST_CODE = 1001;

    /**
     * Returns null when the bytes are not a decodable image.
     */
    public static Bitmap convertByteToBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The drawable (a bitmap resource) encoded as PNG.
     */
    public static byte[] convertDrawableToByteArray(Context context, int drawableId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    /**
     * Writes the page image to the file cache and opens the share chooser for it, with extraText
     * as the message.
     */
    public static void shareImage(Activity activity, PageModel page, String extraText) throws Exception {
        String fileName = new FileCacheHelper().writeFile(page);
        if (fileName == null) {
            throw new IOException("Unable to write the page image");
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(FileCacheHelper.CACHE_FILE_PATH, fileName)));
        intent.putExtra(Intent.EXTRA_TEXT, extraText);
        activity.startActivityForResult(Intent.createChooser(intent, null), ACTIVITY_REQUEST_CODE);
    }
}
