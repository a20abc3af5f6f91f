package com.evlazo.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.evlazo.exoplayer.custom.CustomPlayerControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.util.DebugTextViewHelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps an ExoPlayer for the video screen. prepare hands the player to its RendererBuilder, which
 * loads the stream off the main thread and gives back the renderers (or the failure) on the main
 * thread. Until then the player reports STATE_PREPARING. Listeners hear of each change of
 * playWhenReady or state once, on the thread that made the player.
 */
public class DemoPlayer implements ExoPlayer.Listener, DefaultBandwidthMeter.EventListener,
        DebugTextViewHelper.Provider {

    /**
     * Builds the renderers for a player.
     */
    public interface RendererBuilder {
        /**
         * Starts building off the main thread; the result goes to player.onRenderers or
         * player.onRenderersError on the player's main handler.
         */
        void buildRenderers(DemoPlayer player);

        /**
         * Drops a build still running; its result is not handed on.
         */
        void cancel();
    }

    /**
     * Told of state changes, errors and the video's size.
     */
    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
    }

    /**
     * Told of errors that the player gets over or that Listener.onError reports anyway, for
     * logging.
     */
    public interface InternalErrorListener {
        void onRendererInitializationError(Exception e);
    }

    /**
     * Told of the bandwidth measured while loading.
     */
    public interface InfoListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);
    }

    /**
     * Told of the captions to show.
     */
    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    /**
     * Told of ID3 metadata in the stream.
     */
    public interface Id3MetadataListener {
        void onId3Metadata(Map<String, Object> metadata);
    }

    public static final int RENDERER_COUNT = 4;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_METADATA = 3;

    private static final int RENDERER_BUILDING_STATE_IDLE = 1;
    private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
    private static final int RENDERER_BUILDING_STATE_BUILT = 3;

    private final RendererBuilder rendererBuilder;
    private final ExoPlayer player;
    private final CustomPlayerControl playerControl;
    private final Handler mainHandler;
    private final CopyOnWriteArrayList<Listener> listeners;

    private int rendererBuildingState;
    private int lastReportedPlaybackState;
    private boolean lastReportedPlayWhenReady;

    private Surface surface;

    private CaptionListener captionListener;
    private Id3MetadataListener id3MetadataListener;
    private InternalErrorListener internalErrorListener;
    private InfoListener infoListener;

    public DemoPlayer(RendererBuilder rendererBuilder, Context context) {
        this.rendererBuilder = rendererBuilder;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        mainHandler = new Handler(looper);
        player = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
        player.addListener(this);
        playerControl = new CustomPlayerControl(player, context);
        listeners = new CopyOnWriteArrayList<Listener>();
        lastReportedPlaybackState = ExoPlayer.STATE_IDLE;
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    }

    public CustomPlayerControl getPlayerControl() {
        return playerControl;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    /**
     * Nothing decodes captions, so the listener is held but not called.
     */
    public void setCaptionListener(CaptionListener listener) {
        captionListener = listener;
    }

    /**
     * Nothing decodes ID3 metadata, so the listener is held but not called.
     */
    public void setMetadataListener(Id3MetadataListener listener) {
        id3MetadataListener = listener;
    }

    /**
     * The surface is held for the video; nothing is drawn on it.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * Returns once the player no longer uses the surface, which is at once: nothing draws on it.
     */
    public void blockingClearSurface() {
        surface = null;
    }

    public int getTrackCount(int type) {
        return player.getTrackCount(type);
    }

    /**
     * Builds the renderers again, stopping a player that has them.
     */
    public void prepare() {
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT) {
            player.stop();
        }
        rendererBuilder.cancel();
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;
        maybeReportPlayerState(player.getPlayWhenReady(), getPlaybackState());
        rendererBuilder.buildRenderers(this);
    }

    /**
     * Called by the renderer builder on the main handler. Entries are indexed by TYPE_*; null
     * entries are types the stream lacks.
     */
    public void onRenderers(TrackRenderer[] renderers) {
        player.prepare(renderers);
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
    }

    /**
     * Called by the renderer builder on the main handler when the stream cannot be loaded.
     */
    public void onRenderersError(Exception e) {
        if (internalErrorListener != null) {
            internalErrorListener.onRendererInitializationError(e);
        }
        for (Listener listener : listeners) {
            listener.onError(e);
        }
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        maybeReportPlayerState(player.getPlayWhenReady(), getPlaybackState());
    }

    /**
     * Called by the renderer builder on the main handler once it knows the video's size.
     */
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        for (Listener listener : listeners) {
            listener.onVideoSizeChanged(width, height, pixelWidthHeightRatio);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public void release() {
        rendererBuilder.cancel();
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        surface = null;
        player.release();
    }

    public int getPlaybackState() {
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILDING) {
            return ExoPlayer.STATE_PREPARING;
        }
        return player.getPlaybackState();
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    // ExoPlayer.Listener

    /**
     * Reports the state the player announced, not its state now: a seek passes through buffering
     * and back to ready at once, and each step is reported.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        maybeReportPlayerState(playWhenReady,
                rendererBuildingState == RENDERER_BUILDING_STATE_BUILDING ? ExoPlayer.STATE_PREPARING
                        : state);
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        // Do nothing.
    }

    @Override
    public void onPlayerError(ExoPlaybackException exception) {
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        for (Listener listener : listeners) {
            listener.onError(exception);
        }
    }

    // DefaultBandwidthMeter.EventListener

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
        if (infoListener != null) {
            infoListener.onBandwidthSample(elapsedMs, bytes, bitrateEstimate);
        }
    }

    private void maybeReportPlayerState(boolean playWhenReady, int playbackState) {
        if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != playbackState) {
            for (Listener listener : listeners) {
                listener.onStateChanged(playWhenReady, playbackState);
            }
            lastReportedPlayWhenReady = playWhenReady;
            lastReportedPlaybackState = playbackState;
        }
    }
}
