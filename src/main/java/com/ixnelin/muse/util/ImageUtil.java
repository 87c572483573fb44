package com.ixnelin.muse.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Files for the cover backgrounds: a picked image is copied down-sampled into the app's
 * background folder, one file per original image.
 */
public class ImageUtil {
   public static final String LOG_TAG = "ImageUtil";

   private static final String BACKGROUND_FOLDER = "backgrounds";

   /**
    * Gives a content URI string that the media store can answer the DATA and _ID columns for. A
    * media store URI is returned as it is. An image from any other provider (a photos app, for
    * example) is copied into the media store first. Gives null when the image cannot be read.
    */
   public static String getImageUrlWithAuthority(Context context, Uri uri) {
      if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
         return uri.toString();
      }

      InputStream is = null;
      try {
         is = context.getContentResolver().openInputStream(uri);
         Bitmap bitmap = BitmapFactory.decodeStream(is);
         if (bitmap == null) {
            Log.d(LOG_TAG, "could not decode image at: " + uri);
            return null;
         }
         return MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Muse background", null);
      } catch (IOException | SecurityException e) {
         Log.d(LOG_TAG, "could not read image at: " + uri, e);
         return null;
      } finally {
         if (is != null) {
            try {
               is.close();
            } catch (IOException e) {
               Log.d(LOG_TAG, "could not close image stream", e);
            }
         }
      }
   }

   private static File backgroundFolder(Context context) {
      return new File(context.getFilesDir(), BACKGROUND_FOLDER);
   }

   public static void createBackgroundFolder(Context context) {
      File folder = backgroundFolder(context);
      if (!folder.exists() && !folder.mkdirs()) {
         Log.d(LOG_TAG, "could not create the background folder: " + folder);
      }
   }

   /**
    * The path of the down-sampled copy of originalPath. The name comes from the original path, so
    * the same original always gives the same file.
    */
   public static String genBackgroundFile(Context context, String originalPath) {
      String name = "bg_" + Integer.toHexString(originalPath.hashCode()) + ".jpg";
      return new File(backgroundFolder(context), name).getAbsolutePath();
   }

   /**
    * Decodes src at the largest power-of-two reduction that still covers height by width, and
    * writes it to dst as a JPEG. Nothing is written when src cannot be decoded.
    */
   public static void downSampleImage(String src, String dst, int height, int width) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(src, options);

      int sampleSize = 1;
      // Halves while both halved sides still cover the requested size. A photo 3000 wide and 4000
      // high, asked for a height of 1440 and a width of 810, is decoded 1500 wide and 2000 high.
      while (options.outHeight / (sampleSize * 2) >= height
            && options.outWidth / (sampleSize * 2) >= width) {
         sampleSize *= 2;
      }

      options.inJustDecodeBounds = false;
      options.inSampleSize = sampleSize;
      Bitmap bitmap = BitmapFactory.decodeFile(src, options);
      if (bitmap == null) {
         Log.d(LOG_TAG, "could not decode image: " + src);
         return;
      }

      FileOutputStream out = null;
      try {
         out = new FileOutputStream(dst);
         bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
      } catch (IOException e) {
         Log.d(LOG_TAG, "could not write image: " + dst, e);
      } finally {
         bitmap.recycle();
         if (out != null) {
            try {
               out.close();
            } catch (IOException e) {
               Log.d(LOG_TAG, "could not close image file: " + dst, e);
            }
         }
      }
   }
}
