/*
 * Lists a classroom's downloaded lectures, grouped by chapter, in an expandable list and plays the
 * one the user picks. On resume, onViewVisible starts DownloadedLectureFetcher on the thread pool.
 * It loads the classroom and its chapters from DbHandler, and its onPostExecute hands them to
 * updateListViewDownloaded, which builds or refreshes the adapter and may post a PlayVideoEvent on
 * MainApplication.BUS. ClassroomActivity holds the shared state (current classroom and current
 * lecture), which this fragment reads and writes. Deleting goes through a confirmation dialog,
 * then cancelDownload and LectureDeleteTask, which reloads the list when it finishes.
 */
package com.evlazo.screens.classroom.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.ChapterDownloaded;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.events.PlayVideoEvent;
import com.evlazo.exception.LectureDownloadPlayException;
import com.evlazo.models.Video;
import com.evlazo.models.classroom.Chapter;
import com.evlazo.models.classroom.Lecture;
import com.evlazo.screens.classroom.activity.ClassroomActivity;
import com.evlazo.screens.classroom.adapter.DownloadedLectureExpandableAdapter;
import com.evlazo.screens.classroom.adapter.LectureItemViewHolder;
import com.evlazo.screens.classroom.contract.DownloadableViewHolder;
import com.evlazo.screens.classroom.contract.OnDownloadClickListener;
import com.evlazo.screens.classroom.contract.UpdateOnVisibleListener;
import com.evlazo.screens.classroom.fragment.preferences.ViewPlanDialog;
import com.evlazo.screens.classroom.video.CourseVideoFragment;
import com.evlazo.screens.classroom.video.CourseVideoFragmentVideoView;
import com.evlazo.services.AccessLogService;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.MainApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;

/**
 * The host must be a ClassroomActivity, because several methods cast getActivity() to it without
 * checking. Of the two listener contracts, only onViewVisible and onDownloadCancel do work here.
 */
public class DownloadedClassroomLectureFragment extends Fragment implements UpdateOnVisibleListener, OnDownloadClickListener {


    /**
     * Bundle key shared by newInstance, which writes the classroom id, and onCreate, which reads
     * it back.
     */
    private static final String CLASSROOM_ID = "classroomId";
    protected static final int NUM_INSTANCES_THRESHOLD = 5;
    protected static long averageBitrateInKbps = 0;
    protected long numInstances = 0;
    /**
     * Read from the "selectedExamData" preferences in onCreateView, and is 0 when no value was
     * stored.
     */
    private long lastUpdatedTime;

    private static final String ARG_PARAM2 = "param2";

    /**
     * Classroom id passed to DownloadedLectureFetcher; it stays 0 if the fragment was created
     * without arguments.
     */
    private long mClassRoomId;
    private ExpandableListView mDownloadLectureListView;
    private ArrayList<LectureDownloadStatus> lectureDownloadStatusArrayList;
    private TextView tvCurriculum;
    protected CourseVideoFragmentVideoView courseVideoFragmentVideoView;
    protected ExecutorService autoSwitchExecutorService;
    protected CourseVideoFragment courseVideoFragment;
    private OnFragmentInteractionListener mListener;


    /**
     * Putting the id in the arguments bundle rather than a field lets it survive the fragment
     * being recreated by the framework.
     */
    public static DownloadedClassroomLectureFragment newInstance(long classroomId ) {
        DownloadedClassroomLectureFragment fragment = new DownloadedClassroomLectureFragment();
        Bundle args = new Bundle();
        args.putLong(CLASSROOM_ID, classroomId);
        fragment.setArguments(args);
        return fragment;
    }

    public DownloadedClassroomLectureFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mClassRoomId = getArguments().getLong(CLASSROOM_ID);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
       View rootView = inflater.inflate(R.layout.fragment_course_lectures, container, false);
        mDownloadLectureListView = (ExpandableListView) rootView.findViewById(R.id.elv_lectures);
        tvCurriculum = (TextView) rootView.findViewById(R.id.tv_curriculum);

