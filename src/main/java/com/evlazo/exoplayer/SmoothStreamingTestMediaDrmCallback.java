package com.evlazo.exoplayer;

/**
 * The PlayReady license callback a SmoothStreaming stream is built with. No DRM session is ever
 * opened with it: SmoothStreamingRendererBuilder reports UnsupportedDrmException.
 */
public class SmoothStreamingTestMediaDrmCallback {
}
