/*
 * Shows a classroom's chapters and lectures in an expandable list and drives playing, downloading
 * and quality switching for them. onCreateView starts two parallel tasks. VideoLoaderAsyncTask
 * marks videos as fetched and wakes threads waiting on TAG. CourseFetcherAsyncTask loads the
 * classroom from the local database or saves the server copy with section and lecture order, then
 * builds the list through updateViewAfterFetchingData. Lecture taps fetch streams and notes over
 * HTTP and post play events on the application bus. Download taps go through the storage
 * permission, a stream fetch, a quality dialog and a saved download row before DownloadService
 * starts. A static main-thread handler and a single-thread executor, both created in onAttach,
 * carry download progress and bandwidth-based auto switching.
 */
package com.evlazo.screens.classroom.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer.custom.BandWidthEvent;
import com.segment.analytics.Properties;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.ChapterDownloaded;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.DownloadState;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.events.LectureDownloadCancelEvent;
import com.evlazo.events.LectureDownloadStatsEvent;
import com.evlazo.events.LectureDownloadStatusUpdateEvent;
import com.evlazo.events.PlayVideoEvent;
import com.evlazo.events.RequestPlayVideoEvent;
import com.evlazo.events.ShowVideoSettingsDialogEvent;
import com.evlazo.events.SwitchVideoEvent;
import com.evlazo.models.Video;
import com.evlazo.models.accessLog.AccessLog;
import com.evlazo.models.classroom.ClassroomResponse;
import com.evlazo.models.classroom.LectureVideoNotesResponse;
import com.evlazo.models.user.UserImage;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.classroom.activity.ClassroomActivity;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.screens.classroom.adapter.ClassroomExpandableAdapter;
import com.evlazo.screens.classroom.adapter.LectureItemViewHolder;
import com.evlazo.screens.classroom.contract.DownloadableViewHolder;
import com.evlazo.screens.classroom.contract.OnDownloadClickListener;
import com.evlazo.screens.classroom.contract.OnShowSettingsDialog;
import com.evlazo.screens.classroom.contract.UpdateOnVisibleListener;
import com.evlazo.screens.classroom.fragment.preferences.ViewPlanDialog;
import com.evlazo.screens.classroom.service.DownloadService;
import com.evlazo.screens.classroom.video.CourseVideoFragment;
import com.evlazo.screens.classroom.video.CourseVideoFragmentVideoView;
import com.evlazo.screens.pricingPlan.activity.PricingPlansActivity;
import com.evlazo.services.AccessLogService;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.Device;
import com.evlazo.utils.HttpAgent;
import com.evlazo.utils.ImageUtil;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.UrlConstants;
import com.evlazo.videoSettings.OnVideoSelectionCompleteListener;
import com.evlazo.videoSettings.SelectVideoFragment;
import com.evlazo.videoSettings.VideoSelectionAlgorithm;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ClassroomLecturesFragment extends Fragment implements OnDownloadClickListener, OnVideoSelectionCompleteListener, OnShowSettingsDialog, UpdateOnVisibleListener {
    /**
     * Request code given to SelectVideoFragment when the dialog comes from the player;
     * onPositiveButtonClicked turns any code other than DOWNLOAD_SELECTION into a
     * SwitchVideoEvent.
     */
    public static final int PLAYER_VIDEO_SELECTION = 0;
    /**
     * Request code for the quality dialog opened from a download tap; onPositiveButtonClicked
     * answers it by saving a download row and starting DownloadService.
     */
    public static final int DOWNLOAD_SELECTION = 1;
    public static final String PROFESSOR_JSON_DATA = "professor_json_data";
    /**
     * Message code used when AutoSwitchRunnable sends a SwitchVideoEvent through
     * downloadEventHandler; handleMessage reads only msg.obj, so the code does not steer the
     * dispatch.
     */
    public static final int eventHandlerCode = 721;
    protected static final String COURSE = "course";
    /**
     * Besides logging, this static String is the monitor that VideoLoaderAsyncTask notifies, so
     * every instance of the fragment shares the same lock object.
     */
    protected static final String TAG = ClassroomLecturesFragment.class.getSimpleName();
    /**
     * Number of bandwidth samples AutoSwitchRunnable averages before it compares the average with
     * the playing bitrate; the count and the average both reset after each comparison.
     */
    protected static final int NUM_INSTANCES_THRESHOLD = 5;
    /**
     * Guards watchedLectureIds in addLectureIdToWatchedHashSet; getWatchedLectureIds hands out the
     * set itself without taking this lock.
     */
    public static ReentrantLock watchedLectureIdsLock = new ReentrantLock();
    /**
     * Static and shared by all instances; it is created in onAttach and set to null in onDetach,
     * so getDownloadEventHandler returns null while no fragment is attached.
     */
    protected static Handler downloadEventHandler;
    protected static HashSet<Long> watchedLectureIds = new HashSet<>();
    /**
     * Static running average of sampled bandwidth, written on the auto-switch thread and read by
     * getOptimuimVideo from any thread. It is 0 before the first sample and again after each
     * window of NUM_INSTANCES_THRESHOLD samples.
     */
    public static long averageBitrateInKbps = 0;  //in kbps
    protected View mRootView = null;
    /**
     * Keyed by the lecture id written as a decimal string, because
     * getValidFrameSizeVideoArrayListForLectureId looks it up with String.valueOf on a long id.
     */
    protected HashMap<String, ArrayList<Video>> lectureVideoHashMap = null;
    protected ProgressDialog progressDialog;
    /**
     * Volatile because VideoLoaderAsyncTask sets it on a pool thread while hasFetechedVideos reads
     * it from the caller's thread; ReloadAsyncTask clears it before loading again.
     */
    protected volatile boolean fetchedVideos = false;
    /**
     * Set from the activity intent's "isOffline" extra in onCreateView and cleared by
     * ReloadAsyncTask once a connection is found. When true, getClassroom skips the network and
     * AutoSwitchRunnable drops every sample.
     */
    protected Boolean isOffline = false;
    protected ClassroomExpandableAdapter mClassroomExpandableAdapter;
    /**
     * First taken from the activity in onCreateView, then replaced by CourseFetcherAsyncTask's
     * result and refreshed from the activity on each child click.
     */
    protected ClassroomDownloaded mClassroom;
    protected ExpandableListView mExpandableListView;
    protected String examSlug;
    protected FetchWatchedLectureDataAsyncTask fetchWatchedLectureDataAsyncTask;
    protected String imageUrl;
    protected VideoLoaderAsyncTask videoLoaderAsyncTask;
    protected ReloadAsyncTask reloadAsyncTask;
    protected CourseFetcherAsyncTask courseFetcherAsyncTask;
    protected ArrayList<Object> masterArrayList;
    protected Bundle bundle;
    protected String courseJsonString;
    ImageButton lectureList;
    TextView tvCurriculum;
    ImageButton downloadList;
    /**
     * Lecture id mapped to percent completed for lectures already in the download table, as
     * gathered by CourseFetcherAsyncTask.
     */
    HashMap<Long, Integer> downloadedLectures;
    /**
     * Count of bandwidth samples in the current averaging window, from 0 up to
     * NUM_INSTANCES_THRESHOLD. Only AutoSwitchRunnable changes it, on the single auto-switch
     * thread.
     */
    protected long numInstances = 0;
    View courseActionLayout;
    protected CourseVideoFragment courseVideoFragment;

    protected CourseVideoFragmentVideoView courseVideoFragmentVideoView;
    /**
     * A single-thread executor, so bandwidth samples are handled one at a time in arrival order
     * and the average and count never update concurrently.
     */
    protected ExecutorService autoSwitchExecutorService;
    /**
     * Passed as useStore to each CourseFetcherAsyncTask; while false, the stored classroom is read
     * only when the activity's copy has no sections.
     */
    protected boolean storeData = false;
    /**
     * Reacts only to NOT_ACCEPTABLE, which opens the multiple-login dialog; every other error code
     * is dropped without feedback.
     */
    protected ContextErrorListener videoErrorListener = new ContextErrorListener() {
        @Override
        public void handleError(int errorCode, String error) {
            switch (errorCode) {
                case NOT_ACCEPTABLE:

                    showTheVideError(error);
                    break;
            }

        }
    };

    /**
     * Handles the stream and notes reply requested by getLectureVideo. It writes into the
     * activity's current lecture, which getLectureVideo set just before the request, rather than
     * into a lecture captured at request time.
     */
    protected ResponseListener<LectureVideoNotesResponse> lectureVideoNotesResponseResponseListener = new ResponseListener<LectureVideoNotesResponse>() {

        @Override
        public void response(final LectureVideoNotesResponse responseObject) {
            // Under a concurrent-session restriction the dialog is shown and the streams and notes
            // are still stored and the notes refreshed, but no playback is requested.
            if (responseObject != null && responseObject.isConcurrentRestriction == true && getActivity() != null) {
                showTheVideError("Cannot playt this video");
                ClassroomActivity activity =  (ClassroomActivity)getActivity();
                LectureDownloadStatus lecture = activity.getLecture();
                if(lecture!=null){
                    lecture.videos = responseObject.getStreams();
                    lecture.notes = responseObject.getNotes();
                    activity.updateNotesForCurrentLecture();
                }


            } else if (responseObject != null && isAdded() && getActivity() != null) {

                // Normal reply: the streams and notes go onto the current lecture, then
                // requestVideoPlay posts a PlayVideoEvent with the "high" profile before the notes
                // view refreshes.
                ClassroomActivity activity =  (ClassroomActivity)getActivity();
                LectureDownloadStatus lecture = activity.getLecture();
                if(lecture!=null){
                    lecture.videos = responseObject.getStreams();
                    lecture.notes = responseObject.getNotes();
                    requestVideoPlay(new RequestPlayVideoEvent(lecture,"high") );
                    activity.updateNotesForCurrentLecture();
                }


            } else if (responseObject == null && isAdded()) {
                // A null reply only logs the lecture id, so the list and player keep their current
                // state.
                ClassroomActivity activity =  (ClassroomActivity)getActivity();
                LectureDownloadStatus lecture = activity.getLecture();
                if(lecture!=null){

                    AppUtils.log("LECTURE_NOTE", "stream not coming for :" + lecture.getLectureId());

                }



            }


        }
    };
    /**
     * Unused by this code.
     */
    protected boolean tourAdded = false;
    /**
     * Largest first-visible row position the scroll listener has seen; it only grows, because
     * smaller positions are ignored.
     */
    protected int firstVisibleListItem = 0;

    public static String getTAG() {
        return TAG;
    }


    public void setCourseVideoFragment(CourseVideoFragment courseVideoFragment) {
        this.courseVideoFragment = courseVideoFragment;
    }

    public void setCourseVideoFragmentVideoView(CourseVideoFragmentVideoView courseVideoFragmentVideoView) {
        this.courseVideoFragmentVideoView = courseVideoFragmentVideoView;
    }

    @Override
    public void onShowSettingsDialogClicked(ShowVideoSettingsDialogEvent showVideoSettingsDialogEvent) {
        onShowVideoSettingsDialogEvent(showVideoSettingsDialogEvent);
    }

    /**
     * Builds one AccessLog for the lecture with every numeric field set to 0. It sends the log as
     * JSON of the form {"accessLogs":[...]} in a POST to the access-log endpoint, and the reply is
     * ignored.
     */
    public void enterStartLogs(LectureDownloadStatus lecture, ClassroomDownloaded mClassroom){
        ArrayList <AccessLog> accessLogs = new ArrayList<>();
        AccessLog log = AccessLog.getInstance(lecture, mClassroom, 0, 0, 0, 0, getActivity());
        accessLogs.add(log);
        HashMap <String, ArrayList<AccessLog>> x = new HashMap<>();
        x.put("accessLogs", accessLogs);
        String json = JsonHandler.stringifyNormal(x);
        String url = UrlConstants.ACCESS_LOG_URL;
        SimpleHttpAgent<AccessLogService.AccessLogReply> replySimpleHttpAgent = new SimpleHttpAgent<AccessLogService.AccessLogReply>(getActivity(), url, new ResponseListener<AccessLogService.AccessLogReply>() {
            @Override
            public void response(AccessLogService.AccessLogReply responseOrbject) {

            }
        }, AccessLogService.AccessLogReply.class);
        replySimpleHttpAgent.post(json);

    }

    /**
     * Finds the next lecture the user may watch and loads it. It starts right after the current
     * lecture's position and walks forward through later chapters. This relies on sectionOrder and
     * lectureOrder matching list indexes, which CourseFetcherAsyncTask assigns from list
     * positions. When no later lecture qualifies, nothing happens.
     */
    public void playNextVideo(){
        ClassroomActivity activity = (ClassroomActivity)getActivity();
        LectureDownloadStatus lectureDownloadStatus = activity.getLecture();
        Log.d("LectureVid", lectureDownloadStatus.id + "<=>" + lectureDownloadStatus.getSectionId());
        int  groupPosition  = lectureDownloadStatus.sectionOrder;
        int  childPosition = lectureDownloadStatus.lectureOrder;
        ChapterDownloaded chapter;
        LectureDownloadStatus lecture;
        ClassroomDownloaded mClassroom = ((ClassroomActivity)getActivity()).getmClassroom();
        // Example: with sectionOrder 2 and lectureOrder 3, chapter 2 is scanned from index 4, then
        // chapter 3 and later chapters from index 0.
        for(int i = groupPosition; i < mClassroom.getChapters().size(); i++){
            chapter = mClassroom.getChapters().get(i);
            for(int j = (groupPosition == i)? childPosition + 1: 0; j < chapter.lectures.size(); j++){
                lecture = chapter.lectures.get(j);
                // A joined classroom makes every lecture eligible; otherwise only public lectures
                // are, and the first eligible one found is loaded.
                if(mClassroom.hasJoined || lecture.isPublic){
                    getLectureVideo(lecture);
                    return;

                }



            }


        }




    }

    /**
     * Sets the activity's current lecture before sending the request, because
     * lectureVideoNotesResponseResponseListener reads the activity's lecture when the reply
     * arrives.
     */
    public void getLectureVideo(LectureDownloadStatus lecture){
        ClassroomActivity activity = (ClassroomActivity)getActivity();
        activity.setLecture(lecture);
        // The list adapter exists only after CourseFetcherAsyncTask has finished, so before that
        // the highlight step is skipped and the request still goes out.
        if(mExpandableListView.getExpandableListAdapter() != null){
            mClassroomExpandableAdapter = (ClassroomExpandableAdapter) mExpandableListView.getExpandableListAdapter();
            mClassroomExpandableAdapter.setCurrentLecture(lecture);
        }
        Log.d("LectureVidFetch", lecture.id + "<=>" + lecture.getSectionId());
        // The lecture id is appended straight onto the base URL, for example id 57 gives
        // LECTURE_VIDEO_NOTES followed by "57".
        String url = UrlConstants.LECTURE_VIDEO_NOTES + lecture.id;
        SimpleHttpAgent<LectureVideoNotesResponse> sharedPreferencesPasswordPairSimpleHttpAgent = new SimpleHttpAgent<LectureVideoNotesResponse>(getActivity(), url, lectureVideoNotesResponseResponseListener, videoErrorListener, LectureVideoNotesResponse.class);
        sharedPreferencesPasswordPairSimpleHttpAgent.get();


    }

    /**
     * Opens the multiple-login dialog with its text from a string resource, the MUTIPLE_LOGIN
     * request code and OK/CANCEL labels.
     */
    private void showTheVideError(String error) {
        ViewPlanDialog.checkAndShow(getActivity().getSupportFragmentManager(), getActivity().getString(R.string.user_crossed_allowed_login_limit),"Mutiple Login" , ClassroomActivity.MUTIPLE_LOGIN, null, "OK", "CANCEL", false);
    }

    /**
     * Pulls the activity's current classroom into the adapter and redraws the list. It does
     * nothing before the adapter is built or while the fragment is not added.
     */
    public void updateLectureList(){

        if(mClassroomExpandableAdapter != null && isAdded()){
            ClassroomActivity activity = (ClassroomActivity)getActivity();
            ClassroomDownloaded downloaded = activity.getmClassroom();
            mClassroomExpandableAdapter.updateClassroom(downloaded);
            mClassroomExpandableAdapter.notifyDataSetChanged();

        }

    }

    public void resetAdapter(){

    }

    @Override
    public void onViewVisible() {
        updateLectureList();
    }

    /**
     * Auto quality switching applies only to streamed playback; a local FILE protocol returns at
     * once. Otherwise each bandwidth sample is queued on the auto-switch executor together with
     * the lecture playing at that moment.
     */
    public void onBandWidthEvent(BandWidthEvent bandWidthEvent) {


        if (courseVideoFragment != null && bandWidthEvent != null) {

            if (courseVideoFragment.getProtocolEnum() == CourseVideoFragment.ProtocolEnum.FILE
                    ) {
                return;
            }
            // The executor is null until onAttach has run, and any sample arriving before then is
            // dropped.
            if (autoSwitchExecutorService != null) {
                autoSwitchExecutorService.submit(new AutoSwitchRunnable(bandWidthEvent.getCurrentAvailableBandWidthInKbps(), courseVideoFragment.getPlayingLecture()));
            }


        }

    }

    /**
     * Returns null while no instance is attached, so callers must check before posting.
     */
    public static Handler getDownloadEventHandler() {
        return downloadEventHandler;
    }

    public static HashSet<Long> getWatchedLectureIds() {
        return watchedLectureIds;
    }

    /**
     * The int id is widened to long so it matches the Long values in the set.
     */
    public static void addLectureIdToWatchedHashSet(int id) {
        try {
            watchedLectureIdsLock.lock();
            watchedLectureIds.add((long) id);
        } finally {
            watchedLectureIdsLock.unlock();
        }
    }

    /**
     * Creates the auto-switch executor and the shared main-thread handler before the superclass
     * attach, so both exist before any lifecycle callback that follows.
     */
    @Override
    public void onAttach(Activity activity) {
        autoSwitchExecutorService = Executors.newSingleThreadExecutor();
        // Receives the download service's progress events and the auto switcher's events on the
        // main thread and hands them to the bus, where the lecture rows and the player listen. A
        // killed download (status 6) was cancelled or deleted, and its row is already reset.
        downloadEventHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Progress statistics are turned into LectureDownloadStatusUpdateEvent with only
                // the lecture id and percent; every other non-null object is forwarded to the bus
                // unchanged.
                if (msg.obj instanceof LectureDownloadStatsEvent) {
                    LectureDownloadStatsEvent event = (LectureDownloadStatsEvent) msg.obj;
                    if (event.getStatus() != 6) {
                        MainApplication.BUS.post(new LectureDownloadStatusUpdateEvent(event.getLectureId(), event.getPercent()));
                    }
                } else if (msg.obj != null) {
                    MainApplication.BUS.post(msg.obj);
                }
            }
        };
        super.onAttach(activity);
    }

    /**
     * Stops the auto-switch executor from a short-lived helper thread, so waiting up to 50 ms for
     * termination does not block the main thread. shutdownNow interrupts a running
     * AutoSwitchRunnable.
     */
    @Override
    public void onDetach() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    autoSwitchExecutorService.shutdownNow();
                    autoSwitchExecutorService.awaitTermination(50, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    //ignore
                }
            }
        });
        // Lets the single submitted shutdown job run and then ends the helper thread.
        executor.shutdown();
        // Clearing the static handler affects every instance. AutoSwitchRunnable checks it for
        // null before it posts a switch.
        downloadEventHandler = null;
        // Each background task is cancelled with interruption so its onPostExecute is skipped and
        // it no longer updates this fragment after detach.
        if (fetchWatchedLectureDataAsyncTask != null)
            fetchWatchedLectureDataAsyncTask.cancel(true);
        if (reloadAsyncTask != null)
            reloadAsyncTask.cancel(true);
        if (videoLoaderAsyncTask != null)
            videoLoaderAsyncTask.cancel(true);
        if (courseFetcherAsyncTask != null)
            courseFetcherAsyncTask.cancel(true);
        super.onDetach();
    }

    public String getCourseJsonString() {
        return courseJsonString;
    }

    public boolean hasFetechedVideos() {
        return fetchedVideos;
    }

    /**
     * Picks the video to play for a lecture and profile. The "play_base_line" preference forces
     * the "baseline" profile. A null lecture gets a fixed manifest stream, and a lecture without
     * videos gets null. Otherwise VideoSelectionAlgorithm chooses using the current
     * averageBitrateInKbps, which is 0 before any bandwidth sample.
     */
    public Video getOptimuimVideo(LectureDownloadStatus lecture, String profile) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Boolean playBaseLine = sharedPreferences.getBoolean("play_base_line", false);
        if (playBaseLine == true)
            profile = "baseline";

        Video videoToPlay = null;
        if (lecture == null) {
            videoToPlay = new Video("http://content.jwplatform.com/manifests/vM7nH0Kl.m3u8");
        } else {
            ArrayList<Video> videos = lecture.getVideos();
            if (videos == null || videos.size() == 0) {


            } else {
                // The selection algorithm receives a read-only view, so it cannot change the
                // lecture's own stream list.
                List<Video> unmodifiableVideos = Collections.unmodifiableList(videos);
                if (unmodifiableVideos != null && unmodifiableVideos.size() != 0) {
                    videoToPlay = VideoSelectionAlgorithm.selectVideo(getActivity(), unmodifiableVideos,
                            averageBitrateInKbps,
                            profile);
                }

            }

        }
        return videoToPlay;
    }

    /**
     * Returns the stored videos for a lecture whose frame fits the device. Example: on a 1280x720
     * device a 1920x1080 stream is dropped and an 854x480 stream is kept. It returns null when no
     * map has been loaded.
     */
    public ArrayList<Video> getValidFrameSizeVideoArrayListForLectureId(long lectureId) {
        ArrayList<Video> result = null;
        if (lectureVideoHashMap == null)
            return null;
        String lectureIdString = String.valueOf(lectureId);
        result = new ArrayList<>();
        ArrayList<Video> videoArrayList = lectureVideoHashMap.get(lectureIdString);

        for (Video video : videoArrayList) {
            if (video.getVideoHeight() <= Device.getVideoHeight() && video.getVideoWidth() <= Device.getVideoWidth()
                    ) //todo get a better check and a better calculation
            {

                result.add(video);

            }

        }

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Prepares a non-cancellable progress dialog and reads the image URL and offline flag. It
     * takes the classroom from the activity and starts both loaders before inflating the layout.
     * It requires the host to be a ClassroomActivity with a classroom set, since
     * mClassroom.getId() is used right away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading Video ...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);


        this.bundle = getArguments();
        imageUrl = this.bundle.getString("imageUrl");

        isOffline = getActivity().getIntent().getBooleanExtra("isOffline", false);

        if (getActivity() instanceof ClassroomActivity) {
            ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
            mClassroom = classroomActivity.getmClassroom();

        }

        // Both tasks use THREAD_POOL_EXECUTOR so they run in parallel instead of queueing behind
        // other AsyncTasks on the serial executor.
        videoLoaderAsyncTask = new VideoLoaderAsyncTask();
        videoLoaderAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mClassroom.getId());

        courseFetcherAsyncTask = new CourseFetcherAsyncTask(storeData, mClassroom);
        courseFetcherAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mClassroom.getId());
        View rootView = null;

        rootView = inflater.inflate(R.layout.fragment_course_lectures, container,
                    false);
        tvCurriculum = (TextView) rootView.findViewById(R.id.tv_curriculum);

        // The curriculum header starts hidden; its click handler only matters if something makes
        // it visible later.
        tvCurriculum.setVisibility(View.GONE);

            tvCurriculum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleExpandedState();

                }
            });

        mRootView = rootView;


        RelativeLayout progressBar = (RelativeLayout) mRootView.findViewById(R.id.progress_bar);
        // Hidden right away, so no spinner appears in the list area during loading.
        progressBar.setVisibility(View.GONE);

        // The bus registration is paired with the unregister call in onDestroyView, and the
        // activity gets references to this fragment for settings dialogs and lecture updates.
        MainApplication.BUS.register(this);
        ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
        classroomActivity.setOnShowSettingsDialog(this);
        classroomActivity.setClassroomLecturesFragment(this);

        return rootView;
    }


    /**
     * Expands or collapses every group except group 0 in one step. If any of groups 1 and up is
     * expanded, all of them collapse; otherwise all expand. Example: groups 0 to 3 with only group
     * 2 open collapses groups 1, 2 and 3. Nothing happens before the adapter exists.
     */
    public void toggleExpandedState() {

        ExpandableListAdapter expandableListAdapter = mExpandableListView.getExpandableListAdapter();
        int groupCount = 0;
        if (expandableListAdapter != null) {
            groupCount = expandableListAdapter.getGroupCount();
            boolean collapse = false;
            // The loop starts at 1, so group 0's state never affects the choice and is never
            // changed here.
            for (int i = 1; i < groupCount; i++) {

                if (mExpandableListView.isGroupExpanded(i)) {
                    collapse = true;
                    break;

                }
            }
            if (collapse == true) {
                for (int i = 1; i < groupCount; i++) {

                    mExpandableListView.collapseGroup(i);


                }
                return;
            } else {
                for (int i = 1; i < groupCount; i++) {
                    mExpandableListView.expandGroup(i);
                }
                return;


            }

        } else {

        }
    }

    /**
     * Opens the quality picker for the current lecture only while it streams. A lecture that is
     * completed and has a download status gets a toast instead. The fragment-manager tag lookup
     * keeps a second picker from opening over an existing one.
     */
    public void onShowVideoSettingsDialogEvent(ShowVideoSettingsDialogEvent showVideoSettingsDialogEvent) {
        SelectVideoFragment selectVideoFragment = null;
        ClassroomActivity classroomActivity = (ClassroomActivity)getActivity();
        LectureDownloadStatus lectureDownloadStatus = classroomActivity.getLecture();
        if (lectureDownloadStatus != null && (!lectureDownloadStatus.isCompleted() || lectureDownloadStatus.checkDownloadStatus() == null)) {

            if (getActivity().getSupportFragmentManager().findFragmentByTag(SelectVideoFragment.class.getSimpleName()) == null) {

                // The courseVideoFragment player is preferred and supplies its playing video and
                // auto flag. The VideoView player instead supplies the event's video and no auto
                // flag, and with neither player no dialog appears.
                if (courseVideoFragment != null) {
                    selectVideoFragment = SelectVideoFragment.getInstance(showVideoSettingsDialogEvent.getLecture().getVideos(),
                            courseVideoFragment.getPlayingVideo(), SelectVideoFragment.CallerEnum.PLAYER,
                            courseVideoFragment.isAutoEnabled(), this, null, showVideoSettingsDialogEvent.getLecture(),
                            PLAYER_VIDEO_SELECTION);
                } else if (courseVideoFragmentVideoView != null) {

                    {
                         selectVideoFragment = SelectVideoFragment.getInstance(showVideoSettingsDialogEvent.getLecture().getVideos(),
                                 showVideoSettingsDialogEvent.getVideo(), SelectVideoFragment.CallerEnum.VIDEO_VIEW_PLAYER,
                                 null, this, null, showVideoSettingsDialogEvent.getLecture(), PLAYER_VIDEO_SELECTION );

                    }
                }
                if (selectVideoFragment != null) {
                    selectVideoFragment.show(getActivity().getSupportFragmentManager(), SelectVideoFragment.class.getSimpleName());
                }


            }
        } else {
            Toast.makeText(getActivity(), "Settings is not available for downloaded videos", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Acts only while the fragment is visible. It plays the best streamed video when one exists.
     * Otherwise it falls back to a finished download found in the database, using its stored HLS
     * path, and shows a toast when there is none.
     */
    public void onRequestPlayVideoEvent(RequestPlayVideoEvent requestPlayVideoEvent) {
        if (this.isVisible()) {

            Video video = getOptimuimVideo(requestPlayVideoEvent.lecture, requestPlayVideoEvent.profile);
            if (video == null) {
                LectureDownloadStatus lectureDownloadStatus = null;

                try {
                    // A database failure is logged and treated like a missing row, so the user
                    // sees the not-found toast.
                    lectureDownloadStatus = DbHandler.getDbHandler().getLectureDownloadStatusById(requestPlayVideoEvent.lecture.id, false);
                } catch (Exception e) {
                    Log.e(TAG, "caught exception", e);
                }
                if (lectureDownloadStatus != null && lectureDownloadStatus.getStatus() == DownloadState.STATUS_FINISHED)
                {
                    Video videoFromDb = new Video(lectureDownloadStatus.getHlsUrl());
                    MainApplication.BUS.post(new PlayVideoEvent(requestPlayVideoEvent.lecture, videoFromDb));
                }else {
                    Toast.makeText(getActivity(), "Video not found", Toast.LENGTH_SHORT).show();
                }
            } else {
                MainApplication.BUS.post(new PlayVideoEvent(requestPlayVideoEvent.lecture, video));
            }
        }
    }


    @Override
    public void onStart() {

        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Unregisters from the bus and drops the activity's settings callback when the view goes,
     * matching the setup done in onCreateView.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();

        MainApplication.BUS.unregister(this);


        ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
        classroomActivity.removeOnShowSettingsDialog();

    }


    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onPause() {

        super.onPause();
    }


    /**
     * Group 0 expands or collapses all chapter groups together, and any other group toggles only
     * itself.
     */
    protected void handleGroupClicked(int groupPosition) {
        if (groupPosition == 0) {
            toggleExpandedState();

        } else {
            if (mExpandableListView.isGroupExpanded(groupPosition)) {
                mExpandableListView.collapseGroup(groupPosition);
            } else {
                mExpandableListView.expandGroup(groupPosition);

            }
        }
    }

    /**
     * Builds the expandable list from the fetched classroom once CourseFetcherAsyncTask finishes.
     * The adapter uses mClassroom, which onPostExecute assigns just before this call. All groups
     * start expanded, a demo video plays when the classroom has one, and the first lecture becomes
     * the activity's current one. Any exception is logged and leaves the list partly set up.
     */
    protected  void updateViewAfterFetchingData(ClassroomDownloaded classroom, HashMap<Long, Integer> downloadedHashMap) {

        mExpandableListView = (ExpandableListView) mRootView.findViewById(R.id.elv_lectures);
        mExpandableListView.setGroupIndicator((getResources().getDrawable(R.drawable.group_state_list)));

        try {
            downloadedLectures = downloadedHashMap;
            mClassroomExpandableAdapter = new ClassroomExpandableAdapter(getActivity(), mClassroom, mExpandableListView, this);
            mExpandableListView.setAdapter(mClassroomExpandableAdapter);
            // The handlers return true so ExpandableListView does not also run its own expand and
            // collapse on group clicks, or its default child handling.
            mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    handleGroupClicked(groupPosition);
                    return true;
                }
            });


            mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                    handleChildClick(parent, v, groupPosition, childPosition);
                    return true;
                }
            });



            mExpandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // Only a larger first-visible position updates the field, so scrolling back up
                    // leaves it unchanged.
                    if (firstVisibleListItem < firstVisibleItem) {

                        firstVisibleListItem = firstVisibleItem;

                        ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();

                    }
                }


            });


            // Every group, group 0 included, starts expanded, so the first tap on group 0
            // collapses groups 1 and up.
            int groupCount = mClassroomExpandableAdapter.getGroupCount();
            for (int i = 0; i < groupCount; i++) {

                mExpandableListView.expandGroup(i);
            }
            ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();

            // The demo stream is wrapped in a synthetic public, playable lecture whose id comes
            // from the current millisecond clock, and it is played with the "high" profile choice.
            if (classroom.demoVideo != null){
                LectureDownloadStatus demoLecture = new LectureDownloadStatus();
                demoLecture.setVideos(classroom.getDemoLecture().getStreams());
                demoLecture.id = new Date().getTime();
                demoLecture.isPublic = true;
                demoLecture.isPlayable = true;
                MainApplication.BUS.post(new PlayVideoEvent(demoLecture, getOptimuimVideo(demoLecture, "high")));

            }
            // Only when the first chapter has at least one lecture does that lecture become the
            // current one; this selects it without playing it.
            if (classroom.getChapters() != null && classroom.getChapters().size() > 0
                    && classroom.getChapters().get(0).lectures != null && classroom.getChapters().get(0).lectures.size() > 0)
            {
                LectureDownloadStatus lecture = classroom.getChapters().get(0).lectures.get(0);
                classroomActivity.setLecture(lecture);

            }


        } catch (Exception exception) {


            Log.e(TAG, "caught exception while getting context from activity", exception);


        }


    }

    /**
     * Starts AccessLogService on every play request. The first stream in the lecture's list is
     * used as-is when there is one. Otherwise getOptimuimVideo chooses from the lecture, and the
     * result goes to the player as a PlayVideoEvent.
     */
    public void requestVideoPlay(RequestPlayVideoEvent event){
        Intent accessIntent = new Intent(getActivity(), AccessLogService.class);
        getActivity().startService(accessIntent);
        Video optimumVideo;
        if (event.lecture.videos != null && event.lecture.videos.size() > 0) {
            optimumVideo = event.lecture.videos.get(0);
        } else {
            optimumVideo = getOptimuimVideo(event.lecture, "high");
        }

        try {
            MainApplication.BUS.post(new PlayVideoEvent(event.lecture, optimumVideo));
        }catch (Exception e){
            AppUtils.log("Aggresive",e);
        }
    }


    /**
     * Handles a tap on a lecture row. Locked lectures, meaning not public in a classroom not
     * joined, become the current lecture and open the join flow. Every other lecture opens the
     * course consumption screen.
     */
    protected void handleChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition) {
        mClassroom  = ((ClassroomActivity)getActivity()).getmClassroom();
        // Group 0 is not a chapter, so group n maps to chapter n-1. Example: group 2, child 0 is
        // the first lecture of chapter index 1.
        final LectureDownloadStatus lecture = mClassroom.getChapters().get(groupPosition - 1).lectures.get(childPosition);

        SegmentIOUtils.sendClickEvent(getActivity(), "click-lecture", new Properties().putValue("LECTURE_ID", lecture.getLectureId())
                .putValue("CLASSROOM_ID", lecture.getClassroomId()));

        if (!lecture.isPublic && !mClassroom.hasJoined) {
            ((ClassroomActivity)getActivity()).setLecture(lecture);
            ((ClassroomActivity)getActivity()).viewPlanJoinNowClicked();
        }
        else{
            navigateToCourseConsumptionPage(lecture);
        }


    }

    /**
     * With the local flag false, the else branch runs. It starts CourseConsumptionActivity with
     * the lecture id, lecture name and classroom, and its result comes back under
     * CLASSROOM_CONSUMPTION_JOIN.
     */
    protected void navigateToCourseConsumptionPage(LectureDownloadStatus lecture) {


        boolean CURRENT_ACCESS_LEVEL_LIMITED_TO_ONE_LOGIN_AT_A_TIME = false;
        if (CURRENT_ACCESS_LEVEL_LIMITED_TO_ONE_LOGIN_AT_A_TIME)
        {
            startActivity(new Intent(getActivity(), PricingPlansActivity.class));
            getActivity().finish();
        } else {
            Intent intent = new Intent(getActivity(), CourseConsumptionActivity.class);
            intent.putExtra("imageUrl", "http://www.made-in-england.org/images/monoface2.jpg");
            intent.putExtra("examId", "1");
            intent.putExtra("courseId", "364");
            intent.putExtra("examCategory", "CA");
            intent.putExtra("exam", "IPCC");
            intent.putExtra("courseName", "Taxation by Prof XYZ");
            intent.putExtra("examSlug",  "slug");
            intent.putExtra("lectureId", lecture.id);
            intent.putExtra("lectureName",lecture.name);
            intent.putExtra("classroom", mClassroom);
            intent.putExtra("updateAll", true);
            startActivityForResult(intent, ClassroomActivity.CLASSROOM_CONSUMPTION_JOIN);
        }
    }

    @Deprecated
    protected void hideActionViewBelowVideo() {
    }


    @Deprecated
    protected void showActionViewBelowVideo() {
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_course, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Options-menu participation is turned off, so the framework does not call onCreateOptionsMenu
     * for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(false);

        super.onCreate(savedInstanceState);

    }

    /**
     * Makes a blocking HTTP GET for classroom data, so it must run off the main thread. It returns
     * null when offline or when the fetch or parse fails, and its argument is not read.
     */
    protected ClassroomDownloaded getClassroom(Long[] courseId) {

        try {
            final String url = "http://staging.example:3000/classroom";
            String response = null;

            ClassroomDownloaded classroom = null;
            if (isOffline == false) {
                response = HttpAgent.get(url, getActivity());
                ClassroomResponse classroomResponse = JsonHandler.parseNormal(response, ClassroomResponse.class);
                classroom = classroomResponse.data;
            }

            return classroom;

        } catch (Exception e) {
            Log.e(TAG, "caught exception while executing do in background, may be because of refresh cancelled", e);
            return null;

        }

    }

    /**
     * Without write access to external storage, the activity requests it under
     * PERM_LECTURE_DOWNLOAD and keeps the tapped row's holder with the request; with access, the
     * download flow starts at once.
     */
    @Override
    public void onDownloadClicked(DownloadableViewHolder viewHolder) {
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
        {
            ClassroomActivity classroomActivity = (ClassroomActivity)getActivity();
            classroomActivity.getPermissionRequest(ClassroomActivity.PERM_LECTURE_DOWNLOAD, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, viewHolder);
        }
        else {
            downloadlectureAfterPermissionGrant(viewHolder);
        }
    }

    /**
     * Second stage of a download tap. Public lectures, and any lecture in a joined classroom,
     * fetch fresh streams and notes and then open the quality picker through VideoDownloadTask.
     * Any other lecture opens the plan dialog instead.
     */
    public void downloadlectureAfterPermissionGrant(DownloadableViewHolder viewHolder)
    {
        final LectureItemViewHolder lectureItemViewHolder = (LectureItemViewHolder)viewHolder;
        final LectureDownloadStatus lecture = ((LectureItemViewHolder) viewHolder).lecture;
        SegmentIOUtils.sendClickEvent(getActivity(), "Clicked on Download", new Properties().putValue("LECTURE_ID", lecture.getLectureId())
                .putValue("CLASSROOM_ID", lecture.getClassroomId()));

        ClassroomDownloaded classroomDownloaded = ((ClassroomActivity)getActivity()).getmClassroom();

        if (lecture.isPublic || classroomDownloaded.isHasJoined()){

            String url = UrlConstants.LECTURE_VIDEO_NOTES + lecture.id;
             SimpleHttpAgent<LectureVideoNotesResponse> sharedPreferencesPasswordPairSimpleHttpAgent = new SimpleHttpAgent<LectureVideoNotesResponse>(getActivity(), url, new ResponseListener<LectureVideoNotesResponse>() {
                   @Override
                   public void response(LectureVideoNotesResponse responseObject) {
                       // The picker opens only if the fragment still has a ClassroomActivity, the
                       // reply is non-null and the activity has a current lecture.
                       if(getActivity() != null && getActivity() instanceof ClassroomActivity && responseObject != null){
                           ClassroomActivity activity = (ClassroomActivity) getActivity();
                           LectureDownloadStatus currentLecture = activity.getLecture();
                           if(currentLecture!= null){
                               // Streams are copied to the clicked lecture, and to the activity's
                               // current lecture when it is the same one, since VideoDownloadTask
                               // reads the clicked holder's lecture.
                               if (currentLecture.getLectureId().equals(lecture.getLectureId())) {
                                   currentLecture.videos = responseObject.getStreams();
                                   currentLecture.notes = responseObject.getNotes();
                               }
                               lecture.videos = responseObject.getStreams();
                               lecture.notes = responseObject.getNotes();
                               VideoDownloadTask videoDownloadTask =new VideoDownloadTask();
                               videoDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lectureItemViewHolder);
                           }
                       }

                   }
               }, videoErrorListener, LectureVideoNotesResponse.class);
            sharedPreferencesPasswordPairSimpleHttpAgent.get();

        }
        else{
            ((ClassroomActivity)getActivity()).viewPlanDialogCreate();

        }
    }

    /**
     * Chooses the dialog text by the row's progress view. A visible progress bar means a download
     * in progress, so cancel text is used; otherwise delete text. Both use DELETE_LECTURE, so one
     * handler answers either choice.
     */
    @Override
    public void onDownloadCancel(DownloadableViewHolder viewHolder) {
        LectureItemViewHolder lectureItemViewHolder = (LectureItemViewHolder) viewHolder;
        if (lectureItemViewHolder.getBvPercentComplete().getVisibility() == View.VISIBLE)
        {
            ViewPlanDialog.checkAndShow(getActivity().getSupportFragmentManager(),
                    getString(R.string.cancel_lecture_text),
                    getString(R.string.cancel_lecture_title),
                    ClassroomActivity.DELETE_LECTURE,lectureItemViewHolder,null,null,false);
        }
        else
        {
            ViewPlanDialog.checkAndShow(getActivity().getSupportFragmentManager(),
                    getString(R.string.delete_lecture_text),
                    getString(R.string.delete_lecture_title),
                    ClassroomActivity.DELETE_LECTURE,lectureItemViewHolder,null,null,false);

        }
    }

    /**
     * Starts DownloadCancelTask and resets the row's download icon at once, and again when the
     * task finishes.
     */
    public void cancelDonwload(LectureItemViewHolder viewHolder){
        DownloadCancelTask downloadCancelTask = new DownloadCancelTask();
        downloadCancelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewHolder);
        viewHolder.enableDownloadIcon();

        SegmentIOUtils.sendClickEvent(getActivity(), "Clicked on Cancel(Download Pop up)", new Properties().putValue("LECTURE_ID", viewHolder.getLecture().getLectureId())
                .putValue("CLASSROOM_ID", viewHolder.getLecture().getClassroomId()));

    }


    /**
     * Opens the quality picker for a download only while the fragment is visible and no picker
     * with the same tag exists. Committing with state loss allowed keeps the transaction from
     * throwing after the activity has saved its state.
     */
    protected void createVideoSelectionDialog(LectureItemViewHolder lectureItemViewHolder, ArrayList<Video> videos, Video optimumVideo)
    {
        if(isVisible()){
            Fragment selectVideoFragment = getActivity().getSupportFragmentManager().findFragmentByTag(SelectVideoFragment.class.getSimpleName());
            if (selectVideoFragment == null) {
                selectVideoFragment =  SelectVideoFragment.getInstance(videos,
                        optimumVideo, SelectVideoFragment.CallerEnum.DOWNLOADER, null, this, lectureItemViewHolder, lectureItemViewHolder.lecture, DOWNLOAD_SELECTION);
                getActivity().getSupportFragmentManager().beginTransaction().add(selectVideoFragment, SelectVideoFragment.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();

            }
        }
    }

    /**
     * Dialog results come back here. A download request with a lecture stores the download row in
     * the background. Any other request code switches the playing video, marked AUTO or MANUAL by
     * the dialog's auto flag.
     */
    @Override
    public void onPositiveButtonClicked(LectureItemViewHolder lectureItemViewHolder, LectureDownloadStatus lecture, Video selectedVideo, int requestCode, boolean isAuto) {
        if(requestCode == DOWNLOAD_SELECTION ){
            if (lecture != null)
            {
                LectureStoreHandler lectureStoreHandler = new LectureStoreHandler(lecture, selectedVideo);
                lectureStoreHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lecture.id);


            }
        }
        else{
            SwitchVideoEvent switchVideoEvent;

            if (isAuto == true) {
                switchVideoEvent = new SwitchVideoEvent(selectedVideo, SwitchVideoEvent.ModeEnum.AUTO);
            } else {
                switchVideoEvent = new SwitchVideoEvent(selectedVideo, SwitchVideoEvent.ModeEnum.MANUAL);

            }
            MainApplication.BUS.post(switchVideoEvent);

        }

    }

    @Override
    public void onCancelled(LectureItemViewHolder lectureItemViewHolder, LectureDownloadStatus lecture, int viewPlanRequestCode) {

    }

    /**
     * Saves a download row for the chosen video in the background, then starts DownloadService.
     * The application context is taken in the constructor on the main thread, so later steps do
     * not need the fragment's activity.
     */
    class LectureStoreHandler extends AsyncTask<Long, Integer, Boolean> {
        LectureDownloadStatus lecture;
        Video selectedVideo;
        Context appContext;
        public LectureStoreHandler(LectureDownloadStatus lecture, Video selectedVideo) {
            this.lecture = lecture;
            this.selectedVideo = selectedVideo;
            this.appContext = getActivity().getApplicationContext();
        }

        @Override
        protected Boolean doInBackground(Long... objects) {

            // The database is started on first use when nothing has started it yet.
            if(!DbHandler.isStarted()){
                DbHandler.start(appContext);
            }
            DbHandler dbhandler = DbHandler.getDbHandler();
            boolean ClassroomSaveStatus = false;

            //to add video to lecture download in db
            LectureDownloadStatus lectureDownloadStatus = new LectureDownloadStatus(lecture, lecture.classroomId, selectedVideo, 0, 0, false,
                    AppUtils.getLectureFolderName(appContext, String.valueOf(lecture.getLectureId())),
                    lecture.examId, lecture.getLargeImageUrl(), lecture.classroomName ,-1, lecture.sectionId,
                    lecture.sectionName, lecture.sectionOrder, lecture.lectureOrder);
            // The new row starts at zero progress with a folder named from the lecture id, and it
            // keeps the section and ordering fields.
            boolean lectureSaveStatus  = dbhandler.saveLectureDownloadStatus(lectureDownloadStatus);

            Log.d("LECTURE", "lecture name: " + lectureDownloadStatus.getLectureName() + " id:" + lectureDownloadStatus.getLectureId());
            return ClassroomSaveStatus && lectureSaveStatus;
        }

        @Override
        protected void onPostExecute(Boolean booleanResult) {
            super.onPostExecute(booleanResult);

            // Posts a 0% update so the row shows a started download, and starts DownloadService
            // whatever the save result was.
            MainApplication.BUS.post(new LectureDownloadStatusUpdateEvent(lecture.id, 0));
            appContext.startService(new Intent(appContext, DownloadService.class));

        }
    }

    protected void startDownloadService() {
        Intent downloaderIntent = new Intent(getActivity(), DownloadService.class);
        getActivity().startService(downloaderIntent);
    }


    /**
     * Works out, off the main thread, the bitrate-based best video and the list of streams offered
     * for download, then opens the picker on the main thread.
     */
    public class VideoDownloadTask extends AsyncTask<LectureItemViewHolder, Void, ArrayList<Video>> {
        LectureItemViewHolder lectureItemViewHolder;
        Video optimumVideo;


        @Override
        protected ArrayList doInBackground(LectureItemViewHolder... viewHolder) {
            lectureItemViewHolder = viewHolder[0];
            optimumVideo = getOptimuimVideo(lectureItemViewHolder.lecture, "high");
            ArrayList<Video> downloadVideos = null;
            // The streams offered come from VideoSelectionAlgorithm.getVideosForTheDevice applied
            // to the lecture's freshly fetched streams.
            downloadVideos = VideoSelectionAlgorithm.getVideosForTheDevice(lectureItemViewHolder.lecture.getVideos());

            return downloadVideos;

        }

        @Override
        protected void onPostExecute(ArrayList<Video> downloadVideos) {
            super.onPostExecute(downloadVideos);
             {
                 // When the offered list has entries, its first entry replaces the bitrate-based
                 // choice as the preselected one; with a null or empty list the earlier choice
                 // stays and the picker is still requested.
                 if(downloadVideos!=null && downloadVideos.size()> 0)
                    optimumVideo = downloadVideos.get(0);

                 createVideoSelectionDialog(lectureItemViewHolder,downloadVideos,optimumVideo);

             }





        }
    }

    /**
     * Removes a lecture's download in the background and posts LectureDownloadCancelEvent, then
     * restores the row's download icon on the main thread.
     */
    class DownloadCancelTask extends AsyncTask<LectureItemViewHolder, Integer, LectureItemViewHolder> {

        public DownloadCancelTask() {

        }

        @Override
        protected LectureItemViewHolder doInBackground(LectureItemViewHolder... lectureItemViewHolders) {
            LectureItemViewHolder viewHolder = lectureItemViewHolders[0];

            // The row is looked up by lecture id; a missing row skips the file and database work,
            // and the cancel event is still posted.
            LectureDownloadStatus lecDownloadStat = DbHandler.getDbHandler().getLectureDownloadStatusById(viewHolder.lecture.id,false);
            // The lecture folder is deleted for any stored status except 1, and a queued row is
            // taken out of the queue. The cancel event is posted either way.
            if (lecDownloadStat != null && lecDownloadStat.getStatus() != DownloadState.STATUS_RUNNING){
                String lecturefolderPath = lecDownloadStat.getCompletePath();
                AppUtils.deleteFolder(lecturefolderPath,getContext());
                if (lecDownloadStat.getStatus() == DownloadState.STATUS_PENDING) {
                    DbHandler.getDbHandler().deleteLectureDownloadStatus(lecDownloadStat.getLectureId(), false);
                }
            }

            MainApplication.BUS.post(new LectureDownloadCancelEvent(viewHolder.lecture.id));
            return viewHolder;
        }

        @Override
        protected void onPostExecute(LectureItemViewHolder lectureItemViewHolder) {
            lectureItemViewHolder.enableDownloadIcon();
        }
    }


    /**
     * Checks connectivity off the main thread. When a connection exists and the task was not
     * cancelled, it clears the offline and fetched flags and starts both loaders again for the
     * activity's classroom.
     */
    protected class ReloadAsyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            return HttpAgent.checkNetConnection() != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (!isCancelled() && Boolean.TRUE.equals(result)) {

                fetchedVideos = false;
                isOffline = false;
                videoLoaderAsyncTask = new VideoLoaderAsyncTask();
                ClassroomActivity classroomActivity  = (ClassroomActivity)getActivity();
                ClassroomDownloaded downloaded = classroomActivity.getmClassroom();
                videoLoaderAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloaded.getId());


                // The new course fetcher gets mClassroom as its classroom, while the id comes from
                // the activity's copy.
                courseFetcherAsyncTask = new CourseFetcherAsyncTask(storeData, mClassroom);
                courseFetcherAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloaded.getId());
            }
        }
    }

    /**
     * Expects two Long parameters and reads both as strings; once done, it clears the fragment's
     * reference to itself.
     */
    protected class FetchWatchedLectureDataAsyncTask extends AsyncTask<Long, Void, Void> {

        public FetchWatchedLectureDataAsyncTask() {

        }

        @Override
        protected Void doInBackground(Long... params) {
            // Reading params[1] means a call with fewer than two values throws here.
            String prefernceBundleString = String.valueOf(params[0]);
            String positionString = String.valueOf(params[1]);

            return null;

        }

        @Override
        public void onPostExecute(Void result) {
            if (watchedLectureIds != null && !isCancelled()) {
            }
            fetchWatchedLectureDataAsyncTask = null;
        }


    }

    /**
     * On both the online and offline paths it sets fetchedVideos and wakes every thread waiting on
     * the TAG monitor. onPostExecute then hides the progress dialog if it is showing.
     */
    protected class VideoLoaderAsyncTask extends AsyncTask<Long, Void, Void> {

        @Override
        protected Void doInBackground(Long... videoFetchParam) {
            if (isOffline) {

                fetchedVideos = true;
                // notifyAll needs the caller to hold the monitor, which is why it sits inside a
                // block synchronized on TAG.
                synchronized (TAG) {
                    try {
                        TAG.notifyAll();
                    } catch (Exception ignore) {
                        Log.e(TAG, "caught exception", ignore);
                    }
                }

                return null;
            } else {


                fetchedVideos = true;
                synchronized (TAG) {
                    try {
                        TAG.notifyAll();
                    } catch (Exception ignore) {
                        Log.e(TAG, "caught exception", ignore);
                    }
                }


                return null;
            }

        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is hidden only when the task was not cancelled; onDetach cancels it,
            // which skips this step.
            if (isCancelled() == false && progressDialog.isShowing() == true) {
                progressDialog.hide();
            }
        }
    }


    /**
     * Processes one bandwidth sample on the auto-switch thread. Samples are averaged over a window
     * of NUM_INSTANCES_THRESHOLD. If the average then differs from the playing bitrate by more
     * than 50 kbps, auto mode is on and the same lecture is still playing, a better video is sent
     * to the player.
     */
    protected class AutoSwitchRunnable implements Runnable {
        protected long currentAvailableBandWidthInKbps;
        protected LectureDownloadStatus lecture;

        protected AutoSwitchRunnable(long currentAvailableBandWidthInKbps, LectureDownloadStatus lecture) {
            this.currentAvailableBandWidthInKbps = currentAvailableBandWidthInKbps;
            this.lecture = lecture;
        }

        @Override
        public void run() {
            try {
                // Samples taken offline, and samples of -1, are dropped and do not count toward
                // the window.
                if (isOffline
                        || currentAvailableBandWidthInKbps == -1) {
                    return;
                }


                // The first sample sets the average directly, so no zero from a reset dilutes it.
                if (ClassroomLecturesFragment.this.numInstances == 0) {
                    averageBitrateInKbps = currentAvailableBandWidthInKbps;
                } else {
                    // Incremental mean with integer division. Example: samples 1000, 800, 900, 700
                    // and 1100 give averages 1000, 900, 900, 850 and 900 in turn.
                    averageBitrateInKbps =
                            (averageBitrateInKbps * ClassroomLecturesFragment.this.numInstances + currentAvailableBandWidthInKbps)
                                    / (ClassroomLecturesFragment.this.numInstances + 1);
                }


                ClassroomLecturesFragment.this.numInstances++;

                // The comparison runs only when the window fills. With the example above the
                // average is 900, so playing at 1000 kbps gives a difference of -100, which passes
                // the 50 kbps limit.
                if (ClassroomLecturesFragment.this.numInstances == NUM_INSTANCES_THRESHOLD) {
                    long diff = (averageBitrateInKbps - courseVideoFragment.getCurrentPlayingVideoBitrateInKbps());
                    if (Math.abs(diff) > 50 && courseVideoFragment.isAutoEnabled() && isOffline == false) {
                        // A switch is sent only if the lecture in the sample is still the one
                        // playing, so samples taken before a lecture change cannot swap videos in
                        // the new one.
                        if (lecture.getLectureId() == courseVideoFragment.getPlayingLecture().getLectureId()) {
                            final Video video = getOptimuimVideo(lecture, "high");
                            // When the chosen video's HLS URL equals the playing one, nothing is
                            // sent; otherwise a switch is sent only while the handler exists.
                            if (courseVideoFragment.getCurrentPlayingHlsUrl() != null
                                    && video != null
                                    && courseVideoFragment.getCurrentPlayingHlsUrl().equals(video.getHlsUrl())) {
                                Log.i(TAG, "already playing best video");
                            } else if (video != null && downloadEventHandler != null) {
                                try {
                                    // The SwitchVideoEvent goes through the main-thread handler,
                                    // whose handleMessage forwards any non-stats object to the
                                    // bus, so subscribers receive it on the main thread.
                                    downloadEventHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Message completeMessage =
                                                        downloadEventHandler.obtainMessage(eventHandlerCode,
                                                                new SwitchVideoEvent(video, SwitchVideoEvent.ModeEnum.AUTO));
                                                completeMessage.sendToTarget();
                                            } catch (Exception e) {
                                                Log.e(TAG, "caught exception in video switcher", e);
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.e(TAG, "caught exception in video switcher", e);
                                }
                            }


                        }


                    }
                    // The window resets after every comparison, whether a switch was sent or not.
                    ClassroomLecturesFragment.this.numInstances = 0;
                    averageBitrateInKbps = 0;
                }
            } catch (Exception e) {
                Log.e(TAG, "caught exception in auto switch background processor", e);
            }
        }
    }


    /**
     * Stores the first professor image of the classroom at the classroom's icon location in the
     * background.
     */
    protected class ImageStoreForClassroom extends AsyncTask<ClassroomDownloaded, Integer, Void> {

        public ImageStoreForClassroom() {
        }

        @Override
        protected Void doInBackground(ClassroomDownloaded... params) {
            ClassroomDownloaded result = params[0];
            // Uses the icon location that CourseFetcherAsyncTask sets from the external cache
            // directory when the classroom comes from the server.
            ImageUtil.storeImage(((UserImage) result.professor.getImages().get(0)).getUrl(), result.getIconLocation());
            return null;

        }
    }

    /**
     * Builds the classroom to show and collects download progress for its lectures. It prefers a
     * stored copy when told to or when the given classroom has no sections. Otherwise it saves the
     * given classroom, its chapters and its lectures to the database, numbering sections and
     * lectures by position. It registers on the bus before running and unregisters after a
     * successful result.
     */
    public class CourseFetcherAsyncTask extends AsyncTask<Long, String, ClassroomDownloaded> {
        boolean useStore = false;
        ClassroomDownloaded classroom;
        HashMap<Long, Integer> downloadedHashMap = new HashMap<>();

        public CourseFetcherAsyncTask(boolean useStore, ClassroomDownloaded classroom) {
            this.useStore = useStore;
            this.classroom = classroom;
        }

        @Override
        protected void onPreExecute() {
            MainApplication.BUS.register(this);
        }

        @Override
        protected ClassroomDownloaded doInBackground(Long... courseIds) {
            boolean isFromServer = true;
            if (!DbHandler.isStarted()) {
                DbHandler.start(getContext());
            }
            DbHandler dbhandler = DbHandler.getDbHandler();
            // A stored copy is used when useStore is set or when the classroom is missing or has
            // no sections. With no stored copy, the given classroom is kept and still saved as if
            // from the server.
            if (useStore || classroom == null || classroom.getSections() == null || classroom.getSections().size() == 0) {
                long classroomId = courseIds[0];
                ClassroomDownloaded classroomDownloaded = dbhandler.getClassroomDownloadedForId(classroomId);
                if (classroomDownloaded == null){
                    classroomDownloaded = classroom;

                }
                else{
                    // The stored copy takes its join flags from the given classroom, and its
                    // chapters are rebuilt from the store. Because isFromServer turns false,
                    // nothing is written back.
                    classroomDownloaded.canJoin = classroom.canJoin;
                    classroomDownloaded.hasJoined = classroom.hasJoined;
                    isFromServer = false;
                    classroomDownloaded.updateChapterFromStore();

                }
                classroom = classroomDownloaded;

            }

            if (isFromServer){

                // The icon path is the first external cache directory plus "cls" and the classroom
                // id; for example, id 42 gives a file named "cls42" in that directory.
                File[] classroomCache = ContextCompat.getExternalCacheDirs(getActivity());
                if (classroomCache != null && classroomCache.length > 0 && classroomCache[0] != null){
                    try {
                        String imagePath = classroomCache[0].getAbsolutePath();
                        String imageFileName = imagePath.concat(File.separator + "cls" + classroom.getId());
                        classroom.setIconLocation(imageFileName );
                    }catch (Exception e){
                        AppUtils.log("CLASSROOM_IMAGE_SAVE", e);
                    }

                }

                dbhandler.saveClassroomDownloaded(classroom);


               // Orders are zero-based list positions. Example: the third lecture of the second
               // chapter gets sectionOrder 1 and lectureOrder 2, the indexes playNextVideo uses.
               int chapterOrder = 0;
                for (ChapterDownloaded chapter : classroom.getChapters()) {

                    chapter.classromName = classroom.getName();

                    chapter.classroomId = classroom.id;
                    chapter.sortOrder = chapterOrder;
                    dbhandler.saveChapterDownloaded(chapter);
                    int lectureOrder = 0;

                    for (LectureDownloadStatus lecture : chapter.lectures) {
                        // Each lecture receives its classroom and section identity and ordering
                        // before its status row is saved through
                        // saveUpdatedLectureDownloadStatusPercent.
                        lecture.classroomId = classroom.id;
                        lecture.classroomName = classroom.getName();
                        //adding section and lecture order
                        lecture.sectionId = chapter.id;
                        lecture.sectionName = chapter.name;
                        lecture.sectionOrder = chapterOrder;
                        lecture.lectureOrder = lectureOrder;

                        boolean savedLectureDownloadStat = dbhandler.saveUpdatedLectureDownloadStatusPercent(lecture) != null;
                        lectureOrder = lectureOrder+1;

                    }
                    chapterOrder = chapterOrder + 1;
                }
            }

            // Runs after any saving, so the progress map reflects the rows as they stand at the
            // end of this task.
            downloadedHashMap = getDownloadedLectures(courseIds);

            return classroom;
        }

        /**
         * Loads the classroom's stored chapters and fills each with its stored lectures from the
         * database.
         */
        private List<ChapterDownloaded> getChaptersFor(ClassroomDownloaded classroomDownloaded) {
            List<ChapterDownloaded> chapterDownloadedArrayList = DbHandler.getDbHandler().getChaptersDownloaded(classroomDownloaded.id);

            for (ChapterDownloaded chapter :
                    chapterDownloadedArrayList) {
                chapter.lectures = DbHandler.getDbHandler().getStoredLecturesFor(chapter.id);
            }

            return chapterDownloadedArrayList;
        }

        /**
         * Maps lecture id to percent completed for the classroom's downloaded lectures; if an id
         * repeats, the later row's percent wins.
         */
        private HashMap<Long, Integer> getDownloadedLectures(Long... courseIds){
            long classroomId = courseIds[0];
            if (!DbHandler.isStarted()) {
                DbHandler.start(getContext());
            }
            List<LectureDownloadStatus> lectureDownloaded = DbHandler.getDbHandler().getDownloadedLecturesFor(classroomId,true);
            for (LectureDownloadStatus downloadedLectureStatus : lectureDownloaded) {
                downloadedHashMap.put(downloadedLectureStatus.getLectureId(), downloadedLectureStatus.getPercentCompleted());
            }


            return downloadedHashMap;
        }

        /**
         * On success, stores the classroom in the field and in the activity and then builds the
         * list. It unregisters from the bus, and 3 seconds later it stores the professor image if
         * an activity is still attached. A cancelled task or a null result skips all of this,
         * including the unregister.
         */
        @Override
        protected void onPostExecute(final ClassroomDownloaded fetched) {
            if (!isCancelled() && fetched != null) {

                mClassroom = classroom;
                ClassroomActivity classroomActivity = (ClassroomActivity)getActivity();

               if(classroomActivity != null){
                    classroomActivity.setmClassroom(mClassroom);

                }
                updateViewAfterFetchingData(fetched, downloadedHashMap);
                MainApplication.BUS.unregister(this);
                // Created inside onPostExecute, so the handler is bound to the main looper and the
                // delayed image job starts from the main thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() != null){
                            ImageStoreForClassroom imageStoreForClassroom = new ImageStoreForClassroom();
                            imageStoreForClassroom.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, classroom);

                        }
                    }
                }, 3000);



            }

        }
    }

    /**
     * Puts one fixed string pair into the saved state before the superclass adds its own entries.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(state);
    }



}
