package com.evlazo.events;

/**
 * Posted when the player starts or pauses, so the screens can switch the play/pause icon.
 */
public class PlayPauseEvent {
    public boolean isPlaying;

    public PlayPauseEvent(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    public boolean isPlaying() {
        return isPlaying;
    }
}
