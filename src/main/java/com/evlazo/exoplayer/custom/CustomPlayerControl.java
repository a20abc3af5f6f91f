/*
 * Wraps the player's PlayerControl so playback state is broadcast on MainApplication.BUS and watch
 * segments are closed in PlayerEventsHandler. start, pause and every isPlaying call post a
 * PlayPauseEvent, and posting failures are only logged. pause, and a seek made during playback,
 * record the current position as the segment end. PlayerEventsHandler logs that end only if a
 * start was entered before it.
 */
package com.evlazo.exoplayer.custom;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.PlayerControl;
import com.evlazo.events.PlayPauseEvent;
import com.evlazo.utils.MainApplication;

public class CustomPlayerControl extends PlayerControl {

    // DEBUGGING
    private static final String TAG = CustomPlayerControl.class.getSimpleName();
    private Context context;

    /**
     * Constructor assigns player to control.
     *
     * @param player The player to control.
     */
    public CustomPlayerControl(ExoPlayer player, Context context) {
        super(player);
        this.context = context;
    }

    @Override
    public boolean canPause() {
        return super.canPause();
    }

    @Override
    public boolean canSeekBackward() {
        return super.canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {
        return super.canSeekForward();
    }

    @Override
    public int getAudioSessionId() {
        return super.getAudioSessionId();
    }

    @Override
    public int getBufferPercentage() {
        return super.getBufferPercentage();
    }

    @Override
    public int getCurrentPosition() {
        return super.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return super.getDuration();
    }

    /**
     * Posts a PlayPauseEvent on every call; internal checks use isPlayingWithoutEvent() to avoid that.
     */
    @Override
    public boolean isPlaying() {
        boolean isPlaying = super.isPlaying();
        try {
            // Posts the state already read, so the event always matches the returned value.
            MainApplication.BUS.post(new PlayPauseEvent(isPlaying));
        } catch (Exception e) {
            Log.e(TAG, "caught exception in dispatching event", e);
        }
        return isPlaying;
    }

    // same as isPlaying() but without posting a play/pause event
    public boolean isPlayingWithoutEvent() {
        return super.isPlaying();
    }

    @Override
    public void start() {
        super.start();
        try {
            MainApplication.BUS.post(new PlayPauseEvent(true));
        } catch (Exception e) {
            Log.e(TAG, "caught exception in dispatching event", e);
        }
    }

    @Override
    public void pause() {
        // The position is taken before pausing, so the segment ends where playback stopped.
        PlayerEventsHandler.enterEndTime((long) getCurrentPosition());
        super.pause();
        try {
            MainApplication.BUS.post(new PlayPauseEvent(false));
        } catch (Exception e) {
            Log.e(TAG, "caught exception in dispatching event", e);
        }
    }

    @Override
    public void seekTo(int timeMillis) {
        // Checked without posting an event, so a seek while paused records nothing. After this end
        // is entered, later ends are ignored until enterStartTime runs again.
        if (isPlayingWithoutEvent()) {
            PlayerEventsHandler.enterEndTime((long) getCurrentPosition());
        }
        super.seekTo(timeMillis);
    }
}
