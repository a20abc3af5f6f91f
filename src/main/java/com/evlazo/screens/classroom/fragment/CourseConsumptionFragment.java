/*
 * Shows a classroom's chapters and lectures in an expandable list, picks the lecture to open, and
 * relays lecture download progress to registered listeners. Once the base class has fetched the
 * classroom, updateViewAfterFetchingData builds the adapter, chooses a lecture (from the fragment
 * arguments, then the activity's lecture id, then the first lecture), and loads that lecture's
 * video notes. Tapping a lecture row makes it current on the activity and the adapter, fetches its
 * video and saves it in the background. Download-progress bus events are forwarded to every
 * listener in downloadUpdateListeners.
 */
package com.evlazo.screens.classroom.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.ChapterDownloaded;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.events.AttachementDownloadStatusUpdateEvent;
import com.evlazo.events.LectureDownloadStatusUpdateEvent;
import com.evlazo.models.classroom.LectureVideoNotesResponse;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.classroom.activity.ClassroomActivity;
import com.evlazo.screens.classroom.adapter.CourseExpandableAdapter;
import com.evlazo.screens.classroom.contract.DownloadEventUpdateObserver;
import com.evlazo.screens.classroom.contract.DownloadUpdateListener;
import com.evlazo.utils.UrlConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class CourseConsumptionFragment extends ClassroomLecturesFragment implements DownloadEventUpdateObserver {

    /**
     * Lecture id read back from the host activity; zero or less means no lecture has been picked.
     */
    private long lectureId = 0;
    /**
     * Created on first add; a set, so adding the same listener twice keeps one entry.
     */
    HashSet<DownloadUpdateListener> downloadUpdateListeners;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // storeData is fixed here, before super.onCreateView runs. If the host is not a
        // ClassroomActivity, it keeps its earlier value.
        FragmentActivity activity = getActivity();
        if(activity != null && activity instanceof ClassroomActivity){
            ClassroomActivity classroomActivity = (ClassroomActivity) activity;
            if(classroomActivity.isUpdateAll()){
                storeData = true;
            }else{
                storeData = false;
            }
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void updateViewAfterFetchingData(ClassroomDownloaded classroom, HashMap<Long, Integer> downloadedLectures) {

        ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
        mExpandableListView = (ExpandableListView) mRootView.findViewById(R.id.elv_lectures);
        mExpandableListView.setGroupIndicator(getResources().getDrawable(R.drawable.group_state_list));

        try {
            // Everything in this try is logged on failure, and the method then goes on to pick a
            // lecture.
            RelativeLayout progressBarLayout = (RelativeLayout) mRootView.findViewById(R.id.progress_bar);
            progressBarLayout.setVisibility(View.GONE);
            this.downloadedLectures = downloadedLectures;

            // This fragment fills two of the adapter's listener roles.
            mClassroomExpandableAdapter = new CourseExpandableAdapter(getActivity(), mClassroom, mExpandableListView, this, this, downloadedLectures);

            mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Returning true consumes the click, so the list does no default handling of
                    // its own.
                    handleChildClick(parent, v, groupPosition, childPosition);
                    return true;
                }
            });

            mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // Returning true stops the list's default expand/collapse toggle;
                    // handleGroupClicked decides what happens instead.
                    handleGroupClicked(groupPosition);
                    return true;
                }
            });
        }catch (Exception e){
            Log.e(TAG,"caught exception while getting context from activity",e);
        }



        // A lecture passed in the arguments takes priority over the activity's lecture id.
        LectureDownloadStatus lecture = (LectureDownloadStatus) getArguments().getSerializable("lectures");
        lectureId = ((ClassroomActivity) getActivity()).getLectureId();

        if (lecture == null && lectureId > 0) {
            lecture = getLecture(lectureId);
        } else if (lecture == null && lectureId <= 0) {
            // no lecture selected yet: start with the first lecture of the first chapter
            lecture = ((ChapterDownloaded) classroom.getChapters().get(0)).lectures.get(0);
        }

        classroomActivity.setLecture(lecture);

        // A lecture still in watched state 0 has its start logged once and is then marked 1, so
        // the adapter can redraw it as watched.
        if (lecture != null && lecture.watchedState.intValue() == 0) {
            enterStartLogs(lecture, classroom);
            lecture.watchedState = 1;
            mClassroomExpandableAdapter.notifyDataSetChanged();
        }
        // Video notes are fetched only when the user has joined the classroom or the lecture is
        // public. Otherwise playNextVideo() is called instead.
        if (lecture != null && (classroom.hasJoined || lecture.isPublic)) {
            String url = UrlConstants.LECTURE_VIDEO_NOTES + lecture.getLectureId();
            SimpleHttpAgent<LectureVideoNotesResponse> videoNotesResponseSimpleHttpAgent = new SimpleHttpAgent<LectureVideoNotesResponse>(getActivity(),url, lectureVideoNotesResponseResponseListener, videoErrorListener, LectureVideoNotesResponse.class);
            videoNotesResponseSimpleHttpAgent.get();
            mClassroomExpandableAdapter.setCurrentLecture(lecture);
        } else if (lecture != null) {
            playNextVideo();
        }

        // The adapter is attached only after the current lecture is set. Then every group is
        // expanded, so all lectures show from the start.
        mExpandableListView.setAdapter(mClassroomExpandableAdapter);

        final int groupCount = mClassroomExpandableAdapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            mExpandableListView.expandGroup(i);
        }
    }


    /**
     * Linear search through every section's lectures for a matching id. Chapters with a null
     * lecture list are skipped, the first match is returned, and null is returned when nothing
     * matches.
     */
    protected LectureDownloadStatus getLecture(long lectureId) {
        ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
        List<ChapterDownloaded> sectionList = classroomActivity.getmClassroom().getSections();
        LectureDownloadStatus retVal = null;
        for (ChapterDownloaded chapter : sectionList) {
            if (chapter.lectures == null)
                continue;
            for (LectureDownloadStatus lecture : chapter.lectures) {
                if (lectureId == lecture.getLectureId().longValue()) {
                    retVal = lecture;
                    return retVal;
                }
            }
        }
        return retVal;
    }


    @Override
    protected void handleChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition) {
        ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
        ClassroomDownloaded classroomDownloaded = classroomActivity.getmClassroom();
        LectureDownloadStatus currentLecture = classroomActivity.getLecture();

        // Group positions run one ahead of the chapter list: group 1 maps to chapter 0, and so on.
        LectureDownloadStatus lecture = ((ChapterDownloaded) mClassroom.getChapters().get(groupPosition - 1)).lectures.get(childPosition);
        SegmentIOUtils.sendClickEvent(getActivity(), "classroom", "click-lecture",
                new Properties()
                        .putValue("LECTURE_ID", lecture.getLectureId())
                        .putValue("CLASSROOM_ID", Long.valueOf(lecture.getClassroomId())));

        // Users who have not joined can open only public lectures; any other tap goes to the
        // activity's join flow.
        if (!classroomDownloaded.hasJoined && !lecture.isPublic) {
            classroomActivity.viewPlanJoinNowClicked();
        } else if (currentLecture == null || !currentLecture.getLectureId().equals(lecture.getLectureId())) {
            classroomActivity.setLectureId(lecture.getLectureId());
            classroomActivity.setLecture(lecture);
            mClassroomExpandableAdapter.setCurrentLecture(lecture);
            mClassroomExpandableAdapter.notifyDataSetChanged();

            if (lecture.watchedState.intValue() == 0) {
                enterStartLogs(lecture, classroomDownloaded);
                // changeToWatched runs after enterStartLogs, so the start is logged only on the
                // first tap while watchedState is 0.
                lecture.changeToWatched();
            }
            mExpandableListView.setSelectedChild(groupPosition, childPosition, true);
            getLectureVideo(lecture);
            // The updated lecture row is saved off the UI thread, on the shared thread pool.
            UpdateLectureTask updateLectureTask = new UpdateLectureTask();
            updateLectureTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,lecture);
        }

    }

    @Override
    public void addDownloadUpdateListener(DownloadUpdateListener downloadUpdateListener) {
        if(downloadUpdateListeners == null){
            downloadUpdateListeners = new HashSet<DownloadUpdateListener>();
        }

        // Null listeners are ignored.
        if(downloadUpdateListener != null) {
            downloadUpdateListeners.add(downloadUpdateListener);
        }
    }


    @Override
    public void removeDownUpdateListener(DownloadUpdateListener downloadUpdateListener) {
        if(downloadUpdateListeners != null && downloadUpdateListener != null) {
            downloadUpdateListeners.remove(downloadUpdateListener);
        }
    }

    @Override
    @Subscribe
    public void handleLectureDownloadStatusUpdateEvent(LectureDownloadStatusUpdateEvent lectureDownloadStatusUpdateEvent) {
       // Each registered listener gets the event's lecture id and download percentage. With no
       // listeners added, the event is dropped.
       if(downloadUpdateListeners != null){
           for (DownloadUpdateListener downloadUpdateListener : downloadUpdateListeners) {
               downloadUpdateListener.downloadEventReceived(lectureDownloadStatusUpdateEvent.getLectureId(),lectureDownloadStatusUpdateEvent.getPercentageDownloaded());
           }
       }
    }

    @Override
    public void handleAttachmentDownloadStatusUpdateEvent(AttachementDownloadStatusUpdateEvent attachementDownloadStatusUpdateEvent) {

    }

    class UpdateLectureTask extends AsyncTask<LectureDownloadStatus, Integer, Boolean> {

        /**
         * The application context is taken when the task is built, on the UI thread, so the
         * background work never calls getActivity().
         */
        private final Context appContext = getActivity().getApplicationContext();


        @Override
        protected Boolean doInBackground(LectureDownloadStatus... params) {
            LectureDownloadStatus lecture = params[0];
            // Starts the database handler if it is not running yet, then saves the lecture's
            // status. The result is always null.
            if(!DbHandler.isStarted()){
                DbHandler.start(appContext);
            }
            DbHandler.getDbHandler().saveUpdatedLectureDownloadStatusPercent(lecture);
            return null;
        }
    }
}
