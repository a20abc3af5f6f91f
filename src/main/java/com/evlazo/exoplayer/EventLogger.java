/*
 * Logs what DemoPlayer reports; it is registered through addListener, setInfoListener and
 * setInternalErrorListener. Every timed line carries the seconds since startSession with two
 * decimals. Before startSession the start time is 0, so times count from device boot instead.
 */
package com.evlazo.exoplayer;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer.ExoPlayer;

import java.util.Locale;

/**
 * Logs a player's states, errors and bandwidth samples, each with the seconds since
 * startSession.
 */
public class EventLogger implements DemoPlayer.Listener, DemoPlayer.InfoListener,
        DemoPlayer.InternalErrorListener {

    private static final String TAG = EventLogger.class.getSimpleName();

    /**
     * Milliseconds on the elapsedRealtime clock, which keeps counting through deep sleep.
     */
    private long sessionStartTimeMs;

    public void startSession() {
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start [0]");
    }

    public void endSession() {
        Log.d(TAG, "end [" + getSessionTimeString() + "]");
    }

    // DemoPlayer.Listener

    @Override
    public void onStateChanged(boolean playWhenReady, int state) {
        // For example "state [3.25, true, R]" for a player that is ready and set to play.
        Log.d(TAG, "state [" + getSessionTimeString() + ", " + playWhenReady + ", "
                + getStateString(state) + "]");
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "playerFailed [" + getSessionTimeString() + "]", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        Log.d(TAG, "videoSizeChanged [" + width + ", " + height + ", " + pixelWidthHeightRatio
                + "]");
    }

    // DemoPlayer.InfoListener

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
        // The log puts bytes before elapsedMs, the reverse of the parameter order.
        Log.d(TAG, "bandwidth [" + getSessionTimeString() + ", " + bytes + ", " + elapsedMs
                + ", " + bitrateEstimate + "]");
    }

    // DemoPlayer.InternalErrorListener

    @Override
    public void onRendererInitializationError(Exception e) {
        Log.e(TAG, "internalError [" + getSessionTimeString() + ", rendererInitError]", e);
    }

    private String getSessionTimeString() {
        // A start at 10000 ms and a current time of 13250 ms gives 3250 / 1000f = 3.25, logged as
        // "3.25"; Locale.US keeps the dot as the decimal mark.
        return String.format(Locale.US, "%.2f",
                (SystemClock.elapsedRealtime() - sessionStartTimeMs) / 1000f);
    }

    private static String getStateString(int state) {
        switch (state) {
            case ExoPlayer.STATE_BUFFERING:
                return "B";
            case ExoPlayer.STATE_ENDED:
                return "E";
            case ExoPlayer.STATE_IDLE:
                return "I";
            case ExoPlayer.STATE_PREPARING:
                return "P";
            case ExoPlayer.STATE_READY:
                return "R";
            default:
                // Any value other than the five ExoPlayer states logs as "?".
                return "?";
        }
    }
}
