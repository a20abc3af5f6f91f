/*
 * Plays a lecture's HLS video in a VideoView subclass and restyles the stock MediaController
 * around it. A PlayVideoEvent from the application bus, delivered only between onResume and
 * onPause, reaches playVideo. playVideo runs offline and clock checks, then starts a
 * SignedUrlFetcherAsyncTask, whose main-thread half binds the URL, listeners and a rebuilt
 * controller bar. MyVideoView reports the position it leaves to PlayerEventsHandler on pause and
 * seek, and keeps the central play/pause image in step. The shared fields are player (set on
 * prepare, cleared on error), mediaController (replaced per video) and icon views created once and
 * reused. A separate TimeFetcherAsyncTask compares the device clock with the server's after the
 * user returns from date settings.
 */
package com.evlazo.screens.classroom.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.events.PlayPauseEvent;
import com.evlazo.events.PlayVideoEvent;
import com.evlazo.exoplayer.custom.PlayerEventsHandler;
import com.evlazo.models.Video;
import com.evlazo.models.classroom.Lecture;
import com.evlazo.models.professor.Classroom;
import com.evlazo.screens.classroom.activity.ClassroomActivity;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.Device;
import com.evlazo.utils.HttpAgent;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.UrlConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Fragment for playing video
 */
public class CourseVideoFragmentVideoView extends Fragment {
    /**
     * TAG names the Android log tag, the SLF4J logger and its marker, so both logging paths appear
     * under the class's simple name.
     */
    private static final String TAG = CourseVideoFragmentVideoView.class.getSimpleName();
    private static final Marker MARKER = MarkerFactory.getMarker(TAG);
    private static final Logger LOGGER = LoggerFactory.getLogger(TAG);

    /**
     * Holds the latest setup task so that playVideo and onPause can cancel it; a cancelled task
     * returns from onPostExecute before touching any view.
     */
    private SignedUrlFetcherAsyncTask signedUrlFetcherAsyncTask;
    private View mRootView;
    private View playerView;
    private FrameLayout videoViewFrameLayout;
    private ImageView mainPlayPauseImageView;
    private ProgressBar videoLoadingProgressBar;
    /**
     * Built in onCreateView and added to the frame in code because the subclass overrides start,
     * pause and seekTo to report positions.
     */
    private MyVideoView myVideoView;
    /**
     * These icons are created on the first successful setup and reused for later videos; each is
     * detached from its old parent before being added to a new controller row.
     */
    private ImageView playPauseImageView = null;
    private ImageView fullScreenImageViewNew = null;
    private ImageView replayImageView = null;
    private ImageView settingsImageView = null;
    private View.OnClickListener settingsImageViewOnClickListener;
    private View.OnClickListener fullScreenListener = null;
    private View.OnClickListener smallScreenListener = null;
    private View.OnClickListener replayOnClickListener = null;
    /**
     * A new controller is created on every successful setup; hideMediaController acts on whichever
     * one is current.
     */
    private MediaController mediaController = null;
    /**
     * The MediaPlayer passed to onPrepared. It is null before the first prepare and after a
     * playback error, which disables replay and makes getVideoTime return 0.
     */
    private MediaPlayer player = null;
    /**
     * Position in milliseconds that a setup seeks to when its seek flag is true.
     */
    private int playerPosition;
    private LectureDownloadStatus playingLecture;
    /**
     * Set through setIsOffline; while true, the settings icon is kept hidden by
     * invertFullScreenImage and is not shown by setup in landscape.
     */
    private boolean isOffline;
    private Video playingVideo;

    private TimeFetcherAsyncTask timeSyncAsyncTask;
    private View courseView;

    private Classroom classroom;

    /**
     * Links the date-settings activity started by startTimeSettingsActivity to the branch in
     * onActivityResult that begins a time check.
     */
    private static final int timeActivityRequestCode = 111;

