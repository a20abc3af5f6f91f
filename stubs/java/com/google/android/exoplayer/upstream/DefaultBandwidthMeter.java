package com.google.android.exoplayer.upstream;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.google.android.exoplayer.custom.BandWidthEvent;

/**
 * Stand-in for the app's build of ExoPlayer 1.x's DefaultBandwidthMeter: a TransferListener that
 * measures each transfer (from the first open to the last close) and keeps the latest bitrate as
 * its estimate. Each sample goes to its event listener on its event handler and, as a
 * BandWidthEvent in a message's obj, to the custom handler set with setCustomHandler, if any.
 */
public class DefaultBandwidthMeter implements TransferListener {

    /**
     * Told of each bandwidth sample.
     */
    public interface EventListener {

        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }

    private static volatile Handler customHandler;

    private final Handler eventHandler;
    private final EventListener eventListener;

    private long bytesAccumulator;
    private long startTimeMs;
    private int streamCount;

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    /**
     * Sets the handler every instance sends its BandWidthEvents to; null stops them.
     */
    public static void setCustomHandler(Handler handler) {
        customHandler = handler;
    }

    @Override
    public synchronized void onTransferStart() {
        if (streamCount == 0) {
            startTimeMs = SystemClock.elapsedRealtime();
        }
        streamCount++;
    }

    @Override
    public synchronized void onBytesTransferred(int bytes) {
        bytesAccumulator += bytes;
    }

    /**
     * A transfer that took no measurable time gives no sample.
     */
    @Override
    public synchronized void onTransferEnd() {
        if (streamCount == 0) {
            return;
        }
        streamCount--;
        long nowMs = SystemClock.elapsedRealtime();
        int elapsedMs = (int) (nowMs - startTimeMs);
        if (elapsedMs > 0) {
            notifyBandwidthSample(elapsedMs, bytesAccumulator, bytesAccumulator * 8000 / elapsedMs);
        }
        bytesAccumulator = 0;
        startTimeMs = nowMs;
    }

    private void notifyBandwidthSample(final int elapsedMs, final long bytes, final long bitrate) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onBandwidthSample(elapsedMs, bytes, bitrate);
                }
            });
        }
        Handler handler = customHandler;
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.obj = new BandWidthEvent(bitrate / 1000);
            handler.sendMessage(message);
        }
    }
}