        // Returning true marks the click as consumed, so the list does no default handling of it.
        mDownloadLectureListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                handleChildClick(view, groupPosition, childPosition, l);
                return true;
            }
        });

        // Tapping the curriculum header expands or collapses all chapters at once.
        tvCurriculum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleExpandedState();
            }
        });
        lastUpdatedTime = getActivity().getSharedPreferences("selectedExamData",Context.MODE_PRIVATE).getLong("lastUpdateTime", 0l);
        // Registering with the activity gives it a reference to this fragment until onDetach
        // clears it; the floating button is disabled while this list is shown.
        ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
        classroomActivity.setDownloadedLectureFragment(this);
        classroomActivity.disableFloatingButtonInDownload();
        return rootView;
    }

    /**
     * Re-syncs the highlighted row with the activity's current lecture. This does nothing until
     * the first fetch has set an adapter, so on the first onResume it is a no-op.
     */
    private void updateLectureInList() {
        DownloadedLectureExpandableAdapter downloadedLectureExpandableAdapter = (DownloadedLectureExpandableAdapter) mDownloadLectureListView.getExpandableListAdapter();
        if(downloadedLectureExpandableAdapter != null){
            ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
            ClassroomDownloaded classroomDownloaded = classroomActivity.getmClassroom();
            LectureDownloadStatus lecture = classroomActivity.getLecture();
            downloadedLectureExpandableAdapter.setCurrentLecture(lecture);
            downloadedLectureExpandableAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rows whose download is not completed are ignored without feedback. A completed row plays if
     * it is public, or the user has joined and is subscribed, or isPlayable is set. For example, a
     * private, non-playable lecture with subscribed true but joined false shows the "Please join"
     * toast; with subscribed false it shows the subscribe toast.
     */
    private void handleChildClick(View view, int groupPosition, int childPosition, long l) {
        DownloadedLectureExpandableAdapter downloadedLectureExpandableAdapter = (DownloadedLectureExpandableAdapter) mDownloadLectureListView.getExpandableListAdapter();
        final LectureDownloadStatus lectureDownloadStatus = (LectureDownloadStatus) downloadedLectureExpandableAdapter.getChild(groupPosition, childPosition);
        if(lectureDownloadStatus.isCompleted()) {
            ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
            ClassroomDownloaded classroomDownloaded = classroomActivity.getmClassroom();
            if ((lectureDownloadStatus.isPublic || (classroomDownloaded.isHasJoined() && classroomDownloaded.isSubscribed())) || lectureDownloadStatus.isPlayable) {
                // The selection is moved before the file checks, so a lecture whose file is
                // missing still becomes the current, highlighted one.
                classroomActivity.setLecture(lectureDownloadStatus);
                downloadedLectureExpandableAdapter.setCurrentLecture(lectureDownloadStatus);
                downloadedLectureExpandableAdapter.notifyDataSetChanged();
                mDownloadLectureListView.setSelectedChild(groupPosition, childPosition, true);
                // The file is checked first for existence and then for readability; both failures
                // log under the same tag, with the lecture id, name and path in the exception
                // message.
                File file1 = new File(lectureDownloadStatus.getCompletePath());
                if (!file1.exists()) {
                    Toast.makeText(getActivity(), "Unable to find the downloaded lecture.", Toast.LENGTH_LONG).show();
                    AppUtils.log("DOWN_LECTURE_EXIST", new LectureDownloadPlayException("lecture id: " + lectureDownloadStatus.getLectureId() + " name: " + lectureDownloadStatus.getLectureName() + " path: " + lectureDownloadStatus.getCompletePath()));
                } else if (!file1.canRead()) {
                    Toast.makeText(getActivity(), "Unable to access the downloaded lecture.", Toast.LENGTH_LONG).show();
                    AppUtils.log("DOWN_LECTURE_EXIST", new LectureDownloadPlayException("lecture id: " + lectureDownloadStatus.getLectureId() + " name: " + lectureDownloadStatus.getLectureName() + " path: " + lectureDownloadStatus.getCompletePath()));
                } else {
                    // AccessLogService is started once for each lecture that actually starts
                    // playing.
                    Intent intent = new Intent(getActivity(), AccessLogService.class);
                    getActivity().startService(intent);
                    // Plays the first entry of getVideos(), so a completed lecture must have at
                    // least one video or get(0) throws.
                    PlayVideoEvent playVideoEvent = new PlayVideoEvent(lectureDownloadStatus, (Video) lectureDownloadStatus.getVideos().get(0));
                    MainApplication.BUS.post(playVideoEvent);
                }
            } else {
                if(!classroomDownloaded.isSubscribed()){
                    Toast.makeText(getActivity(), "Please subscribe and join to watch/download videos",Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(getActivity(), "Please join this class to continue watching.",Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * The reload runs asynchronously, so updateLectureInList here works on the adapter from the
     * previous load, if there is one.
     */
    @Override
    public void onResume() {
        super.onResume();
        onViewVisible();
        updateLectureInList();
    }

    /**
     * Does nothing while mListener is null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * If any group is expanded, every group is collapsed; only when all are collapsed is every
     * group expanded. For example, with three chapters and one open, a tap closes all three, and
     * the next tap opens all three. Without an adapter nothing happens.
     */
    protected void toggleExpandedState() {

        ExpandableListAdapter expandableListAdapter = this.mDownloadLectureListView.getExpandableListAdapter();
        if (expandableListAdapter != null) {
            int groupCount = expandableListAdapter.getGroupCount();
            boolean toCollapse = false;
            for (int i = 0; i < groupCount; i++) {
                boolean groupExpanded = this.mDownloadLectureListView.isGroupExpanded(i);
                if (groupExpanded) {
                    toCollapse = true;
                    break;
                }
            }
            if (toCollapse) {
                for (int i = 0; i < groupCount; i++) {
                    this.mDownloadLectureListView.collapseGroup(i);
                }
            } else {
                for (int i = 0; i < groupCount; i++) {
                    this.mDownloadLectureListView.expandGroup(i);
                }
            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Clears the reference that onCreateView registered in the activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
        classroomActivity.setDownloadedLectureFragment(null);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Each call starts a new fetcher on the shared pool, so overlapping calls (resume plus a
     * finished delete) can run at the same time and apply their results in whichever order they
     * finish.
     */
    @Override
    public void onViewVisible() {
        DownloadedLectureFetcher downloadedLectureFetcher = new DownloadedLectureFetcher();
        downloadedLectureFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mClassRoomId);
    }

    @Override
    public void onDownloadClicked(DownloadableViewHolder lectureItemViewHolder) {


    }

    /**
     * Nothing is deleted here; the view holder is passed to a confirmation dialog tagged
     * ClassroomActivity.DELETE_LECTURE. The holder must be a LectureItemViewHolder or the cast
     * throws.
     */
    @Override
    public void onDownloadCancel(DownloadableViewHolder lectureItemViewHolder) {
        final LectureItemViewHolder lectureItemViewHolder1 = (LectureItemViewHolder) lectureItemViewHolder;
        ViewPlanDialog.checkAndShow(getActivity().getSupportFragmentManager(), getString(R.string.delete_lecture_text), getString(R.string.delete_lecture_title), ClassroomActivity.DELETE_LECTURE, lectureItemViewHolder1, null, null, false);

    }

    /**
     * The lecture id and section id are passed in this order because LectureDeleteTask reads
     * longs[0] and longs[1]. The download icon is disabled at once, before the background delete
     * finishes.
     */
    public void cancelDownload(final LectureItemViewHolder lectureItemViewHolder) {
        DownloadedClassroomLectureFragment.LectureDeleteTask lectureDeleteTask = new DownloadedClassroomLectureFragment.LectureDeleteTask();
        lectureDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lectureItemViewHolder.lecture.id, lectureItemViewHolder.lecture.sectionId);
        lectureItemViewHolder.enableDownloadIcon(false);
    }

    /**
     * Chooses a lecture only when the activity has none yet. It returns the first completed
     * lecture, in chapter order and then lecture order, that is public or whose classroom the user
     * has joined and subscribed to, and stores it in the activity as a side effect. It returns
     * null when a lecture is already set, when sections is null or empty, or when nothing
     * qualifies.
     */
    private LectureDownloadStatus getLectureToPlay(List sections) {
        ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
        LectureDownloadStatus lectureRequest = null;
        if (classroomActivity.getLecture() == null) {
            if (sections != null && sections.size() > 0) {
                ClassroomDownloaded classroomDownloaded = classroomActivity.getmClassroom();
                // Unchecked cast: the list from the fetcher must hold ChapterDownloaded items.
                for (ChapterDownloaded sectionDownload : (List<ChapterDownloaded>)sections) {
                    for (LectureDownloadStatus loopList : sectionDownload.lectures) {
                        if (loopList.isCompleted()) {
                            if (loopList.isPublic ||(classroomDownloaded.isHasJoined() && classroomDownloaded.isSubscribed())) {
                                lectureRequest = loopList;
                                classroomActivity.setLecture(lectureRequest);
                                return lectureRequest;
                            }

                        }

                    }

                }

            }
        }
        return lectureRequest;
    }

    /**
     * The isAdded guard matters because this runs from an async task that can finish after the
     * fragment has left its activity.
     */
    private void updateListViewDownloaded(List lectures, ClassroomDownloaded classroomDownloaded) {
        if(isAdded()) {
            ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
            ClassroomDownloaded classroomDownloaded1 = classroomActivity.getmClassroom();
            LectureDownloadStatus lecture = getLectureToPlay(lectures);
            // Falls back to the activity's current lecture when getLectureToPlay did not pick a
            // new one.
            if(lecture==null){
                lecture = classroomActivity.getLecture();
            }
            // On the first load the adapter is created and every chapter is expanded. Later loads
            // swap the data through changeList, so the user's expand or collapse state is kept.
            if (mDownloadLectureListView.getExpandableListAdapter() == null) {
                mDownloadLectureListView.setGroupIndicator(getResources().getDrawable(R.drawable.group_state_list));
                DownloadedLectureExpandableAdapter downloadedLectureExpandableAdapter = new DownloadedLectureExpandableAdapter(getActivity(), lectures, mDownloadLectureListView, this, classroomDownloaded);
                downloadedLectureExpandableAdapter.setCurrentLecture(lecture);
                mDownloadLectureListView.setAdapter(downloadedLectureExpandableAdapter);
                for (int i = 0; i < downloadedLectureExpandableAdapter.getGroupCount(); i++) {
                    mDownloadLectureListView.expandGroup(i);
                }
            } else {
                DownloadedLectureExpandableAdapter downloadedLectureExpandableAdapter = (DownloadedLectureExpandableAdapter) mDownloadLectureListView.getExpandableListAdapter();
                downloadedLectureExpandableAdapter.changeList(lectures);
                downloadedLectureExpandableAdapter.setCurrentLecture(lecture);
                downloadedLectureExpandableAdapter.notifyDataSetChanged();
            }

            // A play event is posted on every reload that has a lecture, so each resume or delete
            // re-posts the current lecture. The Video carries only the HLS URL, and here a
            // non-public lecture needs only a subscription, not a join.
            if (lecture != null) {
                Video video = new Video();
                video.setHlsUrl(lecture.getHlsUrl());
                if(lecture.isPublic || (classroomDownloaded1 != null && classroomDownloaded1.isSubscribed())) {

                    PlayVideoEvent playVideoEvent = new PlayVideoEvent(lecture, video);
                    MainApplication.BUS.post(playVideoEvent);
                }
            }
        }

    }

    /**
     * Inner class, so it uses the fragment's context and calls onViewVisible on it when done. The
     * database is started only if it is not running yet.
     */
    class LectureDeleteTask extends AsyncTask<Long, Integer, Long> {
        long lectureId;
        long sectionId;

        @Override
        protected Long doInBackground(Long... longs) {
            lectureId = longs[0];
            sectionId = longs[1];
            if (!DbHandler.isStarted()) {
                DbHandler.start(getContext());
            }

            // The delete call returns the removed row, whose stored path is then used to remove
            // the lecture's folder from storage.
            LectureDownloadStatus lectureDownloadStatus = DbHandler.getDbHandler().deleteLectureDownloadStatus(lectureId, true);
            String lecturePath = lectureDownloadStatus.getCompletePath();
            AppUtils.deleteFolder(lecturePath, getContext());
            return lectureId;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
            // Runs on the main thread and reloads the list so the deleted lecture disappears.
            onViewVisible();
        }

    }

    /**
     * Loads the classroom by id in the background. The classroomDownloaded field carries it from
     * doInBackground to onPostExecute, because only the chapter list is the task's result.
     */
    class DownloadedLectureFetcher extends AsyncTask<Long, Integer, List> {
        ClassroomDownloaded classroomDownloaded;

        @Override
        protected List doInBackground(Long... longs) {
            long classroomId = longs[0];
            DbHandler.start(getContext());
            DbHandler dbHandler = DbHandler.getDbHandler();
            classroomDownloaded = dbHandler.getClassroomDownloadedForId(classroomId);
            // Chapters are refreshed from the store before getChapters is read, so the returned
            // list reflects the current download records.
            classroomDownloaded.updateChapterFromStore();
            return classroomDownloaded.getChapters();
        }

        /**
         * Groups downloaded lectures into chapters keyed by a TreeMap sorted by chapter order.
         */
        private ArrayList setupLecture(long classroomId) {
            ArrayList<LectureDownloadStatus> lectureDownloadStatuses = (ArrayList<LectureDownloadStatus>)DbHandler.getDbHandler().getDownloadedLecturesFor(classroomId, false);
            if(lectureDownloadStatuses.size() <=0){
                return new ArrayList();
            }

            TreeMap<Chapter, Chapter> chapterMap = new TreeMap<>(new Comparator<Chapter>() {
                @Override
                public int compare(Chapter section, Chapter s2) {
                    // Equal ids compare as 0; otherwise the order difference decides. For example,
                    // id 7 with order 2 against id 9 with order 5 gives -3, so chapter 7 sorts
                    // first. Two different ids with the same order also give 0 and are treated as
                    // one key.
                    return section.id == s2.id ? 0 : section.order - s2.order;
                }
            });

            for(LectureDownloadStatus loopList : lectureDownloadStatuses){
                Chapter chapter = new Chapter();
                chapter.id = loopList.getSectionId();
                chapter.order = loopList.getSectionOrder();
                chapter.name = loopList.getSectionName();
                // containsKey and get use the comparator, so the freshly built Chapter finds the
                // stored key and the lecture is appended to the stored chapter's list.
                if(chapterMap.containsKey(chapter)){
                    chapter = chapterMap.get(chapter);
                    Lecture lecture = getLecture(loopList);
                    chapter.lectures.add(lecture);
                }
                else{
                    chapter.lectures = new ArrayList<>();
                    chapter.lectures.add(getLecture(loopList));
                    chapterMap.put(chapter, chapter);
                }
            }
            ArrayList<Chapter> chapters = new ArrayList<>();
            chapters.addAll(chapterMap.navigableKeySet());
            return new ArrayList();
        }

        /**
         * Makes one extra database query per chapter to fill in its stored lectures.
         */
        private List<ChapterDownloaded> getChaptersFor(ClassroomDownloaded classroomDownloaded) {
            List<ChapterDownloaded> chapterDownloadeds1= DbHandler.getDbHandler().getChaptersDownloaded(classroomDownloaded.id);
            for(ChapterDownloaded chapterDownloaded1 : chapterDownloadeds1){
                chapterDownloaded1.lectures = DbHandler.getDbHandler().getStoredLecturesFor(chapterDownloaded1.id);
            }
            return chapterDownloadeds1;
        }

        /**
         * Converts a download record into a Lecture with a single Video built from its HLS URL.
         */
        private Lecture getLecture(LectureDownloadStatus lectureDownload) {
            Lecture lecture = new Lecture();
            lecture.id = lectureDownload.getLectureId();
            lecture.classroomId = lectureDownload.getClassroomId();
            lecture.sectionId = lectureDownload.getSectionId();
            lecture.name = lectureDownload.getLectureName();
            lecture.sectionName = lectureDownload.getSectionName();
            lecture.classroomName = lectureDownload.getClassroomName();
            lecture.fullDownloadedPath = lectureDownload.getCompletePath();
            lecture.duration = lectureDownload.getTotalSize();
            lecture.videos = new ArrayList<>();
            lecture.videos.add(new Video(lectureDownload.getHlsUrl()));
            return lecture;
        }

        /**
         * Runs on the main thread, so the list view can be updated directly here.
         */
        @Override
        protected void onPostExecute(List sections) {
            super.onPostExecute(sections);
            updateListViewDownloaded(sections, classroomDownloaded);
        }
    }
}
