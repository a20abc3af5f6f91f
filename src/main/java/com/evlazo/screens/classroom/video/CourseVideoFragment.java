/*
 * Plays course lecture videos through the project's ExoPlayer wrapper and turns a stock Android
 * MediaController into the screen's own control bar. playVideo is the main path: it picks a source
 * (a downloaded HLS playlist on disk or the video's network HLS URL) in setPlayerSourceInfo,
 * releases the old player and rebuilds views and listeners in setupInitViewsControllers, restyles
 * the controller, and then calls preparePlayer, which builds a DemoPlayer, seeks it to
 * playerPosition and starts playback. Player callbacks update the loading and play overlays and
 * report watch start and end positions to PlayerEventsHandler, while network errors start
 * RefreshVideoPlayerAsyncTask, which blocks until HttpAgent.OBJECT is notified and then rebuilds
 * the player. The fields player, playerPosition, playingLecture and playingVideo carry the state
 * across these steps; onPause releases the player and keeps its position, and onResume plays the
 * same lecture again from that position.
 */
package com.evlazo.screens.classroom.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.CaptioningManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.metadata.TxxxMetadata;
import com.google.android.exoplayer.text.CaptionStyleCompat;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.SubtitleLayout;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.util.DebugTextViewHelper;
import com.google.android.exoplayer.util.Util;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.DownloadState;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.events.NoNetEvent;
import com.evlazo.events.PlayPauseEvent;
import com.evlazo.events.PlayVideoEvent;
import com.evlazo.events.ReportProblemEvent;
import com.evlazo.events.ShowVideoSettingsDialogEvent;
import com.evlazo.events.SwitchVideoEvent;
import com.evlazo.exoplayer.DashRendererBuilder;
import com.evlazo.exoplayer.DemoPlayer;
import com.evlazo.exoplayer.DemoUtil;
import com.evlazo.exoplayer.EventLogger;
import com.evlazo.exoplayer.ExtractorRendererBuilder;
import com.evlazo.exoplayer.HlsRendererBuilder;
import com.evlazo.exoplayer.SmoothStreamingRendererBuilder;
import com.evlazo.exoplayer.SmoothStreamingTestMediaDrmCallback;
import com.evlazo.exoplayer.UnsupportedDrmException;
import com.evlazo.exoplayer.WidevineTestMediaDrmCallback;
import com.evlazo.exoplayer.custom.PlayerEventsHandler;
import com.evlazo.models.Video;
import com.evlazo.screens.classroom.activity.ClassroomActivity;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.screens.classroom.contract.OnShowSettingsDialog;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.Device;
import com.evlazo.utils.HttpAgent;
import com.evlazo.utils.ImageUtil;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.UrlConstants;

import java.io.File;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Registers itself as the surface callback, the click listener for the retry button and the
 * player's state, caption, ID3 and audio-capability listener, so every one of those callbacks
 * lands on this one instance.
 */
