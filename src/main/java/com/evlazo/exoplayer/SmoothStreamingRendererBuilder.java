/*
 * Answers a build request for a SmoothStreaming stream with an error instead of renderers.
 * buildRenderers posts a task to the player's main handler that reports UnsupportedDrmException,
 * and cancel withdraws that task if it has not run yet. The constructor's context, user agent, URL
 * and DRM callback are only stored.
 */
package com.evlazo.exoplayer;

import android.content.Context;

/**
 * Builds the renderers for a SmoothStreaming stream protected by DRM. The player has no DRM, so
 * the build reports UnsupportedDrmException (REASON_NO_DRM) without loading the stream.
 */
public class SmoothStreamingRendererBuilder implements DemoPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final String url;
    private final SmoothStreamingTestMediaDrmCallback drmCallback;

    private DemoPlayer player;
    /**
     * Set by buildRenderers and cleared when the task runs or is cancelled; non-null means an
     * error report is still queued.
     */
    private Runnable pendingResult;

    public SmoothStreamingRendererBuilder(Context context, String userAgent, String url,
                                          SmoothStreamingTestMediaDrmCallback drmCallback) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
        this.drmCallback = drmCallback;
    }

    @Override
    public void buildRenderers(final DemoPlayer player) {
        this.player = player;
        pendingResult = new Runnable() {
            @Override
            public void run() {
                // Cleared before reporting so a later cancel finds nothing to remove.
                pendingResult = null;
                player.onRenderersError(
                        new UnsupportedDrmException(UnsupportedDrmException.REASON_NO_DRM));
            }
        };
        // Posting defers the report, so the player hears of the failure through its main handler
        // after buildRenderers returns.
        player.getMainHandler().post(pendingResult);
    }

    @Override
    public void cancel() {
        // Also keeps a cancel that comes before any build from touching the still-null player.
        if (pendingResult != null) {
            player.getMainHandler().removeCallbacks(pendingResult);
            pendingResult = null;
        }
    }
}
