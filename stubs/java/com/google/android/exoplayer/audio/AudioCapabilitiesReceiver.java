package com.google.android.exoplayer.audio;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 1.x's AudioCapabilitiesReceiver: holds the listener its caller gives it.
 * No audio output is watched, so the listener is never called.
 */
public final class AudioCapabilitiesReceiver {

    /**
     * Told when the audio output's capabilities change.
     */
    public interface Listener {

        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    private final Context context;
    private final Listener listener;

    public AudioCapabilitiesReceiver(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }
}