public class CourseVideoFragment extends Fragment implements SurfaceHolder.Callback, View.OnClickListener,
        DemoPlayer.Listener, DemoPlayer.CaptionListener, DemoPlayer.Id3MetadataListener, AudioCapabilitiesReceiver.Listener {

    private static final String TAG = CourseVideoFragment.class.getSimpleName();
    private static final Marker MARKER = MarkerFactory.getMarker(TAG);
    private static final Logger LOGGER = LoggerFactory.getLogger(TAG);

    private static final String PLAYER_TIME = "playerTime";
    /**
     * Milliseconds passed to MediaController.show in showControls, so a shown control bar hides
     * itself after 3 seconds without input.
     */
    public static final int controlVisibleTimeout = 3000;
    private static final String PLAYING_VIDEO_URL = "videoUrl";
    private static final String PLAYING_LECTURE = "lecture";
    private static final String IS_PLAYING = "isPlaying";


    /**
     * These type codes select the renderer builder in getRendererBuilder; contentType below is
     * fixed to TYPE_HLS, so the HLS builder is the one that runs.
     */
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 3;
    public static final int TYPE_OTHER = 2;

    public static final int contentType = TYPE_HLS;
    /**
     * Request code that lets onActivityResult tell a return from the system date settings apart
     * from other results.
     */
    private static final int timeActivityRequestCode = 111;


    private TextView debugTextView;
    private TextView playerStateTextView;
    private Button retryButton;
    private Button videoButton;

    private Button audioButton;
    private Button textButton;

    /**
     * Null whenever no player is live; releasePlayer clears it and preparePlayer creates a new one
     * on demand.
     */
    public DemoPlayer player;
    /**
     * Playback position in milliseconds that preparePlayer seeks each new player to;
     * releasePlayer(true) saves the current position here and releasePlayer(false) resets it to 0.
     */
    public long playerPosition;
    private EventLogger eventLogger;
    private MediaController mediaController;
    private View debugRootView;
    private View shutterView;
    private AspectRatioFrameLayout videoFrame;
    private SurfaceView surfaceView;
    private SubtitleLayout subtitleLayout;
    private ClassroomDownloaded mClassroom;
    private String examId;
    private Video playingVideo;
    private View mRootView = null;
    private View playerView;
    private ProgressBar videoLoadingProgressBar;

    private View spinnerProgressView;

    private String contentId = null;

    private DebugTextViewHelper debugViewHelper;

    /**
     * Set when a new player is built and cleared once prepare() runs; updateButtonVisibilities
     * shows the retry button only while it is set.
     */
    private boolean playerNeedsPrepare;

    /**
     * Filled by setPlayerSourceInfo before preparePlayer hands it to the renderer builder, so it
     * must be set before any player is built.
     */
    private Uri contentUri;

    private ImageView mainPlayPauseImageView;
    /**
     * When true, onResume rebuilds the player and replays the current lecture; onPause sets it
     * unless a back action was recorded.
     */
    private boolean paused = false;
    /**
     * Set by the home menu item or setBackPressed and consumed by the next onPause, which then
     * leaves paused false so onResume does not restart playback.
     */
    private boolean backPressed = false;
    /**
     * The MediaController's own play/pause button, kept after its row is emptied; the main button
     * and changePlayIconOfPlayer forward clicks to it.
     */
    private ImageView playPauseImageView = null;
    private ImageView fullScreenImageViewNew = null;
    private ImageView replayImageView = null;
    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;
    private AudioCapabilities audioCapabilities;
    private ProgressBar progressBar;
    private View.OnClickListener fullScreenListener = null;
    private View.OnClickListener smallScreenListener = null;
    private View.OnClickListener reportErrorOnClickLisenter;
    private View.OnClickListener replayOnClickListener = null;


    private ImageView ivSeekBack;
    private ImageView ivSeekForward;


    /**
     * Read from the host intent in onCreate; when true, playVideo plays only lectures that have a
     * download record and the report and settings icons are not added to the bar.
     */
    private Boolean isOffline = false;


    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
    }

    public void setIsOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }

    public Boolean getPreview() {
        return isPreview;
    }

    public void setPreview(Boolean preview) {
        isPreview = preview;
    }

    /**
     * Only matters online: a preview adds the settings icon without the report icon.
     */
    private Boolean isPreview=false;

    /**
     * Records the end of the watched span if the player is playing, releases the player while
     * keeping its position, and then calls playVideo; with player now null, playVideo's guard lets
     * the same lecture restart from the saved position.
     */
    public void resumeAfterNetConnection() {
        if (player != null) {
            if (player.getPlayerControl().isPlayingWithoutEvent()) {
                PlayerEventsHandler.enterEndTime(player.getCurrentPosition());
            }
            releasePlayer(true);
            paused = true;
            player = null;
        }
        playVideo(playingLecture, playingVideo, false);
    }

    public Video getPlayingVideo() {
        return playingVideo;
    }

    private ImageView ivReportError;
    private ImageView settingsImageView;
    private View.OnClickListener settingsImageViewOnClickListener;
    private volatile boolean isControlVisible = false;

    /**
     * Copies the player's position back into playerPosition after seeking, so a later rebuild
     * resumes from the new spot; without a player the call does nothing.
     */
    public void seekTo(long seekPos) {
        if (this.player != null) {
            this.player.seekTo(seekPos);
            playerPosition = player.getCurrentPosition();

        }
    }

    /**
     * Clicks the main button only while playback is stopped, so the click resumes playback instead
     * of pausing it.
     */
    public void playVideoIfPaused() {
        if (this.player != null) {
            if (!this.player.getPlayerControl().isPlayingWithoutEvent()) {
                mainPlayPauseImageView.performClick();
            }
        }
    }

    OnShowSettingsDialog onShowSettingsDialog;

    public OnShowSettingsDialog getOnShowSettingsDialog() {
        return onShowSettingsDialog;
    }

    public void setOnShowSettingsDialog(OnShowSettingsDialog onShowSettingsDialog) {
        this.onShowSettingsDialog = onShowSettingsDialog;
    }

    private String currentPlayingHlsUrl = null;

    public String getCurrentPlayingHlsUrl() {
        return currentPlayingHlsUrl;
    }

    private boolean autoEnabled = true;

    public boolean isAutoEnabled() {
        return autoEnabled;
    }

    private boolean playingDownloadedMessageShown = false;


    private long currentPlayingVideoBitrateInKbps = -1;

    public long getCurrentPlayingVideoBitrateInKbps() {
        return currentPlayingVideoBitrateInKbps;
    }

    public LectureDownloadStatus getPlayingLecture() {
        return playingLecture;
    }

    private LectureDownloadStatus playingLecture;

    /**
     * Fetches the classroom from a ClassroomActivity host on first use and caches it; with any
     * other host it stays null.
     */
    public ClassroomDownloaded getClassroom() {
        if (mClassroom == null && getActivity() instanceof ClassroomActivity) {
            ClassroomActivity classroom = ((ClassroomActivity) getActivity());
            mClassroom = classroom.getmClassroom();
        }

        return mClassroom;
    }

    public void setBackPressed(boolean backPressed) {
        this.backPressed = backPressed;
    }


    public synchronized void hideMediaController() {
        if (mediaController != null) {
            mediaController.hide();
        }
    }

    /**
     * Waits out a network loss: it posts NoNetEvent, blocks a pool thread on the HttpAgent.OBJECT
     * monitor until that object is notified, and then rebuilds the player at the saved position.
     * It registers on the bus in onPreExecute and unregisters only after a successful wait.
     */
    public class RefreshVideoPlayerAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainApplication.BUS.register(this);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // publishProgress makes onProgressUpdate post NoNetEvent on the main thread while this
            // method runs in the background.
            publishProgress();
            Boolean response = null;
            try {
                // wait() requires holding the object's monitor; it returns when another thread
                // calls notify on HttpAgent.OBJECT, and an interrupt from cancel(true) throws
                // instead, leaving response null.
                synchronized (HttpAgent.OBJECT) {
                    HttpAgent.OBJECT.wait();
                    response = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "caught interrupted exception", e);
            }
            return response;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            MainApplication.BUS.post(new NoNetEvent());
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // onPause cancels the task, and a cancelled task must not rebuild a player for a
            // fragment that is no longer shown.
            if (isCancelled()) {
                return;
            }
            // A null result means the wait was interrupted, so the player is not rebuilt.
            if (aBoolean != null && Boolean.TRUE.equals(aBoolean)) {
                MainApplication.BUS.unregister(this);
                // Releasing with true keeps the current position, so the rebuilt player continues
                // where playback failed.
                releasePlayer(true);
                playVideo(playingLecture, playingVideo, false);
            }
        }
    }

    /**
     * Returns 0 when no player exists.
     */
    public long getVideoTime() {
        return player != null ? player.getCurrentPosition() : 0l;
    }

    /**
     * Unlike seekTo, this does not copy the new position into playerPosition, so a rebuild before
     * playback moves resumes from the old saved value.
     */
    public void setVideoTime(long milliseconds) {
        if (player != null) {
            player.seekTo(milliseconds);
        }
    }

    public enum ProtocolEnum {
        HTTP,
        FILE,
        UNKNOWN
    }

    /**
     * UNKNOWN until setPlayerSourceInfo runs; FILE when a local playlist is playing and HTTP when
     * the network URL is used.
     */
    private ProtocolEnum protocolEnum = ProtocolEnum.UNKNOWN;

    public ProtocolEnum getProtocolEnum() {
        return protocolEnum;
    }

    @Override
    public void onCues(List<Cue> cues) {
        subtitleLayout.setCues(cues);
    }

    /**
     * Fraction of the screen's shorter side used as caption text size in getCaptionFontSize; for a
     * 720 px short side it gives 0.0533 × 720 ≈ 38.4 px.
     */
    private static final float CAPTION_LINE_HEIGHT_RATIO = 0.0533f;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Returning true consumes the home action here; setting backPressed makes the next onPause
        // skip marking the video for restart.
        if (i == android.R.id.home) {
            backPressed = true;
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthAspectRatio) {
        // Hides the shutter once the video reports a size, then sets the frame's ratio to width ×
        // pixel ratio / height; a 1280×720 video with pixel ratio 1 gives about 1.78, and a height
        // of 0 falls back to 1 instead of dividing by zero.
        shutterView.setVisibility(View.GONE);
        videoFrame.setAspectRatio(
                height == 0 ? 1 : (width * pixelWidthAspectRatio) / height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Caches the inflated root and the overlay views that playVideo and the state callbacks
        // use, and registers on the bus here so onDestroy can unregister.
        View rootView = inflater.inflate(R.layout.fragment_course_video, container, false);
        mRootView = rootView;
        progressBar = (ProgressBar) mRootView.findViewById(R.id.course_progress_bar);
        videoLoadingProgressBar = (ProgressBar) mRootView.findViewById(R.id.video_loader);
        // Tints the loading spinner white.
        videoLoadingProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        progressBar.setVisibility(View.GONE);
        playerView = rootView.findViewById(R.id.player);
        mainPlayPauseImageView = (ImageView) mRootView.findViewById(R.id.play_pause_main_button);
        ivSeekBack = (ImageView) mRootView.findViewById(R.id.iv_seek_back);
        ivSeekForward = (ImageView) mRootView.findViewById(R.id.iv_seek_forward);
        spinnerProgressView = mRootView.findViewById(R.id.spinner_progress_bar);
        MainApplication.BUS.register(this);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Both values come from the host activity's intent; without the extras examId is null and
        // isOffline is false.
        examId = getActivity().getIntent().getStringExtra("examId");
        isOffline = getActivity().getIntent().getBooleanExtra("isOffline", false);
    }


    /**
     * Switches bitrate for the lecture that is playing; it only acts when a player exists and the
     * fragment is online. It saves the position, picks the next value of autoEnabled from the
     * mode, and calls playVideo with isResolutionChanged true, so the released player's position
     * is kept.
     */
    public void onSwitchVideoEvent(SwitchVideoEvent event) {

        if (player != null && event.getVideo() != null) {
            if (!isOffline) {
                playerPosition = player.getCurrentPosition();
                if (!UrlConstants.isProduction()) {
                    String message = null;
                    Video video = event.getVideo();

                    // Debug builds show a toast for automatic switches only; an equal bitrate
                    // counts as up, so going from 400 to 400 kbps reads "switched up".
                    if (autoEnabled && event.getMode() == SwitchVideoEvent.ModeEnum.AUTO) {
                        if (video.getTotalBitrateInKbps() >= playingVideo.getTotalBitrateInKbps()) {
                            message = "Video switched up to " + event.getVideo().getInfo();
                        } else {
                            message = "Video switched down to " + event.getVideo().getInfo();
                        }
                    }
                    if (message != null) {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
                //reseting exo player

                if (event.getMode() == SwitchVideoEvent.ModeEnum.MANUAL) {
                    // A manual choice turns off automatic switching until a later non-manual
                    // switch turns it back on.
                    autoEnabled = false;
                } else {
                    autoEnabled = true;

                }
                playVideo(playingLecture, event.getVideo(), true);
            }
        }
    }

    /**
     * Plays the lecture and video carried by the event; playVideo's guard decides whether anything
     * changes.
     */
    public synchronized void onPlayVideoEvent(PlayVideoEvent event) {

        playVideo(event.lecture, event.video, false);

    }

    public void playNextVideo() {
    }

    /**
     * playPauseImageView stays null until playVideo has restyled the controller, so this must not
     * run before the first video is set up.
     */
    public void changePlayIconOfPlayer() {
        playPauseImageView.performClick();
    }


    // DemoPlayer.Listener implementation

    @Override
    public synchronized void onStateChanged(boolean playWhenReady, int playbackState) {
        // Keeps the overlay in step with playback: buffering and preparing show the spinner and
        // hide the play and seek buttons, ready and ended hide the spinner. Ready records a watch
        // start and ended records a watch end. Any exception is logged so the listener never
        // throws back into the player.
        try {
            String text = "playWhenReady=" + playWhenReady + ", playbackState=" + playbackState;
            switch (playbackState) {
                case ExoPlayer.STATE_BUFFERING:
                    videoLoadingProgressBar.setVisibility(View.VISIBLE);
                    mainPlayPauseImageView.setVisibility(View.GONE);
                    ivSeekBack.setVisibility(View.GONE);
                    ivSeekForward.setVisibility(View.GONE);
                    text += "buffering";
                    break;
                case ExoPlayer.STATE_ENDED:
                    videoLoadingProgressBar.setVisibility(View.GONE);
                    text += "ended";
                    if (isControlVisible) {
                        mainPlayPauseImageView.setVisibility(View.VISIBLE);
                        ivSeekBack.setVisibility(View.VISIBLE);
                        ivSeekForward.setVisibility(View.VISIBLE);
                    }
                    // The position at the end of the video closes the watched span opened by the
                    // last READY.
                    PlayerEventsHandler.enterEndTime(player.getCurrentPosition());
                    break;
                case ExoPlayer.STATE_IDLE:
                    text += "idle";
                    break;
                case ExoPlayer.STATE_PREPARING:
                    videoLoadingProgressBar.setVisibility(View.VISIBLE);
                    mainPlayPauseImageView.setVisibility(View.GONE);
                    ivSeekBack.setVisibility(View.GONE);
                    ivSeekForward.setVisibility(View.GONE);
                    text += "preparing";
                    break;
                case ExoPlayer.STATE_READY:
                    videoLoadingProgressBar.setVisibility(View.GONE);
                    // While playing, the main button stays hidden until the controller is shown.
                    if (player != null && !player.getPlayerControl().isPlayingWithoutEvent()) {
                        mainPlayPauseImageView.setVisibility(View.VISIBLE);
                    }
                    if (isControlVisible) {
                        ivSeekBack.setVisibility(View.VISIBLE);
                        ivSeekForward.setVisibility(View.VISIBLE);
                    }
                    if (player != null) {
                        // READY is reported again after each buffering stop and each seek, so a
                        // start time is recorded on every such change.
                        PlayerEventsHandler.enterStartTime(player.getCurrentPosition(), playingLecture, getClassroom());
                    }
                    text += "ready";
                    break;
                default:
                    text += "unknown";
                    break;
            }
            playerStateTextView.setText(text);
            updateButtonVisibilities();

            // At the end the main button becomes a replay button and the controls are shown, so
            // the user sees a way to restart.
            if (playbackState == ExoPlayer.STATE_ENDED) {

                mainPlayPauseImageView.setImageResource(R.mipmap.replay);
                showControls();
                Log.e("alexVid", "video ended");
            }
        } catch (Exception e) {
            Log.e(TAG, "caught exception in onStateChanged", e);
        }
    }

    @Override
    public synchronized void onError(Exception e) {
        // Saves the position first so a rebuild after the error resumes there.
        if (player != null) {
            playerPosition = player.getCurrentPosition();
        }
        if (UrlConstants.debugProduction) {
            try {
                String message = e.getMessage();
                Toast.makeText(getActivity(), message == null ? "no error messsage" : message, Toast.LENGTH_LONG).show();
            } catch (Exception e1) {
            }
        }
        AppUtils.log(TAG,e);
        if (e instanceof UnsupportedDrmException) {
            // Special case DRM failures.
            UnsupportedDrmException unsupportedDrmException = (UnsupportedDrmException) e;
            // Maps the DRM failure reason to a message: no DRM support, unsupported scheme, or
            // unknown for any other reason.
            int stringId = unsupportedDrmException.reason == UnsupportedDrmException.REASON_NO_DRM ? R.string.drm_error_not_supported
                    : unsupportedDrmException.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME ? R.string.drm_error_unsupported_scheme
                    : R.string.drm_error_unknown;
            Toast.makeText(getActivity(), stringId, Toast.LENGTH_SHORT).show();
        } else if (e instanceof HttpDataSource.HttpDataSourceException || e instanceof UnknownHostException ||
                e instanceof SocketException || e instanceof SSLException || e instanceof ProtocolException ||
                e instanceof SocketTimeoutException || ((e instanceof ExoPlaybackException) && (e.getMessage() != null) && e.getMessage().contains("HttpDataSource") && e.getMessage().contains("Unable to connect"))) {
            /** refresh video */
            refreshVideoPlayerAsyncTask = new RefreshVideoPlayerAsyncTask();
            refreshVideoPlayerAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Returning here skips the other branches; the refresh task takes over and rebuilds
            // the player once the wait ends.
            return;
        } else if (e instanceof MediaCodecTrackRenderer.DecoderInitializationException) {
            // Decoder start-up failures are not retried automatically; the toast asks the user to
            // reload or switch players.
            Toast.makeText(getActivity(), "Playback failed, try reloading video, if problem occurs again try switching player from settings", Toast.LENGTH_LONG).show();
        } else if (e instanceof ExoPlaybackException) {

        }
    }

    @Override
    public synchronized void onId3Metadata(Map<String, Object> metadata) {
        for (int i = 0; i < metadata.size(); i++) {
            if (metadata.containsKey("TXXX")) {
                TxxxMetadata txxxMetadata = (TxxxMetadata) metadata.get("TXXX");
                Log.i(TAG, String.format("ID3 TimedMetadata: description=%s, value=%s",
                        txxxMetadata.description, txxxMetadata.value));
            }
        }
    }

    // SurfaceHolder.Callback implementation

    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        // The surface may appear before or after a player exists; preparePlayer attaches it too,
        // so either order ends with the player drawing to it.
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing.
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            // Blocks until the player has stopped using the surface, so it is not drawn to after
            // the system destroys it.
            player.blockingClearSurface();
        }
    }

    // OnClickListener methods

    @Override
    public synchronized void onClick(View view) {
        // Retry runs preparePlayer again, which only calls prepare() when playerNeedsPrepare is
        // still set.
        if (view == retryButton) {
            preparePlayer();
        }
    }

    private DemoPlayer.RendererBuilder getRendererBuilder() {
        // Each builder gets the activity, the user agent and contentUri, so contentUri must be set
        // before this is called.
        String userAgent = Util.getUserAgent(getActivity(), "ExoPlayerDemo");
        switch (contentType) {
            case TYPE_SS:
                return new SmoothStreamingRendererBuilder(getActivity(), userAgent, contentUri.toString(),
                        new SmoothStreamingTestMediaDrmCallback());
            case TYPE_DASH:
                return new DashRendererBuilder(getActivity(), userAgent, contentUri.toString(),
                        new WidevineTestMediaDrmCallback(contentId), audioCapabilities);
            case TYPE_HLS:
                return new HlsRendererBuilder(getActivity(), userAgent, contentUri.toString(), audioCapabilities);
            case TYPE_OTHER:
                return new ExtractorRendererBuilder(getActivity(), userAgent, contentUri);
            default:
                throw new IllegalStateException("Unsupported type: " + contentType);
        }
    }

    private void preparePlayer() {
        // Builds a player only when none exists. It seeks to playerPosition before prepare() so
        // playback starts at the saved spot, and it requires mediaController, surfaceView and
        // debugTextView from setupViews and contentUri from setPlayerSourceInfo.
        if (player == null) {

            player = new DemoPlayer(getRendererBuilder(), getActivity().getApplicationContext());
            player.addListener(this);
            player.setCaptionListener(this);
            player.setMetadataListener(this);
            player.seekTo(playerPosition);
            playerNeedsPrepare = true;
            mediaController.setMediaPlayer(player.getPlayerControl());
            mediaController.setEnabled(true);
            // A fresh logger session per player; releasePlayer ends the session when this player
            // is released.
            eventLogger = new EventLogger();

            eventLogger.startSession();
            player.addListener(eventLogger);
            player.setInfoListener(eventLogger);
            player.setInternalErrorListener(eventLogger);
            debugViewHelper = new DebugTextViewHelper(player, debugTextView);
            debugViewHelper.start();

        }

        // Prepares once per player; later calls only reattach the surface and set play-when-ready.
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
            updateButtonVisibilities();
        }
        player.setSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(true);
    }

    private synchronized void updateButtonVisibilities() {
        // Needs the retry, video, audio and text buttons that playVideo looks up; before that they
        // are null.
        retryButton.setVisibility(playerNeedsPrepare ? View.VISIBLE : View.GONE);
        videoButton.setVisibility(haveTracks(DemoPlayer.TYPE_VIDEO) ? View.VISIBLE : View.GONE);
        audioButton.setVisibility(haveTracks(DemoPlayer.TYPE_AUDIO) ? View.VISIBLE : View.GONE);
        textButton.setVisibility(haveTracks(DemoPlayer.TYPE_TEXT) ? View.VISIBLE : View.GONE);
    }

    private synchronized boolean haveTracks(int type) {
        // False when no player exists, so the track buttons are hidden between players.
        return player != null && player.getTrackCount(type) > 0;
    }

    @Override
    public void onDestroy() {
        // Unregisters from the bus registered in onCreateView, then releases with false so
        // playerPosition resets to 0.
        MainApplication.BUS.unregister(this);

        releasePlayer(false);
        super.onDestroy();
    }

    private void handleTimeTamper() {
    }

    private TimeFetcherAsyncTask timeSyncAsyncTask;

    /**
     * Checks the device clock against the server: it fetches the server's epoch seconds, compares
     * them with the device's seconds, and toasts the result on the main thread.
     */
    public class TimeFetcherAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(getActivity(), "Validating time from our server", Toast.LENGTH_SHORT).show();
        }

        @Override
        public String doInBackground(String... params) {
            String response = null;
            // A null reply means the request failed and leads to the "Some problem occurred"
            // message.
            String epochTime = HttpAgent.get(UrlConstants.GET_EPOCH_TIME, getActivity());
            if (epochTime != null) {
                try {
                    Long time = Long.parseLong(epochTime);
                    Long diff = Math.abs(time - Device.getCurrentTimeSecs());
                    // The clock counts as correct within 1200 seconds either way; a server value
                    // of 1000000 and a device value of 1000900 differ by 900 and pass, while a
                    // difference of 1500 fails.
                    if (diff <= 20 * 60) { // 20 minutes
                        response = "Time corrected, you may watch the content now";
                    } else {
                        response = "It seems like your time is still not correct";
                    }
                } catch (Exception e) {
                    Log.e(TAG, "caught exception in parsing epoch time received from server", e);
                    response = "Error in parsing time, please report it";
                }
            } else {
                response = "Some problem occurred, try again";
            }
            return response;
        }

        @Override
        public void onPostExecute(String message) {
            // Skips the toast when onPause cancelled the task.
            if (isCancelled()) {
                return;
            }
            if (message != null) {
                try {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.e(TAG, "caught exception in toasting time sync message", e);
                }
            }
        }
    }

    private void startTimeSettingsActivity() {
        // Opens the system date and time settings; on return onActivityResult runs the server time
        // check.
        Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
        startActivityForResult(intent, timeActivityRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == timeActivityRequestCode) {
            // Runs for any result code, since the user may have changed the clock whether or not
            // the settings screen reports success.
            timeSyncAsyncTask = new TimeFetcherAsyncTask();
            timeSyncAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    /**
     * Holds only the most recent refresh task; onPause cancels it, and cancel(true) interrupts its
     * blocking wait.
     */
    private RefreshVideoPlayerAsyncTask refreshVideoPlayerAsyncTask;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        // Closes the watched span if playing, releases the player while keeping its position, and
        // decides from backPressed whether onResume should restart playback. It then cancels both
        // background tasks so they cannot act on a hidden fragment.
        super.onPause();
        if (player != null) {
            if (player.getPlayerControl().isPlayingWithoutEvent()) {
                PlayerEventsHandler.enterEndTime(player.getCurrentPosition());
            }
            releasePlayer(true);
            if (backPressed) {
                backPressed = false;
                paused = false;
            } else {
                paused = true;
            }
            player = null;

        }
        if (timeSyncAsyncTask != null) {
            timeSyncAsyncTask.cancel(true);
        }
        if (refreshVideoPlayerAsyncTask != null) {
            refreshVideoPlayerAsyncTask.cancel(true);

        }
    }

    /**
     * Toggles playback through the main button, only while the fragment is resumed and a player
     * exists.
     */
    public void pauseVideo() {
        if (isResumed()) {
            if (player != null) {
                mainPlayPauseImageView.performClick();

            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a pause recorded by onPause restarts playback; releasePlayer(true) in onPause left
        // playerPosition at the old spot and player null, so playVideo passes its guard and
        // resumes there.
        if (paused) {
            if (mediaController != null && mediaController.isShowing()) {
                mediaController.hide();
            }
            paused = false;
            // playVideo builds and prepares the new player with play-when-ready set, so the pause
            // below comes right after the restart.
            playVideo(playingLecture, playingVideo, false);
            // pause again right after restarting if the activity asked for it while in background
            if (getActivity() != null && getActivity() instanceof ClassroomActivity) {
                ClassroomActivity classroom = (ClassroomActivity) getActivity();
                if (classroom.shouldBePaused()) {
                    pauseVideo();
                    classroom.resetTobePaused();
                    // Sets the icon to play directly, since the pause came from code and not from
                    // the user.
                    mainPlayPauseImageView.setImageResource(R.mipmap.main_play_button);
                }
            }
        }
    }

    /**
     * Switches playback to a lecture and video. It skips the work when the same lecture is already
     * playing at the same bitrate, it plays only downloaded lectures when offline, and it keeps
     * local playback of a downloaded lecture when only the bitrate changed. Otherwise it rebuilds
     * the controller, views and player.
     */
    private synchronized void playVideo(LectureDownloadStatus lecture, final Video video, boolean isResolutionChanged) {
        if (player != null) {
            // Any current player's position closes the watched span before the player is replaced.
            PlayerEventsHandler.enterEndTime(player.getCurrentPosition());
        }
        // Proceeds when nothing has played yet, the lecture changes, no player exists, the player
        // is stopped at or before position 0, no video is set, or the bitrate differs; moving from
        // 800 to 400 kbps on the same lecture passes on the bitrate test.
        if (lecture != null && video != null && isAdded() && (playingLecture == null || !lecture.getLectureId().equals(playingLecture.getLectureId()) || player == null || (!(player.getPlayerControl().isPlaying()) && playerPosition <= 0) || getPlayingVideo() == null || getPlayingVideo().getTotalBitrateInKbps() != video.getTotalBitrateInKbps())) {


            // The preference defaults to true, so downloaded files are preferred unless the user
            // turned this off.
            Boolean playDownloaded = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("play_downloaded_videos", true);
            // make sure the database is open before querying it
            if (!DbHandler.isStarted()) {
                DbHandler.start(getActivity().getApplicationContext());
            }

            // Null when the lecture has no download record; checkDownloadStatus then refreshes a
            // record that exists.
            LectureDownloadStatus lectureDownloaded = DbHandler.getDbHandler().getDownloadedLecturesFor(lecture.getLectureId());
            if (lectureDownloaded != null) {
                lectureDownloaded = lectureDownloaded.checkDownloadStatus();
            }

            // Offline with no download record, nothing is played at all.
            if(! isOffline || lectureDownloaded != null )
            {
                // True means the downloaded lecture is already playing and only the bitrate
                // changed, so the rebuild is skipped.
                if (!setPlayingOfflineVideo(playDownloaded, lectureDownloaded, lecture)) {

                    if (lectureDownloaded != null) {
                        try {
                            AppUtils.log(TAG,"lectureDownloaded id" + lectureDownloaded.getLectureId() + "lecture exixts =" + new File(lectureDownloaded.getCompletePath()).exists() + " can read " + new File(lectureDownloaded.getCompletePath()).canRead());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // These must be set before setPlayerSourceInfo and the view setup, which tag
                    // icons with playingLecture.
                    playingLecture = lecture;
                    playingVideo = video;
                    currentPlayingVideoBitrateInKbps = video.getTotalBitrateInKbps();
                    videoLoadingProgressBar.setVisibility(View.VISIBLE);
                    mainPlayPauseImageView.setVisibility(View.GONE);
                    ivSeekBack.setVisibility(View.GONE);
                    ivSeekForward.setVisibility(View.GONE);
                    // When playDownloaded is set, a lecture with status 3 plays from its file
                    // even when its HLS URL differs from the chosen video's.
                    setPlayerSourceInfo(lectureDownloaded, video, playDownloaded);
                    // Releases the old player: a resolution change keeps its position, any other
                    // switch resets it to 0, and with no player the earlier saved position stays.
                    setupInitViewsControllers(isResolutionChanged);

                    try {
                        // Works from the platform MediaController's child order: child 0 is the
                        // root, its first child is the button row and its second child is the
                        // progress row.
                        ViewGroup parent = (ViewGroup) mediaController.getChildAt(0);
                        ViewGroup actionControlContainer = (ViewGroup) parent.getChildAt(0);
                        mediaController.getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
                        actionControlContainer.setBackgroundColor(Color.TRANSPARENT);
                        // Captured before the row is emptied; the detached button still runs its
                        // own click listener, which is how the main button toggles playback.
                        playPauseImageView = (ImageView) actionControlContainer.getChildAt(2);
                        actionControlContainer.removeAllViews();
                        actionControlContainer.setVisibility(View.GONE);
                        // Assigned on every playVideo call, so the listener always refers to the
                        // current player field.
                        mainPlayPauseImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                                if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                                    // After the end, the position is reset to 0 before toggling,
                                    // so the button replays from the start.
                                    if (player != null && player.getPlaybackState() == ExoPlayer.STATE_ENDED) {
                                        playerPosition = 0l;
                                        player.seekTo(playerPosition);
                                    }
                                    playPauseImageView.performClick();
                                }

                            }
                        });

                        ivSeekBack.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (CourseVideoFragment.this.player != null) {
                                    Properties properties = new Properties().putValue("LECTURE_NAME", playingLecture.getLectureName());
                                    SegmentIOUtils.sendClickEvent(getActivity(), "classroom", "click-replay-video", properties);
                                    // Goes back 10 seconds and clamps at 0: a position of 4000 ms
                                    // gives -6000 and then 0.
                                    long videoPosition = CourseVideoFragment.this.player.getCurrentPosition() - 10000L;
                                    CourseVideoFragment.this.playerPosition = videoPosition <= 0 ? 0 : videoPosition;
                                    CourseVideoFragment.this.player.seekTo(CourseVideoFragment.this.playerPosition);
                                }
                            }
                        });

                        ivSeekForward.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (CourseVideoFragment.this.player != null) {
                                    Properties properties = new Properties().putValue("LECTURE_NAME", playingLecture.getLectureName());
                                    SegmentIOUtils.sendClickEvent(getActivity(), "classroom", "click-forward-video", properties);
                                    // Goes forward 30 seconds and clamps at the duration: 50000 ms
                                    // in a 60000 ms video gives 80000 and then 60000.
                                    long videoPosition = CourseVideoFragment.this.player.getCurrentPosition() + 30000L;
                                    CourseVideoFragment.this.playerPosition = videoPosition >= CourseVideoFragment.this.player.getDuration() ? CourseVideoFragment.this.player.getDuration() : videoPosition;
                                    CourseVideoFragment.this.player.seekTo(CourseVideoFragment.this.playerPosition);
                                }
                            }
                        });


                        Drawable drawable = playPauseImageView.getDrawable();
                        // Tints the captured play/pause icon white; onPlayPauseEvent does the same
                        // after each icon change.
                        drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                        parent = (ViewGroup) mediaController.getChildAt(0);
                        LinearLayout linearLayout_new = (LinearLayout) parent.getChildAt(1);
                        linearLayout_new.setGravity(Gravity.FILL_HORIZONTAL);
                        // ARGB value for black with alpha 0xaa, about two-thirds opaque.
                        linearLayout_new.setBackgroundColor(0xaa000000);
                        TextView timeTextView = (TextView) linearLayout_new.getChildAt(0);
                        SeekBar mediaControllerSeekBar = (SeekBar) linearLayout_new.getChildAt(1);
                        TextView durationTextView = (TextView) linearLayout_new.getChildAt(2);
                        timeTextView.setTextColor(getResources().getColor(R.color.white));
                        durationTextView.setTextColor(getResources().getColor(R.color.white));

                        // The time text keeps its natural width, while the duration text and seek
                        // bar share paramsSeek and split the spare width by weight 1.
                        LinearLayout.LayoutParams paramsTextView = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        paramsTextView.gravity = Gravity.CENTER;

                        LinearLayout.LayoutParams paramsSeek = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        paramsSeek.gravity = Gravity.CENTER;
                        paramsSeek.weight = 1.0f;


                        timeTextView.setLayoutParams(paramsTextView);
                        // Copies the left and top padding onto the right and bottom so the text is
                        // padded evenly.
                        timeTextView.setPadding(timeTextView.getPaddingLeft(), timeTextView.getPaddingTop(), timeTextView.getPaddingLeft(), timeTextView.getPaddingTop());

                        durationTextView.setLayoutParams(paramsSeek);
                        durationTextView.setPadding(durationTextView.getPaddingLeft(), durationTextView.getPaddingTop(), durationTextView.getPaddingLeft(), durationTextView.getPaddingTop());
                        mediaControllerSeekBar.setLayoutParams(paramsSeek);


                        // A view can have only one parent, and these icons are reused across
                        // calls, so each is removed from the previous bar before being added to
                        // the new one.
                        if (fullScreenImageViewNew != null) {
                            ViewGroup tempParent = (ViewGroup) fullScreenImageViewNew.getParent();
                            if (tempParent != null) {
                                tempParent.removeView(fullScreenImageViewNew);
                            }
                        }
                        if (replayImageView != null) {
                            ViewGroup tempParent = (ViewGroup) replayImageView.getParent();
                            if (tempParent != null) {
                                tempParent.removeView(replayImageView);
                            }
                        }
                        if (settingsImageView != null) {
                            ViewGroup tempParent = (ViewGroup) settingsImageView.getParent();
                            if (tempParent != null)
                                tempParent.removeView(settingsImageView);
                        }
                        // The settings and report listeners read the lecture back from this tag.
                        settingsImageView.setTag(playingLecture);

                        if (ivReportError != null) {
                            ViewGroup tempParent = (ViewGroup) ivReportError.getParent();
                            if (tempParent != null)
                                tempParent.removeView(ivReportError);
                        }
                        ivReportError.setTag(playingLecture);

                        // Online preview adds settings only, online adds report then settings, and
                        // offline adds neither; the fullscreen icon is added last in every case.
                        if (!isOffline&& isPreview) {
                            linearLayout_new.addView(settingsImageView);
                        }else if(!isOffline){
                            linearLayout_new.addView(ivReportError);
                            linearLayout_new.addView(settingsImageView);
                        }
                        linearLayout_new.addView(fullScreenImageViewNew);


                        mediaControllerSeekBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                        mediaControllerSeekBar.setBackgroundColor(Color.TRANSPARENT);
                        mediaControllerSeekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                        try {
                            // getThumb exists on SeekBar only from API 16, hence the version
                            // check.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                                mediaControllerSeekBar.getThumb().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

                            }

                        } catch (Exception e) {
                            Log.e(TAG, "caught exception while CHANGING media controller ui", e);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "caught exception while CHANGING media controller ui", e);
                    }

                    try {
                        // These buttons must be found before preparePlayer, because it calls
                        // updateButtonVisibilities on them.
                        retryButton = (Button) playerView.findViewById(R.id.retry_button);
                        retryButton.setOnClickListener(this);

                        videoButton = (Button) playerView.findViewById(R.id.video_controls);

                        audioButton = (Button) playerView.findViewById(R.id.audio_controls);
                        textButton = (Button) playerView.findViewById(R.id.text_controls);
                        DemoUtil.setDefaultCookieManager();
                        configureSubtitleView();
                        // By now contentUri, the new MediaController and the surface view are set,
                        // which preparePlayer needs.
                        preparePlayer();

                        RelativeLayout playerViewParent = (RelativeLayout) mRootView.findViewById(R.id.player);

                        spinnerProgressView.setVisibility(View.GONE);
                        playerView.setVisibility(View.VISIBLE);

                        // Reattaches the current listeners to the reused icons after the bar was
                        // rebuilt.
                        fullScreenImageViewNew.setOnClickListener(fullScreenListener);
                        replayImageView.setOnClickListener(replayOnClickListener);
                        settingsImageView.setOnClickListener(settingsImageViewOnClickListener);
                        ivReportError.setOnClickListener(reportErrorOnClickLisenter);
                    } catch (Exception e) {
                        Log.e(TAG, "caught exception while RECOLORING", e);
                    }
                }
            }

        }

    }

    /**
     * Order matters: the controller is dropped and the player released first, then the listeners
     * are built, and then the views, which attach those listeners to new icons.
     */
    private void setupInitViewsControllers(boolean shouldOpen) {
        setupMediaControllers(shouldOpen);
        setupListeners();
        setupViews();
    }


    /**
     * Creates the four icons once per fragment and reuses them afterwards. On every call it looks
     * up the player subviews, sets the touch handler and builds a new MediaController anchored to
     * the player view. The controller's attach and detach callbacks keep the overlay buttons and
     * isControlVisible in step with whether the bar is on screen.
     */
    private void setupViews() {
        int padding = 5;
        int px35dp = ImageUtil.dpToPx(getActivity(), 35);
        // shared by the settings, report and replay icons
        LinearLayout.LayoutParams paramIconImageView = new LinearLayout.LayoutParams(px35dp, px35dp);
        paramIconImageView.gravity = Gravity.CENTER;
        if (fullScreenImageViewNew == null) {
            fullScreenImageViewNew = new ImageView(getActivity());
            // Starts with the enter-fullscreen icon unless the activity already records a
            // landscape orientation, in which case the button exits fullscreen.
            if (ClassroomActivity.getOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && ClassroomActivity.getOrientation() != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                fullScreenImageViewNew.setImageResource(R.mipmap.fullscreen);
                fullScreenImageViewNew.setOnClickListener(fullScreenListener);
            } else {
                fullScreenImageViewNew.setImageResource(R.mipmap.afullscreen);
                fullScreenImageViewNew.setOnClickListener(smallScreenListener);
            }
            LinearLayout.LayoutParams paramScreenImageView = new LinearLayout.LayoutParams(px35dp, px35dp);
            paramScreenImageView.gravity = Gravity.CENTER;
            // Margins here are in pixels: 15 px to the left of the fullscreen icon.
            paramScreenImageView.setMargins(15, 0, 0, 0);
            fullScreenImageViewNew.setLayoutParams(paramScreenImageView);

            fullScreenImageViewNew.setPadding(padding, padding, padding, padding);
        }

        if (settingsImageView == null) {
            settingsImageView = new ImageView(getActivity());
            settingsImageView.setImageResource(R.mipmap.settings);
            settingsImageView.setOnClickListener(settingsImageViewOnClickListener);
            settingsImageView.setLayoutParams(paramIconImageView);
            settingsImageView.setPadding(padding, padding, padding, padding);
        }

        if (ivReportError == null) {
            ivReportError = new ImageView(getActivity());

            ivReportError.setImageResource(R.mipmap.ic_report_problem_white_24dp);
            ivReportError.setOnClickListener(reportErrorOnClickLisenter);
            ivReportError.setLayoutParams(paramIconImageView);
            // paramIconImageView is one shared object, so this right margin applies to every icon
            // that was given it in this call.
            paramIconImageView.setMargins(0, 0, 15, 0);
            ivReportError.setPadding(5, 5, 10, 5);
        }

        if (replayImageView == null) {
            replayImageView = new ImageView(getActivity());
            replayImageView.setImageResource(R.mipmap.replay);
            replayImageView.setLayoutParams(paramIconImageView);
        }

        fullScreenImageViewNew.setTag(playingLecture);
        // Returning true consumes every touch; ACTION_DOWN toggles the controls and ACTION_UP
        // calls performClick so accessibility services still see a click.
        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    toggleControlsVisibility();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(getActivity(), this);

        subtitleLayout = (SubtitleLayout) playerView.findViewById(R.id.subtitles);

        shutterView = playerView.findViewById(R.id.shutter);
        debugRootView = playerView.findViewById(R.id.controls_root);
        videoFrame = (AspectRatioFrameLayout) playerView.findViewById(R.id.video_frame);
        debugTextView = (TextView) playerView.findViewById(R.id.debug_text_view);

        playerStateTextView = (TextView) playerView.findViewById(R.id.player_state_view);
        surfaceView = (SurfaceView) playerView.findViewById(R.id.surface_view);
        // Replaces the controller that setupMediaControllers dropped; preparePlayer then binds it
        // to the new player.
        mediaController = new MediaController(getActivity());
        mediaController.setAnchorView(playerView);
        mediaController.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

                // While the spinner is visible, the play and seek buttons stay hidden even when
                // the bar appears.
                if (videoLoadingProgressBar.getVisibility() != View.VISIBLE) {
                    mainPlayPauseImageView.setVisibility(View.VISIBLE);
                    ivSeekBack.setVisibility(View.VISIBLE);
                    ivSeekForward.setVisibility(View.VISIBLE);
                    // move the note icon clear of the shown controls
                    if (getActivity() instanceof CourseConsumptionActivity)
                        ((CourseConsumptionActivity) getActivity()).shiftNoteIcon(-40.0f);
                }
                isControlVisible = true;

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Keeps the main button visible while paused, so the user can still resume after
                // the bar hides.
                if (player != null && player.getPlayerControl().isPlayingWithoutEvent()) {
                    mainPlayPauseImageView.setVisibility(View.GONE);
                }
                ivSeekBack.setVisibility(View.GONE);
                ivSeekForward.setVisibility(View.GONE);
                if (getActivity() instanceof CourseConsumptionActivity)
                    ((CourseConsumptionActivity) getActivity()).shiftNoteIcon(40.0f);
                isControlVisible = false;


            }
        });
    }

    /**
     * Builds each click listener once and reuses it afterwards; the fullscreen and small-screen
     * listeners hand the fullscreen button to each other, so each click flips which one runs next.
     */
    private void setupListeners() {
        if (fullScreenListener == null) {
            fullScreenListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof ClassroomActivity) {
                        ClassroomActivity classroom = ((ClassroomActivity) getActivity());
                        Properties properties = new Properties().putValue("LECTURE_NAME", playingLecture.getLectureName());
                        SegmentIOUtils.sendClickEvent(classroom, "classroom", "click-fullscreen-video", properties);

                        // Already in landscape, nothing changes on the activity, but the icon and
                        // listener below are still set to the small-screen state.
                        if (ClassroomActivity.mOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || ClassroomActivity.mOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                            Log.i(TAG, "do nothing already in landscape mode");
                        } else {
                            // These flags and the static orientation tell ClassroomActivity which
                            // orientation change was asked for; the static value must be updated
                            // before invertFullScreenImage reads it.
                            classroom.rejectOrientationChangesFullScreen = false;
                            classroom.rejectOrientationChangesSmallScreen = true;
                            classroom.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            ClassroomActivity.mOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            invertFullScreenImage();
                        }
                    }
                    fullScreenImageViewNew.setImageResource(R.mipmap.afullscreen);
                    fullScreenImageViewNew.setOnClickListener(smallScreenListener);
                }
            };
        }

        if (smallScreenListener == null) {
            smallScreenListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof ClassroomActivity) {
                        ClassroomActivity classroom = ((ClassroomActivity) getActivity());
                        if (ClassroomActivity.mOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || ClassroomActivity.mOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                            Log.i(TAG, "do nothing already in portrait mode");
                        } else {
                            classroom.rejectOrientationChangesSmallScreen = false;
                            classroom.rejectOrientationChangesFullScreen = true;
                            classroom.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            ClassroomActivity.mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            invertFullScreenImage();
                        }
                    }
                    fullScreenImageViewNew.setImageResource(R.mipmap.fullscreen);
                    fullScreenImageViewNew.setOnClickListener(fullScreenListener);
                }
            };
        }


        if (replayOnClickListener == null) {
            replayOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (player != null) {
                        // Jumps back 30 seconds and clamps at 0: 20000 ms gives max(0, -10000), so
                        // 0.
                        player.seekTo(Math.max(0, player.getCurrentPosition() - 30 * 1000));
                    }
                }
            };
        }


        if (settingsImageViewOnClickListener == null) {
            settingsImageViewOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (player != null) {
                        if (getActivity() instanceof ClassroomActivity) {
                            ClassroomActivity classroom = ((ClassroomActivity) getActivity());
                            Properties properties = new Properties().putValue("LECTURE_NAME", playingLecture.getLectureName());
                            SegmentIOUtils.sendClickEvent(classroom, "classroom", "click-settings-video", properties);
                        }
                        // The lecture comes from the tag set in playVideo, and the video from
                        // playingVideo, so the dialog reflects what is playing.
                        LectureDownloadStatus lecture = (LectureDownloadStatus) v.getTag();
                        MainApplication.BUS.post(new ShowVideoSettingsDialogEvent(lecture, playingVideo));

                    }
                }
            };
        }

        if (reportErrorOnClickLisenter == null) {
            reportErrorOnClickLisenter = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (player != null) {
                        if (getActivity() instanceof ClassroomActivity) {
                            ClassroomActivity classroom = ((ClassroomActivity) getActivity());
                            Properties properties = new Properties().putValue("LECTURE_NAME", playingLecture.getLectureName());
                            SegmentIOUtils.sendClickEvent(classroom, "classroom", "click-report-video", properties);
                        }
                        LectureDownloadStatus lecture = (LectureDownloadStatus) v.getTag();
                        // Posted only while a player exists, with the lecture taken from the
                        // icon's tag.
                        MainApplication.BUS.post(new ReportProblemEvent(lecture));
                    }
                }
            };
        }
    }

    private void setupMediaControllers(boolean shouldOpen) {
        // Hides the old controller before dropping it, then releases the player so a new one can
        // be built against the next controller.
        if (mediaController != null) {
            if (mediaController.isShowing()) {
                mediaController.hide();
            }
        }
        mediaController = null;
        releasePlayer(shouldOpen);
    }

    /**
     * Uses the local playlist only when the lecture has a finished download record whose HLS URL
     * matches the video's or the preference allows it. A path such as "/x/lec" becomes
     * "file:/x/lec/chunklist.m3u8"; if that URL cannot be formed, the network URL is used and a
     * toast says so.
     */
    private void setPlayerSourceInfo(LectureDownloadStatus lecture, Video video, Boolean playDownloaded) {
        // status 3: the lecture is fully downloaded
        if (lecture != null && lecture.getStatus() == DownloadState.STATUS_FINISHED && (lecture.getHlsUrl().equals(video.getHlsUrl()) || playDownloaded)) {
            String completePath = lecture.getCompletePath();

            File playlistFile = new File(completePath + File.separator + "chunklist.m3u8");

            try {
                contentUri = Uri.parse(playlistFile.toURI().toURL().toString());
                currentPlayingHlsUrl = lecture.getHlsUrl();
                protocolEnum = ProtocolEnum.FILE;
            } catch (MalformedURLException e) {
                Log.e(TAG, "caught MalformedURLException in playing video from offline file source", e);
                Toast.makeText(getActivity(), "Can't load video from offline source, trying online playback", Toast.LENGTH_SHORT).show();
                contentUri = Uri.parse(video.getHlsUrl());
                currentPlayingHlsUrl = video.getHlsUrl();
                protocolEnum = ProtocolEnum.HTTP;
            }
        } else {
            contentUri = Uri.parse(video.getHlsUrl());
            currentPlayingHlsUrl = video.getHlsUrl();
            protocolEnum = ProtocolEnum.HTTP;

        }
    }

    private boolean userValidationFailed() {
        // The offline limit is checked before time tampering, so only its toast shows when both
        // apply; a true result blocks playback.
        if (AppUtils.isOfflineThresholdExceeded()) {
            Toast.makeText(getActivity(), "You need to be online for few minutes for data syncing and availing services further", Toast.LENGTH_SHORT).show();
            return true;
        } else if (AppUtils.isTimeTampered()) {
            handleTimeTamper();
            return true;
        }
        return false;
    }

    private boolean setPlayingOfflineVideo(Boolean playDownloaded, LectureDownloadStatus lectureDownloaded, LectureDownloadStatus lecture) {
        // True only when downloads are preferred, the lecture is downloaded, the same lecture is
        // the one playing and a player exists; the toast shows at most once per fragment.
        if (playDownloaded && lectureDownloaded != null && playingLecture != null && lecture.getLectureId().equals(playingLecture.getLectureId()) && player != null) {
            if (playingDownloadedMessageShown == false) {
                playingDownloadedMessageShown = true;
                try {
                    Toast.makeText(getActivity(), "Ignoring bitrate selection as one video is already downloaded, to change this go to settings", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the fullscreen icon and listener from the orientation the activity records. Portrait
     * hides the replay icon, and landscape shows it along with settings when online; both
     * visibility changes need the replay icon to exist.
     */
    public synchronized void invertFullScreenImage() {
        if (fullScreenImageViewNew != null) {
            if (ClassroomActivity.getOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && ClassroomActivity.getOrientation() != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                fullScreenImageViewNew.setImageResource(R.mipmap.fullscreen);
                fullScreenImageViewNew.setOnClickListener(fullScreenListener);
                if (replayImageView != null) {
                    replayImageView.setVisibility(View.GONE);
                    settingsImageView.setVisibility(View.VISIBLE);
                }
            } else {
                fullScreenImageViewNew.setImageResource(R.mipmap.afullscreen);
                fullScreenImageViewNew.setOnClickListener(smallScreenListener);
                if (replayImageView != null) {
                    replayImageView.setVisibility(View.VISIBLE);
                    if (!isOffline) {
                        settingsImageView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

    }

    /**
     * Delivered by the bus. At the end of the video (position at or beyond a positive duration)
     * the main icon becomes replay; otherwise it reflects isPlaying, and each case sends its click
     * event. It casts the host to ClassroomActivity.
     */
    @Subscribe
    public synchronized void onPlayPauseEvent(PlayPauseEvent playEvent) {

        ClassroomActivity classroom = ((ClassroomActivity) getActivity());
        if (player != null && player.getCurrentPosition() > 0 && player.getCurrentPosition() >= player.getDuration() && player.getDuration() > 0) {
            Properties properties = new Properties().putValue("LECTURE_NAME", playingLecture.getLectureName());
            SegmentIOUtils.sendClickEvent(classroom, "classroom", "click-replay-video", properties);
            mainPlayPauseImageView.setImageResource(R.mipmap.replay);
        } else {
            if (playEvent.isPlaying) {
                Properties properties = new Properties().putValue("LECTURE_NAME", playingLecture.getLectureName());
                SegmentIOUtils.sendClickEvent(classroom, "classroom", "click-play-video", properties);
                mainPlayPauseImageView.setImageResource(R.mipmap.main_pause_button);
            } else {
                Properties properties = new Properties().putValue("LECTURE_NAME", playingLecture.getLectureName());
                SegmentIOUtils.sendClickEvent(classroom, "classroom", "click-pause-video", properties);
                mainPlayPauseImageView.setImageResource(R.mipmap.main_play_button);
            }
        }
        // Reapplies the white tint to the captured play/pause icon, since the controller changes
        // its image on each toggle.
        if (playPauseImageView != null && playPauseImageView.getDrawable() != null) {
            Drawable drawable = playPauseImageView.getDrawable();
            drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
        }
    }

    private synchronized void releasePlayer(boolean shouldOpen) {
        try {


            if (player != null) {
                // true keeps the current position for the next player, false resets it to 0; with
                // no player, playerPosition is left as it was.
                playerPosition = shouldOpen ? player.getCurrentPosition() : 0l;
                player.release();
                player = null;
                // The player field is cleared before the logger session ends; any exception in
                // these steps is logged instead of propagated.
                eventLogger.endSession();
                eventLogger = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "caught exception", e);
        }
    }

    // User controls

    private synchronized void configureSubtitleView() {
        // Picks the system caption style and scales the size by the user's font scale on API 19
        // and up; older versions use the default style.
        CaptionStyleCompat captionStyle;
        float captionTextSize = getCaptionFontSize();
        if (Util.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            captionStyle = getUserCaptionStyleV19();
            captionTextSize *= getUserCaptionFontScaleV19();
        } else {
            captionStyle = CaptionStyleCompat.DEFAULT;
        }
    }

    private synchronized float getCaptionFontSize() {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        // Takes the larger of the minimum subtitle size and 5.33% of the shorter screen side, so
        // small screens still get readable captions.
        return Math.max(getResources().getDimension(R.dimen.subtitle_minimum_font_size),
                CAPTION_LINE_HEIGHT_RATIO * Math.min(displaySize.x, displaySize.y));
    }

    @TargetApi(19)
    private synchronized float getUserCaptionFontScaleV19() {
        CaptioningManager captioningManager =
                (CaptioningManager) getActivity().getSystemService(Context.CAPTIONING_SERVICE);
        return captioningManager.getFontScale();
    }

    @TargetApi(19)
    private synchronized CaptionStyleCompat getUserCaptionStyleV19() {
        CaptioningManager captioningManager =
                (CaptioningManager) getActivity().getSystemService(Context.CAPTIONING_SERVICE);
        return CaptionStyleCompat.createFromCaptionStyle(captioningManager.getUserStyle());
    }

    private synchronized void toggleControlsVisibility() {
        // Hiding also hides the debug controls; showing goes through showControls so both use the
        // same timeout.
        if (mediaController.isShowing()) {
            mediaController.hide();
            debugRootView.setVisibility(View.GONE);
        } else {
            showControls();
        }
    }

    private synchronized void showControls() {
        try {
            // Shows the bar for controlVisibleTimeout ms; failures are logged instead of thrown.
            mediaController.show(controlVisibleTimeout);
            debugRootView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(TAG, "caught exception", e);
        }
    }

    /**
     * Does no background work; its only effect is that onPostExecute runs on the main thread and
     * toggles the hidden play/pause button once the current main-thread work is done.
     */
    class PlayPauseThreadListener extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            changePlayIconOfPlayer();
        }
    }
}
