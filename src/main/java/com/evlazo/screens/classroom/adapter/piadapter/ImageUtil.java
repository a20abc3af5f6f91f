package com.evlazo.screens.classroom.adapter.piadapter;

import android.content.Context;
import android.util.TypedValue;

/**
 * Pixel sizes for the classroom item views.
 */
public class ImageUtil {

    /**
     * Rounds to the nearest pixel for the display's density, e.g. 16 dp is 32 px at density 2.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
