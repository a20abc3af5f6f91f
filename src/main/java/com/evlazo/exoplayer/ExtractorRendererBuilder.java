package com.evlazo.exoplayer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.TrackRenderer;

/**
 * Builds the renderers for a single media file (mp4 and the like). The file is not opened: its
 * duration is not known, so the player plays it without an end.
 */
public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final Uri uri;

    private DemoPlayer player;
    private Runnable pendingResult;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public void buildRenderers(final DemoPlayer player) {
        final TrackRenderer[] renderers = new TrackRenderer[DemoPlayer.RENDERER_COUNT];
        renderers[DemoPlayer.TYPE_VIDEO] =
                new StreamRenderer(uri.toString(), TrackRenderer.UNKNOWN_TIME_US);
        this.player = player;
        pendingResult = new Runnable() {
            @Override
            public void run() {
                pendingResult = null;
                player.onRenderers(renderers);
            }
        };
        player.getMainHandler().post(pendingResult);
    }

    @Override
    public void cancel() {
        if (pendingResult != null) {
            player.getMainHandler().removeCallbacks(pendingResult);
            pendingResult = null;
        }
    }
}
