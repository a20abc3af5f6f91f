/*
 * Callback that hands the implementer the Bitmap produced when an image is converted.
 */
package com.evlazo.interfeces;

import android.graphics.Bitmap;

public interface ImageConvertedListener {
    public void onImageConvertedToBitmap(Bitmap bitmap);
}
