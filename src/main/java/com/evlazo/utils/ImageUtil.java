package com.evlazo.utils;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image helpers: storing a downloaded image as a file and dp to pixel conversion.
 */
public class ImageUtil {

    private static final String TAG = ImageUtil.class.getSimpleName();
    private static final int TIMEOUT_MS = 30000;

    /**
     * Downloads imageUrl into the file at path (its folders are created), blocking; call it off
     * the main thread. Returns path when the file was written, null otherwise (a failed download
     * leaves no partial file).
     */
    public static String storeImage(String imageUrl, String path) {
        if (imageUrl == null || path == null) {
            return null;
        }
        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.e(TAG, "status " + status + " for image " + imageUrl);
                return null;
            }
            InputStream inputStream = connection.getInputStream();
            OutputStream outputStream = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
            } finally {
                outputStream.close();
                inputStream.close();
            }
            return path;
        } catch (IOException e) {
            Log.e(TAG, "could not store image " + imageUrl + " at " + path, e);
            file.delete();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Rounds to the nearest pixel for the display's density, e.g. 16 dp is 32 px at density 2.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
