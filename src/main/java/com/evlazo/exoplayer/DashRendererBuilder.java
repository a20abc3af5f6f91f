/*
 * buildRenderers loads nothing. It posts one Runnable to the player's main handler, and that
 * Runnable reports the DRM failure, so the error reaches DemoPlayer only after prepare has
 * returned. cancel removes that Runnable while it is still queued.
 */
package com.evlazo.exoplayer;

import android.content.Context;

import com.google.android.exoplayer.audio.AudioCapabilities;

/**
 * Builds the renderers for a DASH stream (an .mpd manifest) protected by DRM. The player has no
 * DRM, so the build reports UnsupportedDrmException (REASON_NO_DRM) without loading the stream.
 */
public class DashRendererBuilder implements DemoPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final String url;
    private final WidevineTestMediaDrmCallback drmCallback;
    private final AudioCapabilities audioCapabilities;

    /**
     * Kept so cancel can reach the handler the result was posted to.
     */
    private DemoPlayer player;
    /**
     * Non-null only between the post and its run.
     */
    private Runnable pendingResult;

    public DashRendererBuilder(Context context, String userAgent, String url,
                               WidevineTestMediaDrmCallback drmCallback,
                               AudioCapabilities audioCapabilities) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
        this.drmCallback = drmCallback;
        this.audioCapabilities = audioCapabilities;
    }

    @Override
    public void buildRenderers(final DemoPlayer player) {
        this.player = player;
        pendingResult = new Runnable() {
            @Override
            public void run() {
                // Cleared first, so a later cancel finds nothing to remove.
                pendingResult = null;
                player.onRenderersError(
                        new UnsupportedDrmException(UnsupportedDrmException.REASON_NO_DRM));
            }
        };
        player.getMainHandler().post(pendingResult);
    }

    @Override
    public void cancel() {
        // Before any build both fields are null, so this check also keeps cancel from touching a
        // null player.
        if (pendingResult != null) {
            player.getMainHandler().removeCallbacks(pendingResult);
            pendingResult = null;
        }
    }
}
