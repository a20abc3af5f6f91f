package com.evlazo.exoplayer;

import android.util.Log;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.TrackRenderer;

/**
 * The renderer the builders hand the player for a stream: it knows the stream's URI and duration
 * and decodes nothing.
 */
class StreamRenderer extends TrackRenderer {

    private static final String TAG = StreamRenderer.class.getSimpleName();

    private final String uri;
    private final long durationUs;

    StreamRenderer(String uri, long durationUs) {
        this.uri = uri;
        this.durationUs = durationUs;
    }

    @Override
    protected void doPrepare(long positionUs) throws ExoPlaybackException {
        Log.i(TAG, "prepared " + uri + " at " + positionUs + " us, duration " + durationUs + " us");
    }

    @Override
    protected long getDurationUs() {
        return durationUs;
    }
}
