package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1.x's MediaCodecTrackRenderer: only its decoder-initialization error is
 * used; no codec is ever opened.
 */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    /**
     * Reported when a decoder cannot be set up.
     */
    public static class DecoderInitializationException extends Exception {

        public DecoderInitializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
