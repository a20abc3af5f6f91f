/*
 * Simulates a player's state machine without any decoding: prepare measures the duration on a
 * background thread, and a clock-anchored position plus a delayed end check move it from ready to
 * ended.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for ExoPlayer 1.x's player implementation: keeps playback state, decodes nothing.
 * Renderers are prepared once on a thread of their own; the media's duration comes from them.
 * While the player is ready and playWhenReady is set, the position advances with
 * SystemClock.elapsedRealtime() until it reaches the duration, and the player then ends. A seek
 * from a prepared state passes through buffering back to ready. Listeners are told on the looper
 * of the thread that made the player (the main looper when that thread has none).
 */
final class ExoPlayerImpl implements ExoPlayer {

    private final int rendererCount;
    private final Handler eventHandler;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();
    private final Runnable endOfMediaCheck = new Runnable() {
        @Override
        public void run() {
            checkEndOfMedia();
        }
    };

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = UNKNOWN_TIME;
    /**
     * The position at positionClockMs; getCurrentPosition adds the time since then while playing.
     */
    private long positionMs;
    private long positionClockMs;
    /**
     * Raised by every prepare, stop and release, so a preparation that finishes afterwards is
     * dropped.
     */
    private int prepareGeneration;
    private volatile boolean released;

    ExoPlayerImpl(int rendererCount) {
        this.rendererCount = rendererCount;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        this.eventHandler = new Handler(looper);
        this.positionClockMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized int getPlaybackState() {
        return playbackState;
    }

    @Override
    public synchronized void prepare(final TrackRenderer... renderers) {
        if (released) {
            throw new IllegalStateException("prepare after release");
        }
        if (playbackState != STATE_IDLE) {
            throw new IllegalStateException("prepare while not idle");
        }
        if (renderers.length > rendererCount) {
            throw new IllegalArgumentException(renderers.length + " renderers for a player of "
                    + rendererCount);
        }
        final int generation = ++prepareGeneration;
        final long startPositionUs = positionMs * 1000;
        durationMs = UNKNOWN_TIME;
        changeState(STATE_PREPARING);
        new Thread("ExoPlayerImpl:prepare") {
            @Override
            public void run() {
                long durationUs = TrackRenderer.UNKNOWN_TIME_US;
                try {
                    for (TrackRenderer renderer : renderers) {
                        if (renderer == null) {
                            continue;
                        }
                        renderer.doPrepare(startPositionUs);
                        long rendererDurationUs = renderer.getDurationUs();
                        if (rendererDurationUs != TrackRenderer.UNKNOWN_TIME_US
                                && rendererDurationUs > durationUs) {
                            durationUs = rendererDurationUs;
                        }
                    }
                } catch (ExoPlaybackException e) {
                    onPrepareFailed(generation, e);
                    return;
                } catch (RuntimeException e) {
                    onPrepareFailed(generation, new ExoPlaybackException(e));
                    return;
                }
                onPrepared(generation, durationUs);
            }
        }.start();
    }

    @Override
    public int getTrackCount(int rendererIndex) {
        // Always 0 in this stub, while ExoPlayer 1.x reports how many tracks the given renderer
        // exposes.
        return 0;
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            anchorPosition();
            this.playWhenReady = playWhenReady;
            scheduleEndOfMediaCheck();
            notifyStateChanged(playWhenReady, playbackState);
        }
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                for (Listener listener : listeners) {
                    listener.onPlayWhenReadyCommitted();
                }
            }
        });
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public synchronized void seekTo(long positionMs) {
        long target = Math.max(0, positionMs);
        if (durationMs != UNKNOWN_TIME) {
            target = Math.min(target, durationMs);
        }
        this.positionMs = target;
        this.positionClockMs = SystemClock.elapsedRealtime();
        if (playbackState == STATE_READY || playbackState == STATE_BUFFERING
                || playbackState == STATE_ENDED) {
            changeState(STATE_BUFFERING);
            changeState(STATE_READY);
        }
    }

    @Override
    public synchronized void stop() {
        prepareGeneration++;
        if (playbackState != STATE_IDLE) {
            changeState(STATE_IDLE);
        }
    }

    @Override
    public synchronized void release() {
        prepareGeneration++;
        anchorPosition();
        released = true;
        playbackState = STATE_IDLE;
        eventHandler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    @Override
    public synchronized long getDuration() {
        return durationMs;
    }

    @Override
    public synchronized long getCurrentPosition() {
        if (playWhenReady && playbackState == STATE_READY) {
            // Derived from elapsed wall-clock time alone, unlike ExoPlayer 1.x, where the position
            // comes from the renderers' actual playback.
            long position = positionMs + (SystemClock.elapsedRealtime() - positionClockMs);
            return durationMs == UNKNOWN_TIME ? position : Math.min(position, durationMs);
        }
        return positionMs;
    }

    /**
     * Nothing is loaded ahead of the playhead, so the buffered position is the current one once
     * the player is prepared.
     */
    @Override
    public synchronized long getBufferedPosition() {
        if (playbackState == STATE_IDLE || playbackState == STATE_PREPARING) {
            return UNKNOWN_TIME;
        }
        return getCurrentPosition();
    }

    @Override
    public synchronized int getBufferedPercentage() {
        long bufferedPosition = getBufferedPosition();
        if (bufferedPosition == UNKNOWN_TIME || durationMs == UNKNOWN_TIME) {
            return 0;
        }
        return durationMs == 0 ? 100 : (int) (bufferedPosition * 100 / durationMs);
    }

    private synchronized void onPrepared(int generation, long durationUs) {
        if (generation != prepareGeneration || released) {
            return;
        }
        durationMs = durationUs == TrackRenderer.UNKNOWN_TIME_US ? UNKNOWN_TIME : durationUs / 1000;
        if (durationMs != UNKNOWN_TIME && positionMs > durationMs) {
            positionMs = durationMs;
        }
        changeState(STATE_BUFFERING);
        changeState(STATE_READY);
    }

    private synchronized void onPrepareFailed(int generation, final ExoPlaybackException error) {
        if (generation != prepareGeneration || released) {
            return;
        }
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                for (Listener listener : listeners) {
                    listener.onPlayerError(error);
                }
            }
        });
        changeState(STATE_IDLE);
    }

    private synchronized void checkEndOfMedia() {
        if (playWhenReady && playbackState == STATE_READY && durationMs != UNKNOWN_TIME
                && getCurrentPosition() >= durationMs) {
            changeState(STATE_ENDED);
        } else {
            scheduleEndOfMediaCheck();
        }
    }

    /**
     * Called with the lock held. The position is fixed before the state changes, since whether it
     * advances depends on the state.
     */
    private void changeState(int newState) {
        anchorPosition();
        playbackState = newState;
        scheduleEndOfMediaCheck();
        notifyStateChanged(playWhenReady, newState);
    }

    private void anchorPosition() {
        positionMs = getCurrentPosition();
        positionClockMs = SystemClock.elapsedRealtime();
    }

    private void scheduleEndOfMediaCheck() {
        eventHandler.removeCallbacks(endOfMediaCheck);
        if (!released && playWhenReady && playbackState == STATE_READY
                && durationMs != UNKNOWN_TIME) {
            eventHandler.postDelayed(endOfMediaCheck, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    private void notifyStateChanged(final boolean playWhenReady, final int playbackState) {
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, playbackState);
                }
            }
        });
    }
}