    public CourseVideoFragmentVideoView() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_course_video_fragment_video_view, container, false);

        videoLoadingProgressBar = (ProgressBar) mRootView.findViewById(R.id.video_loader);
        // SRC_IN keeps the spinner's alpha shape and replaces its colour with white.
        videoLoadingProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
        playerView = mRootView.findViewById(R.id.player);

        mainPlayPauseImageView = (ImageView) mRootView.findViewById(R.id.play_pause_main_button);
        videoViewFrameLayout = (FrameLayout) mRootView.findViewById(R.id.frame_layout);
        myVideoView = new MyVideoView(getActivity());
        videoViewFrameLayout.addView(myVideoView);
        courseView = mRootView.findViewById(R.id.spinner_progress_bar);

        return mRootView;
    }

    /**
     * Sets up one playback. onPreExecute shows the loader and stops what is playing.
     * doInBackground unpacks four positional params in order (id string, Video, Boolean seek flag,
     * LectureDownloadStatus) and reads the HLS URL. onPostExecute binds everything on the main
     * thread. The param order must match the executeOnExecutor call in playVideo, or a cast fails
     * in the background.
     */
    private class SignedUrlFetcherAsyncTask extends AsyncTask<Object, Void, Boolean> {
        private String videoId;
        private Video video;
        private Boolean seek;
        private String url;
        /**
         * Shadows the fragment field of the same name; the controller icons are tagged with this
         * task's copy.
         */
        private LectureDownloadStatus playingLecture;

        @Override
        protected void onPreExecute() {
            videoLoadingProgressBar.setVisibility(View.VISIBLE);
            myVideoView.stopPlayback();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            videoId = (String) params[0];
            video = (Video) params[1];
            seek = (Boolean) params[2];
            playingLecture = (LectureDownloadStatus) params[3];
            // No network call is made; the URL comes straight from the Video, and true is returned
            // whenever the casts and getHlsUrl succeed.
            url = video.getHlsUrl();
            return true;
        }


        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // playVideo and onPause cancel the old task before replacing it, so this early return
            // stops a stale setup from overwriting a newer one.
            if (isCancelled()) {
                return;
            }
            if (aBoolean == null)
                return;
            if (aBoolean) {
                try {
                    // Anchoring places the bar over the video. setMediaPlayer makes the
                    // controller's buttons call MyVideoView's overridden start, pause and seekTo.
                    mediaController = new MediaController(getActivity());
                    mediaController.setAnchorView(myVideoView);
                    mediaController.setMediaPlayer(myVideoView);
                    myVideoView.setMediaController(mediaController);
                    myVideoView.setVideoURI(Uri.parse(url));
                    myVideoView.requestFocus();
                    // The seek is issued before preparation; with the flag false, playback starts
                    // from the beginning.
                    if (seek)
                        myVideoView.seekTo(playerPosition);

                    // On prepare the loader is hidden and playback starts, which also flips the
                    // central image to pause through MyVideoView.start. player and playingVideo
                    // are published only now, so replay and getVideoTime see a player that is
                    // ready.
                    myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            videoLoadingProgressBar.setVisibility(View.GONE);
                            myVideoView.start();
                            player = mediaPlayer;
                            playingVideo =  video;
                            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                @Override
                                public void onSeekComplete(MediaPlayer mp) {
                                }
                            });
                        }
                    });

                    myVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {

                            // Records the final position through the same PlayerEventsHandler hook
                            // that pause and seek use.
                            PlayerEventsHandler.enterEndTime((long) mp.getCurrentPosition());
                        }
                    });

                    myVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            LOGGER.error(MARKER, "caught exception in video playback (OnErrorListener) what  = "+what+" extra = "+extra);
                            // Returning true below marks the error as handled, so VideoView
                            // neither shows its own error dialog nor calls the completion
                            // listener.
                            player = null;
                            // Only MEDIA_ERROR_UNKNOWN shows a toast, and the non-baseline message
                            // is shown only outside production.
                            if(what==MediaPlayer.MEDIA_ERROR_UNKNOWN){
                                if (video.getProfile().equals("baseline")) {
                                    Toast.makeText(getActivity(), "Failed to play video", Toast.LENGTH_SHORT).show();
                                }else {
                                    if(!UrlConstants.isProduction())
                                    Toast.makeText(getActivity(), "Failed to play video,auto fixing the problem", Toast.LENGTH_SHORT).show();
                                }
                            }
                            return true;
                        }
                    });
                    // The two fullscreen listeners are created once; each click only swaps one for
                    // the other on the icon, while the icon's image is refreshed by
                    // invertFullScreenImage from the activity's orientation.
                    if (fullScreenListener == null)
                        fullScreenListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fullScreenImageViewNew.setOnClickListener(smallScreenListener);
                            }
                        };
                    if (smallScreenListener == null)
                        smallScreenListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fullScreenImageViewNew.setOnClickListener(fullScreenListener);
                            }
                        };
                    if (replayOnClickListener == null)
                        replayOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (player != null) {
                                    // Jumps back 30000 ms, clamped at 0. At 12000 ms, max(0,
                                    // -18000) gives 0; at 95000 ms it seeks to 65000. Going
                                    // through myVideoView.seekTo also records the position left
                                    // behind.
                                    myVideoView.seekTo(Math.max(0, player.getCurrentPosition() - 30000));
                                }
                            }
                        };
                    if (settingsImageViewOnClickListener == null)
                        settingsImageViewOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (player != null) {
                                    Lecture l = (Lecture) v.getTag();
                                }
                            }
                        };

                    // Built only once. In landscape or reverse landscape the icon gets the
                    // afullscreen image with smallScreenListener; in any other orientation it gets
                    // the fullscreen image with fullScreenListener. Padding is given in dp so
                    // spacing holds across screen densities.
                    if (fullScreenImageViewNew == null) {
                        fullScreenImageViewNew = new ImageView(getActivity());
                        if (ClassroomActivity.getOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || ClassroomActivity.getOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                            fullScreenImageViewNew.setImageResource(R.mipmap.afullscreen);
                            fullScreenImageViewNew.setOnClickListener(smallScreenListener);
                        } else {
                            fullScreenImageViewNew.setImageResource(R.mipmap.fullscreen);
                            fullScreenImageViewNew.setOnClickListener(fullScreenListener);
                        }
                        fullScreenImageViewNew.setPadding(Device.convertDpToPixel(10), Device.convertDpToPixel(5), Device.convertDpToPixel(10), Device.convertDpToPixel(5));
                    }
                    if (settingsImageView == null) {
                        settingsImageView = new ImageView(getActivity());
                        settingsImageView.setPadding(Device.convertDpToPixel(10), 0, Device.convertDpToPixel(10), 0);
                        settingsImageView.setImageResource(R.mipmap.settings);
                        settingsImageView.setOnClickListener(settingsImageViewOnClickListener);
                    }
                    if (replayImageView == null) {
                        replayImageView = new ImageView(getActivity());
                        replayImageView.setPadding(Device.convertDpToPixel(10), 0, Device.convertDpToPixel(10), 0);
                        replayImageView.setImageResource(R.mipmap.replay);
                    }
                    // In portrait, replay and settings are hidden. In landscape, replay is shown
                    // and settings is made visible only when online; otherwise its visibility is
                    // left as it was.
                    if (ClassroomActivity.getOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || ClassroomActivity.getOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        replayImageView.setVisibility(View.VISIBLE);
                        if(!isOffline)
                            settingsImageView.setVisibility(View.VISIBLE);

                    }
                    else {
                        replayImageView.setVisibility(View.GONE);
                        settingsImageView.setVisibility(View.GONE);
                    }
                    // Tagging the icon with the lecture lets a click handler read which lecture is
                    // playing.
                    fullScreenImageViewNew.setTag(playingLecture);

                    // Mirrors the controller onto the large central button: it is shown when the
                    // controller attaches, unless the loader is still visible, and hidden when the
                    // controller detaches.
                    mediaController.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                            if (videoLoadingProgressBar.getVisibility() != View.VISIBLE)
                                mainPlayPauseImageView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                            mainPlayPauseImageView.setVisibility(View.GONE);
                        }
                    });

                    try {
                        // mediaController ui changes
                        ViewGroup playerUI = ((ViewGroup) ((ViewGroup) mediaController.getChildAt(0)).getChildAt(0));
                        playPauseImageView = (ImageView) playerUI.getChildAt(2);
                        // The stock button is taken out and its row hidden, but it is kept in
                        // playPauseImageView so that the central button can forward clicks to it
                        // and reuse its toggle logic.
                        playerUI.removeView(playPauseImageView);

                        playerUI.setVisibility(View.GONE);
                        mainPlayPauseImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                playPauseImageView.performClick();
                            }
                        });

                    } catch (Exception e) {
                        Log.e(TAG, "caught exception while RECOLORING", e);
                    }
                    try {

                        // The second child of the controller's root is taken as the progress row,
                        // with time text, seek bar and time text at indexes 0, 1 and 2.
                        LinearLayout uiControl1 = (LinearLayout) ((ViewGroup) mediaController.getChildAt(0)).getChildAt(1);
                        uiControl1.setGravity(Gravity.CENTER);


                        TextView currentTimeTextView = (TextView) uiControl1.getChildAt(0);
                        SeekBar seekBar = (SeekBar) uiControl1.getChildAt(1);
                        TextView remainingTimeTextView = (TextView) uiControl1.getChildAt(2);
                        currentTimeTextView.setTextColor(getResources().getColor(R.color.white));
                        remainingTimeTextView.setTextColor(getResources().getColor(R.color.white));

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER;

                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params2.gravity = Gravity.CENTER;
                        // Weight 1 lets the seek bar take the row's leftover width, while the
                        // labels and the added icons wrap their content.
                        params2.weight = 1f;

                        currentTimeTextView.setLayoutParams(params);
                        // Right and bottom padding are copied from left and top, so each label is
                        // padded evenly.
                        currentTimeTextView.setPadding(currentTimeTextView.getPaddingLeft(), currentTimeTextView.getPaddingTop(), currentTimeTextView.getPaddingLeft(), currentTimeTextView.getPaddingTop());
                        remainingTimeTextView.setLayoutParams(params);
                        remainingTimeTextView.setPadding(remainingTimeTextView.getPaddingLeft(), remainingTimeTextView.getPaddingTop(), remainingTimeTextView.getPaddingLeft(), remainingTimeTextView.getPaddingTop());

                        seekBar.setLayoutParams(params2);
                        //add fullScreenImageView


                        if (fullScreenImageViewNew != null) {
                            ViewGroup fullImageViewParent = (ViewGroup) fullScreenImageViewNew.getParent();
                            if (fullImageViewParent != null) {
                                fullImageViewParent.removeView(fullScreenImageViewNew);
                            }
                        }

                        if (replayImageView != null) {
                            ViewGroup replayViewParent = (ViewGroup) replayImageView.getParent();
                            if (replayViewParent != null) {
                                replayViewParent.removeView(replayImageView);
                            }
                        }
                        if (settingsImageView != null) {
                            ViewGroup settingsParent = (ViewGroup) settingsImageView.getParent();
                            if (settingsParent != null) {
                                settingsParent.removeView(settingsImageView);
                            }
                        }

                        settingsImageView.setTag(playingLecture);
                        // The add order sets the left-to-right order after the time label: replay,
                        // settings, fullscreen.
                        uiControl1.addView(replayImageView);
                        uiControl1.addView(settingsImageView);
                        uiControl1.addView(fullScreenImageViewNew);


                        seekBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.text_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                        seekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
                        // SeekBar.getThumb exists from API 16, hence the version check. The nested
                        // try keeps a failure here from skipping nothing else, since it is the
                        // last step of the block.
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                seekBar.getThumb().setColorFilter(getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "caught exception while CHANGING media controller ui", e);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "caught exception while CHANGING media controller ui", e);
                    }
                    // Attached outside the styling try, so replay and settings keep working even
                    // if the restyling threw before the icons were added.
                    replayImageView.setOnClickListener(replayOnClickListener);
                    settingsImageView.setOnClickListener(settingsImageViewOnClickListener);


                } catch (Exception e) {
                    LOGGER.error(MARKER, "Video playback failed", e);
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Video playback failed", Toast.LENGTH_SHORT).show();
                }

            } else {
                LOGGER.error(MARKER, "failed to load video false returned from background");
                Toast.makeText(getActivity(), "Failed to load video", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * start and pause update the central image through onPlayPauseEvent. pause and seekTo first
     * pass the current position to PlayerEventsHandler.enterEndTime, so every stop or jump is
     * recorded with the position it left.
     */
    private class MyVideoView extends VideoView {

        private MyVideoView(Context context) {
            super(context);
        }

        @Override
        public void start() {
            onPlayPauseEvent(new PlayPauseEvent(true));
            super.start();
        }

        @Override
        public void pause() {
            PlayerEventsHandler.enterEndTime((long) getCurrentPosition());
            onPlayPauseEvent(new PlayPauseEvent(false));
            super.pause();
        }

        @Override
        public void seekTo(int msec) {
            PlayerEventsHandler.enterEndTime((long) getCurrentPosition());
            super.seekTo(msec);
        }

        @Override
        public void stopPlayback() {
            super.stopPlayback();
        }

        @Override
        public boolean isPlaying() {
            return super.isPlaying();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Pending tasks are cancelled first so their onPostExecute returns early. The position is
        // then recorded here, and again inside MyVideoView.pause.
        if (signedUrlFetcherAsyncTask != null)
            signedUrlFetcherAsyncTask.cancel(true);
        if (timeSyncAsyncTask != null) {
            timeSyncAsyncTask.cancel(true);
        }
        if (myVideoView != null && myVideoView.isPlaying()) {
            PlayerEventsHandler.enterEndTime((long) myVideoView.getCurrentPosition());
            myVideoView.pause();
        }
        super.onPause();
        // Pairs with the register in onResume, so PlayVideoEvents reach this fragment only while
        // it is resumed.
        MainApplication.BUS.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainApplication.BUS.register(this);
    }

    /**
     * Playback from the bus always starts without a seek, because reloadVideo is false.
     */
    @Subscribe
    public synchronized void onPlayVideoEvent(PlayVideoEvent playVideoEvent) {
        playVideo(playVideoEvent.getLecture(), playVideoEvent.getVideo(), false);
    }

    /**
     * Current position in milliseconds from the prepared player; it is 0 before the first prepare
     * or after an error.
     */
    public long getVideoTime() {
        return (player !=null)?player.getCurrentPosition() : 0;
    }

    /**
     * The guards run in order: a null lecture or video returns quietly, an exceeded offline
     * threshold shows a toast, and a tampered clock goes to handleTimeTamper; none of these starts
     * playback. Otherwise the course view is swapped for the player, the loader is shown and a
     * fresh setup task runs on the thread pool rather than the serial default.
     */
    private synchronized void playVideo(LectureDownloadStatus lecture, Video video, boolean reloadVideo) {
        if (lecture == null) {
            return;
        } else if (video == null) {
            return;
        } else if (AppUtils.isOfflineThresholdExceeded()) {
            Toast.makeText(getActivity(), "You need to be online for few minutes for data syncing and availing services further", Toast.LENGTH_SHORT).show();
            return;
        } else if (AppUtils.isTimeTampered()) {
            handleTimeTamper();

        } else {
            playingLecture = lecture;
            courseView.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);
            videoLoadingProgressBar.setVisibility(View.VISIBLE);

            // Cancelling first makes the older task's onPostExecute return early, so only the
            // latest video gets bound.
            if (signedUrlFetcherAsyncTask != null) {
                signedUrlFetcherAsyncTask.cancel(true);
            }

            signedUrlFetcherAsyncTask = new SignedUrlFetcherAsyncTask();
            // reloadVideo becomes the task's seek flag; the argument order must match the indexes
            // read in doInBackground.
            signedUrlFetcherAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(video.getId()), video, reloadVideo, playingLecture);
        }
    }

    private void handleTimeTamper() {
    }

    /**
     * Hide the {@link MediaController}
     */
    public synchronized void hideMediaController() {
        // mediaController is null until the first successful setup.
        if (mediaController != null) {
            mediaController.hide();
        }
    }

    private void startTimeSettingsActivity() {
        // Opens the system date settings; the result comes back in onActivityResult under this
        // request code.
        startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), timeActivityRequestCode);
    }

    /**
     * Only the request code is compared, so any result, including a cancelled one, starts a time
     * check. The empty-string argument is not read by doInBackground.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check which request we're responding to
        if (requestCode == timeActivityRequestCode) {
            timeSyncAsyncTask = new TimeFetcherAsyncTask();
            timeSyncAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    public void setIsOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }

    /**
     * Checks the device clock against the server's epoch time. onPreExecute shows a notice,
     * doInBackground fetches and compares, and onPostExecute toasts the resulting message unless
     * the task was cancelled.
     */
    public class TimeFetcherAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            Toast.makeText(getActivity(), "Validating time from our server", Toast.LENGTH_SHORT).show();
        }

        @Override
        public String doInBackground(String... params) {
            String epochTimeStr = HttpAgent.get(UrlConstants.GET_EPOCH_TIME, getActivity());
            if (epochTimeStr != null) {
                try {
                    Long epochTimeInSeconds = Long.parseLong(epochTimeStr);
                    // Drift of up to 1200 seconds either way is accepted. With server 1000000 and
                    // device 1001100 the gap is 1100, which passes; with device 1001500 the gap is
                    // 1500, which fails. A non-numeric body, including one with surrounding
                    // whitespace, goes to the catch.
                    if (Math.abs(epochTimeInSeconds - Device.getCurrentTimeSecs()) <= 1200L) {
                        return "Time corrected, you may watch the content now";
                    } else {
                        return "It seems like your time is still not correct";
                    }
                } catch (Exception e) {
                    Log.e(TAG, "caught exception in parsing epoch time received from server", e);
                    return "Error in parsing time, please report it";
                }
            } else {
                // A null response from HttpAgent.get means the fetch gave nothing to parse.
                return "Some problem occurred, try again";
            }
        }


        @Override
        public void onPostExecute(String message) {
            if (isCancelled()) {
                return;
            }
            if (message == null)
                return;

            // Wrapped so that a failure to toast, for example once the fragment has lost its
            // activity, is logged instead of crashing.
            try {
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Log.e(TAG, "caught exception in toasting time sync message", e);
            }
        }
    }

    /**
     * Called from outside after orientation changes. It reapplies the image-and-listener pair
     * chosen at creation, and sets settings visibility from isOffline alone, whatever the
     * orientation. It does nothing before the first setup has built the icon.
     */
    public synchronized void invertFullScreenImage() {
        if (fullScreenImageViewNew != null) {
            if (ClassroomActivity.getOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || ClassroomActivity.getOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                fullScreenImageViewNew.setImageResource(R.mipmap.afullscreen);
                fullScreenImageViewNew.setOnClickListener(smallScreenListener);
            } else {
                fullScreenImageViewNew.setImageResource(R.mipmap.fullscreen);
                fullScreenImageViewNew.setOnClickListener(fullScreenListener);
            }
            if (!isOffline)
                settingsImageView.setVisibility(View.VISIBLE);
            else
                settingsImageView.setVisibility(View.GONE);

        }
    }

    /**
     * Called directly by MyVideoView's start and pause rather than through the bus. It locks on
     * the fragment like the other synchronized methods here.
     */
    public synchronized void onPlayPauseEvent(PlayPauseEvent playEvent) {
        if (playEvent.isPlaying()) {
            mainPlayPauseImageView.setImageResource(R.mipmap.main_pause_button);
        } else {
            mainPlayPauseImageView.setImageResource(R.mipmap.main_play_button);
        }
    }
}
