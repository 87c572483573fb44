/*
 * Stores page images as files in a folder on external storage and can delete that folder with
 * everything directly inside it. The file name for each page comes from its name and content type.
 * writeFile makes sure the folder and its .nomedia marker exist, removes any earlier file with
 * that name and writes the image bytes. clearCache removes the folder's direct children and then
 * the folder itself.
 */
package com.ixnelin.muse.utils;

import android.os.Environment;

import com.ixnelin.muse.models.PageModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCacheHelper {
    private static final String FILENAME_PREFIX = "muse_";
    private static final String CACHE_FOLDER = "/Muse";

    /**
     * Computed once when the class loads, from the external storage root at that moment.
     */
    public static final String CACHE_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + CACHE_FOLDER;

    /**
     * Example: id "42" with "image/gif" gives "muse_42.gif", while a null or unrecognised type
     * such as "image/webp" gives "muse_42.png".
     */
    private String getFileName(String id, String contentType) {

        String fileName = null;

        if (contentType != null && contentType.equals("image/jpeg")) {
            fileName = FILENAME_PREFIX + id + ".jpeg";
        } else if (contentType != null && contentType.equals("image/gif")) {
            fileName = FILENAME_PREFIX + id + ".gif";
        } else if (contentType != null && contentType.equals("image/png")) {
            fileName = FILENAME_PREFIX + id + ".png";
        } else {
            // Unknown content types default to png
            fileName = FILENAME_PREFIX + id + ".png";
        }

        return fileName;
    }

    /**
     * Returns the bare file name, not the full path, or null if writing fails; the caller must
     * join it with CACHE_FILE_PATH to reach the file.
     */
    public String writeFile(PageModel pageModel) {

        File cacheFileDirectory = createFolder();
        createNoMediaFile(cacheFileDirectory);

        String fileName = getFileName(pageModel.getName(), pageModel.getContentType());
        File fileToWrite;
        // Removes any earlier file with the same name before the new bytes are written.
        deleteFileIfExists(fileName);

        fileToWrite = new File(cacheFileDirectory, fileName);

        FileOutputStream output = null;
        try {
            output = new FileOutputStream(fileToWrite);
            byte[] byteArray = pageModel.getImageByteFile();
            output.write(byteArray);
            output.flush();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block below still runs after this return and closes the stream if it was
            // opened.
            return null;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return fileName;
    }

    private boolean deleteFileIfExists(String fileName) {

        // Builds the same path that writeFile gets from cacheFileDirectory plus the file name.
        String fileToDelete = CACHE_FILE_PATH + "/" + fileName;
        File fdelete = new File(fileToDelete);
        if (fdelete.exists()) {
            return fdelete.delete();
        } else {
            return true;
        }
    }


    public void clearCache() {

        deleteFolder();
    }

    private File createFolder() {

        File dataFile = new File(CACHE_FILE_PATH);
        if (!dataFile.exists()) {
            dataFile.mkdirs();
        }
        return dataFile;
    }

    private void deleteFolder() {
        try {
            File dir = new File(CACHE_FILE_PATH);
            if (dir.isDirectory()) {
                // If list() returns null, the exception from reading its length is caught below
                // and the method simply ends.
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
            }
            dir.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A .nomedia file tells the Android media scanner to skip this folder, so cached images do not
     * appear in the gallery.
     */
    private void createNoMediaFile(File observedFolder) {

        File nomediaFile = new File(observedFolder, ".nomedia");
        if (!nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
