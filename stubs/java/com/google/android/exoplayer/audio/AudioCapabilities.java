package com.google.android.exoplayer.audio;

/**
 * Stand-in for ExoPlayer 1.x's AudioCapabilities: what a device's audio output supports. Nothing
 * is rendered, so the stand-in carries no capabilities.
 */
public final class AudioCapabilities {
}
