package com.google.android.exoplayer.util;

import android.widget.TextView;

/**
 * Stand-in for ExoPlayer 1.x's DebugTextViewHelper: shows a provider's playback position in a
 * TextView once a second until stopped (a View runs what is posted to it only while attached).
 */
public final class DebugTextViewHelper implements Runnable {

    /**
     * What the helper shows.
     */
    public interface Provider {

        long getCurrentPosition();
    }

    private static final int REFRESH_INTERVAL_MS = 1000;

    private final Provider provider;
    private final TextView textView;

    public DebugTextViewHelper(Provider provider, TextView textView) {
        this.provider = provider;
        this.textView = textView;
    }

    public void start() {
        stop();
        run();
    }

    public void stop() {
        textView.removeCallbacks(this);
    }

    @Override
    public void run() {
        textView.setText("ms(" + provider.getCurrentPosition() + ")");
        textView.postDelayed(this, REFRESH_INTERVAL_MS);
    }
}
