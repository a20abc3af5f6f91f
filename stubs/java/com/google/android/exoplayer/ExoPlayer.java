package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1.x's ExoPlayer: keeps playback state, decodes nothing. The position
 * advances with the clock while the player is ready and playWhenReady is set; listeners hear of
 * state changes on the looper of the thread that made the player.
 */
public interface ExoPlayer {

    /**
     * Makes players.
     */
    final class Factory {

        private Factory() {
        }

        /**
         * @param rendererCount how many renderers the player's prepare takes at most.
         */
        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayerImpl(rendererCount);
        }
    }

    /**
     * Told of the player's state changes and errors.
     */
    interface Listener {

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    /**
     * A duration or position that is not known.
     */
    long UNKNOWN_TIME = -1;

    void addListener(Listener listener);

    void removeListener(Listener listener);

    int getPlaybackState();

    /**
     * Prepares the renderers on a thread of the player's own; null entries are skipped.
     */
    void prepare(TrackRenderer... renderers);

    /**
     * A stand-in renderer exposes no selectable tracks.
     */
    int getTrackCount(int rendererIndex);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void stop();

    void release();

    long getDuration();

    long getCurrentPosition();

    long getBufferedPosition();

    int getBufferedPercentage();
}
