package com.google.android.exoplayer.text;

/**
 * Stand-in for ExoPlayer 1.x's Cue: one caption to show.
 */
public class Cue {

    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
