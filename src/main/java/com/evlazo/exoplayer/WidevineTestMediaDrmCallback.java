package com.evlazo.exoplayer;

/**
 * The Widevine license callback a DASH stream is built with, for the content it names. No DRM
 * session is ever opened with it: DashRendererBuilder reports UnsupportedDrmException.
 */
public class WidevineTestMediaDrmCallback {

    private final String contentId;

    public WidevineTestMediaDrmCallback(String contentId) {
        this.contentId = contentId;
    }
}
