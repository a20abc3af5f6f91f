/*
 * Each constructor passes its arguments to TextView and then applies the regular font from the
 * application's font lookup, so views built in code and from XML get the same typeface.
 */
package com.evlazo.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evlazo.utils.Constants;
import com.evlazo.utils.MainApplication;

/**
 * A TextView in the app's regular font.
 */
public class SpTextViewRegular extends TextView {

    public SpTextViewRegular(Context context) {
        super(context);
        applyFont();
    }

    public SpTextViewRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public SpTextViewRegular(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont();
    }

    /**
     * The layout editor has no MainApplication; there the default font stays.
     */
    private void applyFont() {
        if (isInEditMode() || MainApplication.getInstance() == null) {
            return;
        }
        Typeface typeface = MainApplication.getInstance().getFont(Constants.FONT_REGULAR);
        // If the lookup returns no font, the TextView keeps its default typeface.
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
