package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for MaterialShowcaseView: a plain dark overlay over the whole activity with a title,
 * a text and a dismiss button that removes it. The target is not cut out or circled.
 */
public class MaterialShowcaseView extends FrameLayout {

    private static final int OVERLAY_COLOR = 0xDD000000;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView titleTextView;
    private final TextView contentTextView;
    private final Button dismissButton;
    private long delayInMillis;

    private final Runnable attachToWindow = new Runnable() {
        @Override
        public void run() {
            if (activity.isFinishing() || getParent() != null) {
                return;
            }
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            decorView.addView(MaterialShowcaseView.this, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    };

    public MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(OVERLAY_COLOR);
        // the overlay takes every touch, so nothing beneath it can be used until it is dismissed
        setClickable(true);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        titleTextView = new TextView(activity);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setTextSize(22);
        titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        content.addView(titleTextView);

        contentTextView = new TextView(activity);
        contentTextView.setTextColor(Color.WHITE);
        contentTextView.setTextSize(16);
        contentTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(contentTextView);

        dismissButton = new Button(activity);
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        content.addView(dismissButton);

        addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Removes the overlay, or keeps it from appearing when its delay has not run out.
     */
    public void hide() {
        handler.removeCallbacks(attachToWindow);
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    public static class Builder {

        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            showcaseView = new MaterialShowcaseView(activity);
        }

        /**
         * The view the text is about; the stand-in does not mark it.
         */
        public Builder setTarget(View target) {
            return this;
        }

        public Builder setTitleText(CharSequence title) {
            showcaseView.titleTextView.setText(title);
            return this;
        }

        public Builder setContentText(CharSequence content) {
            showcaseView.contentTextView.setText(content);
            return this;
        }

        public Builder setDismissText(CharSequence dismissText) {
            showcaseView.dismissButton.setText(dismissText);
            return this;
        }

        /**
         * Milliseconds before the overlay appears.
         */
        public Builder setDelay(int delayInMillis) {
            showcaseView.delayInMillis = delayInMillis;
            return this;
        }

        /**
         * The gap around the target's highlight; the stand-in draws no highlight.
         */
        public Builder setShapePadding(int padding) {
            return this;
        }

        /**
         * Adds the overlay over the activity's window once the delay has run out.
         */
        public MaterialShowcaseView show() {
            showcaseView.handler.postDelayed(showcaseView.attachToWindow,
                    showcaseView.delayInMillis);
            return showcaseView;
        }
    }
}
