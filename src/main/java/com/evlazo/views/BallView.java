/*
 * Each of the three constructors runs the same paint setup, setComplete stores a clamped value and
 * asks for a redraw, and onDraw fits the ring into the largest square inside the padding, centred
 * along the longer side.
 */
package com.evlazo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.evlazo.R;

/**
 * A ball that shows a percentage as a ring: a light track all round and a coloured arc from the
 * top, clockwise, over the completed part. setComplete(25) fills a quarter of the ring; values are
 * held to 0..100.
 */
public class BallView extends View {

    private static final float STROKE_DP = 3f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int complete = 0;

    public BallView(Context context) {
        super(context);
        init(context);
    }

    public BallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Converts the stroke from dp to pixels, e.g. a density of 2 gives 6 px; both paints share
        // it so the arc lies exactly on the track.
        float stroke = STROKE_DP * context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.very_light_gray));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        // Round caps reach half a stroke past each end of the arc.
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    /**
     * @param percent the completed part, 0 to 100
     */
    public void setComplete(int percent) {
        // Clamps the value, e.g. 130 becomes 100 and -5 becomes 0; invalidate then schedules
        // onDraw.
        complete = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on the oval's edge, so insetting by half of it keeps the ring inside
        // the square.
        float inset = trackPaint.getStrokeWidth() / 2f;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Padding as large as the view leaves no room, so nothing is drawn.
        if (size <= 0) {
            return;
        }
        // With width 200, height 100 and no padding, size is 100, left is 50 and top is 0.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawOval(bounds, trackPaint);
        if (complete > 0) {
            // -90 degrees is the top; a value of 25 sweeps 90 degrees clockwise.
            canvas.drawArc(bounds, -90f, complete * 360f / 100f, false, progressPaint);
        }
    }
}
