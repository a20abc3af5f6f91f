/*
 * Draws a text label over a yellow rectangle, with the text in the app's regular font at 16sp,
 * centred horizontally and black by default. The intrinsic size comes from the measured text width
 * and the font's line spacing.
 */
package com.evlazo.screens.nps.drawables;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.evlazo.utils.Constants;

public class TextThumbDrawable extends Drawable {
	private int mIntrinsicWidth;
	private int mIntrinsicHeight;
	private static final int DEFAULT_COLOR = 0xFF000000;
	private static final int DEFAULT_TEXTSIZE = 16;

	private CharSequence mText;
	private Paint mPaint;
	private Paint rectPaint;

	public TextThumbDrawable(Resources res, CharSequence text) {
		mText = text;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(DEFAULT_COLOR);
		mPaint.setTextAlign(Paint.Align.CENTER);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXTSIZE, res.getDisplayMetrics());
		mPaint.setTextSize(textSize);
		mPaint.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
		// The width is the measured text rounded to the nearest pixel, so 19.6 becomes 20. The
		// height is the font's recommended line spacing.
		mIntrinsicWidth = (int) (mPaint.measureText(mText, 0, mText.length()) + .5);
		mIntrinsicHeight = mPaint.getFontMetricsInt(null);
		rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rectPaint.setColor(Color.YELLOW);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// With text 20px wide, the half-width is 10. The rectangle then reaches 10px past the left
		// and right bounds and 20px above and below them, so it can draw outside the bounds. The
		// text baseline sits 10px below the centre.
		float measureText = mPaint.measureText(mText.toString());
		measureText /=2 ;
		canvas.drawRect(bounds.left-measureText,bounds.top-(measureText*2),bounds.right+measureText,bounds.bottom+(measureText*2),rectPaint);
		canvas.drawText(mText.toString(), bounds.centerX(), bounds.centerY()+measureText, mPaint);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return mIntrinsicWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return mIntrinsicHeight;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}
}
