package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1.x's TrackRenderer. It decodes nothing: a player prepares it once on its
 * own thread and asks it for the media's duration.
 */
public abstract class TrackRenderer {

    /**
     * A duration that is not known.
     */
    public static final long UNKNOWN_TIME_US = -1;

    /**
     * Runs on the player's preparing thread and returns once the renderer can play from
     * positionUs; a renderer that cannot play throws.
     */
    protected abstract void doPrepare(long positionUs) throws ExoPlaybackException;

    /**
     * The media's duration in microseconds, or UNKNOWN_TIME_US.
     */
    protected abstract long getDurationUs();
}
