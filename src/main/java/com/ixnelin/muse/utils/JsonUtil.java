/*
 * Reads a bundled asset file into a string by copying it through a 1 KB buffer and decoding all
 * collected bytes as UTF-8.
 */
package com.ixnelin.muse.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JsonUtil {

    /**
     * Returns the whole asset file as UTF-8 text.
     */
    public static String loadJSONFromAsset(Context context, String assetName) throws IOException {
        InputStream input = context.getAssets().open(assetName);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            // Decoding only after every byte is read keeps multi-byte characters split across two
            // reads intact.
            return output.toString("UTF-8");
        } finally {
            // Runs whether reading succeeds or throws, so the asset stream is always closed.
            input.close();
        }
    }
}
