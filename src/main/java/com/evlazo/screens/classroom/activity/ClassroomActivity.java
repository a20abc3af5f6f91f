/*
 * Runs the classroom screen: it loads a classroom by id over HTTP, or builds from cached sections
 * or offline mode, then adds a video player fragment and a tab pager, and handles joining,
 * leaving, chat with the professor and problem reports. Fragments hand themselves in through
 * setters, and the activity forwards calls and event-bus events to them; the bus is registered
 * only between onResume and onPause. The loaded classroom (mClassroom) and the selected lecture
 * are shared by every flow, and setmClassroom copies the classroom into the result intent so a
 * caller that started this screen for result gets it back. A sensor listener snaps the requested
 * orientation, and onConfigurationChanged resizes the video area to match.
 */
package com.evlazo.screens.classroom.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.applozic.mobicomkit.uiwidgets.conversation.activity.ConversationActivity;
import com.facebook.FacebookSdk;
import com.google.android.exoplayer.custom.BandWidthEvent;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.ChapterDownloaded;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.database.tables.NotesDownloaded;
import com.evlazo.events.ApiErrorEvent;
import com.evlazo.events.CancelRefreshEvent;
import com.evlazo.events.NoNetEvent;
import com.evlazo.events.PlayVideoEvent;
import com.evlazo.events.RefreshNeededEvent;
import com.evlazo.events.ReportProblemEvent;
import com.evlazo.events.RequestPlayVideoEvent;
import com.evlazo.events.ShowVideoSettingsDialogEvent;
import com.evlazo.events.SwitchVideoEvent;
import com.evlazo.exoplayer.custom.PlayerEventsHandler;
import com.evlazo.fragment.ApiFatiFragment;
import com.evlazo.fragment.NoNetDialogFragment;
import com.evlazo.models.Subject;
import com.evlazo.models.Video;
import com.evlazo.models.classroom.FeedbackReasons;
import com.evlazo.models.classroom.JoinClassroom;
import com.evlazo.models.classroom.LectureFeedbackReason;
import com.evlazo.models.classroom.LectureNotes;
import com.evlazo.models.professor.Classroom;
import com.evlazo.models.user.UserImage;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.classroom.activity.preferences.SettingsActivityNew;
import com.evlazo.screens.classroom.adapter.ClassroomTabAdapter;
import com.evlazo.screens.classroom.adapter.LectureItemViewHolder;
import com.evlazo.screens.classroom.contract.DownloadableViewHolder;
import com.evlazo.screens.classroom.contract.OnShowSettingsDialog;
import com.evlazo.screens.classroom.fragment.AttachmentFragment;
import com.evlazo.screens.classroom.fragment.ClassroomLecturesFragment;
import com.evlazo.screens.classroom.fragment.DownloadedClassroomLectureFragment;
import com.evlazo.screens.classroom.fragment.NoteViewFragment;
import com.evlazo.screens.classroom.fragment.NotesFragment;
import com.evlazo.screens.classroom.fragment.preferences.JoinClassroomSelectableListener;
import com.evlazo.screens.classroom.fragment.preferences.JoinNowClassroomFeedbackReasonsDialogFragment;
import com.evlazo.screens.classroom.fragment.preferences.LectureFeedbackListener;
import com.evlazo.screens.classroom.fragment.preferences.LectureFeedbackReasonDialog;
import com.evlazo.screens.classroom.fragment.preferences.ViewPlanDialog;
import com.evlazo.screens.classroom.fragment.preferences.ViewPlanNegativeListener;
import com.evlazo.screens.classroom.fragment.preferences.ViewPlanPositiveButtonListener;
import com.evlazo.screens.classroom.service.DownloadService;
import com.evlazo.screens.classroom.service.NoteUpdateService;
import com.evlazo.screens.classroom.video.CourseVideoFragment;
import com.evlazo.screens.classroom.video.CourseVideoFragmentVideoView;
import com.evlazo.screens.feedback.activity.activity.FeedbackActivity;
import com.evlazo.screens.pricingPlan.activity.PricingPlansActivity;
import com.evlazo.screens.subject.adapter.CustomSpinnerAdapter;
import com.evlazo.services.AccessLogService;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.Constants;
import com.evlazo.utils.DateTimeUtil;
import com.evlazo.utils.Device;
import com.evlazo.utils.DeviceUtils;
import com.evlazo.utils.ImageUtil;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.TypeFaceSpan;
import com.evlazo.utils.UrlConstants;
import com.evlazo.utils.UserSetupUtils;
import com.evlazo.videoSettings.VideoSelectionAlgorithm;

import java.io.File;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Besides being an activity, it receives button callbacks from the plan, join and feedback dialogs
 * through the implemented listener interfaces. The query code passed to a dialog decides which
 * branch of onPositiveButtonCLicked or onNegativeButtonClicked runs when the user answers.
 */
public class ClassroomActivity extends AppCompatActivity implements JoinClassroomSelectableListener, ViewPlanPositiveButtonListener, ViewPlanNegativeListener, LectureFeedbackListener {

    public static final String VIDEO_URL = "videoUrl";
    public static final String LECTURE_ID = "lectureId";
    /**
     * Static, so it is shared across instances; setNetconectionText writes to it only when it has
     * been assigned.
     */
    protected static TextView netConnectionTextView;
    private static final String TAG = ClassroomActivity.class.getSimpleName();
    /**
     * Query codes handed to dialogs and matched in the button callbacks. They are a separate
     * channel from the permission request codes below, so a value such as 1 appearing in both sets
     * does not clash.
     */
    public static final int VIEW_PLAN_CODE = 1;
    public static final int JOIN_CLASSROOM_CODE = 2;
    public static final int DELETE_LECTURE = 3; // this is item deleted from lecture list
    public static final int DELETE_ATTACHMENT = 4; // this is item deleted from the attachment list
    public static final int TIME_TAMPERED = 5;
    public static final int DELETE_NOTE = 6;
    public static final int MUTIPLE_LOGIN = 7;

    /**
     * Used both as the request code when starting CourseConsumptionActivity and as the result code
     * passed to setResult; onActivityResult tests the result code, not the request code.
     */
    public static final int CLASSROOM_CONSUMPTION_JOIN = 101;

    /**
     * Permission request codes; onRequestPermissionsResult passes the stored permissionPayload to
     * the matching fragment when the first result is granted.
     */
    public static final int PERM_LECTURE_DOWNLOAD = 1;
    public static final int PERM_ATTACHMENT_DOWNLOAD = 2;
    private static final String SHOWCASE_ID = "simple example";
    protected static boolean isJoinTourShown = false;
    protected static boolean isChatTourShown = false;
    private static final int PERM_PHONE_STATE = 3;
    /**
     * Static flag read by addVideoPlayer, which adds no player while it is false. onCreate sets it
     * before setupView, onPause clears it and onResume sets it again.
     */
    public static boolean isRunning = false;
    public final static int appId = 32123;
    public final static int lectureQueueId = 32124;
    public final static int attachmentQueueId = 32125;

    protected FrameLayout videoFrameLayout;
    /**
     * Static and shared, holding the last orientation the sensor listener requested. The starting
     * value equals none of the four values the listener stores, so the first reading inside any
     * band triggers a request unless a reject flag blocks it.
     */
    public static int mOrientation = -420;

    protected String imageUrl = "http://www.made-in-england.org/images/monoface2.jpg";
    ArrayList<Classroom> classrooms;
    protected Toolbar toolbar;
    protected TextView mTvJoinNow;
    protected Button btJoinNow;
    protected Spinner dropdownSpinner;
    protected FloatingActionButton buttonChatButton;
    protected MaterialShowcaseView materialShowcaseView;
    public CourseActivityOrientationEventListener courseActivityOrientationEventListener;

    /**
     * Reject flags for the sensor listener: while rejectOrientationChangesFullScreen is set,
     * landscape readings request nothing, and while rejectOrientationChangesSmallScreen is set,
     * portrait readings request nothing. A reading in the opposite kind of band clears each flag.
     */
    public boolean rejectOrientationChangesFullScreen = false;
    public boolean rejectOrientationChangesSmallScreen = false;

    protected String courseName;
    protected String examCategory;
    protected String exam;
    protected String examSlug;
    protected long lectureId;
    /**
     * Read from the intent; when true, a plain join request opens the feedback-reasons dialog
     * instead of the join confirmation.
     */
    private boolean hasClassroom = false;

    protected CourseVideoFragment courseVideoFragment = null;
    protected CourseVideoFragmentVideoView courseVideoFragmentVideoView = null;

    protected boolean replaceFragmentsDueToPlayerChanged = false;

    protected boolean isOffline = false;
    /**
     * Starts true and is set again in onPause; resetTobePaused clears it, and other components
     * read it through shouldBePaused.
     */
    protected boolean isTobePaused = true;
    private boolean isFirstTime = true;
    /**
     * Marks that this instance set the static isRunning, so onDestroy only resets it while this
     * mark is still set; onPause clears the mark.
     */
    private boolean runningSetHere = false;
    private ClassroomPhoneStateListener phoneStateListener;
    protected LinearLayout mLectureTabContainer;
    protected LinearLayout mClassPagerContainer;
    private RelativeLayout.LayoutParams layoutParams;
    protected ClassroomDownloaded mClassroom;
    protected RelativeLayout rlCLassroomStat;

    protected TextView tvRatingCount;
    protected TextView tvStrudentsJoined;
    protected TextView tvDuration;
    protected RatingBar rbRating;

    protected LectureDownloadStatus lecture;
    protected ServiceConnection mConnection;
    protected FrameLayout mVideoContainer;
    protected ClassroomLecturesFragment classroomLecturesFragment;
    protected DownloadedClassroomLectureFragment downloadedLectureFragment;
    protected ViewPager mClassTabViewPager;
    protected NotesFragment noteFragment;
    protected Fragment noteViewFragment;
    protected AttachmentFragment attachmentFragment;
    protected MenuItem leaveClassroomMenuItem;
    protected long mClassroomId;
    protected boolean isUpdateAll = false;
    /**
     * Holds the one object tied to a pending permission request; a second request made before the
     * answer replaces it, and the result callback clears it.
     */
    Object permissionPayload;

    /**
     * Static setter so code without an activity reference can update the shared connection label;
     * it does nothing before the label is assigned.
     */
    public static void setNetconectionText(String string) {
        if (netConnectionTextView != null) {
            netConnectionTextView.setText(string);
        }
    }

    public static int getOrientation() {
        return ClassroomActivity.mOrientation;
    }

    /**
     * Hides the video frame while notes are being taken; note state itself is handled outside this
     * method.
     */
    public void startNoteTaking(boolean isNew, LectureNotes note) {
        videoFrameLayout.setVisibility(View.GONE);
    }

    public void endNoteTaking() {
    }

    public void setTobePaused() {
        this.isTobePaused = true;
    }

    public void resetTobePaused() {
        this.isTobePaused = false;
    }

    /**
     * Reports the flag kept by setTobePaused and resetTobePaused; onPause always leaves it true.
     */
    public boolean shouldBePaused() {
        return this.isTobePaused;
    };

    /**
     * Only one settings listener is held at a time; onShowVideoSettingsDialogEvent passes bus
     * events to it and drops them while it is null.
     */
    protected OnShowSettingsDialog onShowSettingsDialog;

    public OnShowSettingsDialog getOnShowSettingsDialog() {
        return this.onShowSettingsDialog;
    }

    public void setOnShowSettingsDialog(OnShowSettingsDialog onShowSettingsDialog) {
        this.onShowSettingsDialog = onShowSettingsDialog;
    }

    public void removeOnShowSettingsDialog() {
        this.onShowSettingsDialog = null;
    };

    public ClassroomDownloaded getmClassroom() {
        return mClassroom;
    }

    /**
     * Sets the activity result before storing the classroom, so every classroom change, including
     * null from a failed fetch, updates what the caller receives. The sections go into a separate
     * "chapters" list (empty when there are none), and onActivityResult puts them back onto the
     * classroom with setSections.
     */
    public void setmClassroom(ClassroomDownloaded mClassroom)  {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("classroom",(Serializable) mClassroom);
        ArrayList<ChapterDownloaded> chapters  = new ArrayList<>();
        if(mClassroom != null && mClassroom.getSections() != null) {
            chapters.addAll(mClassroom.getSections());
        }
        resultIntent.putExtra("chapters",chapters);
        setResult(CLASSROOM_CONSUMPTION_JOIN,resultIntent);
        this.mClassroom = mClassroom;
    }

    public LectureDownloadStatus getLecture() {
        return lecture;
    }

    public void setLecture(LectureDownloadStatus lecture) {
        this.lecture = lecture;
    }

    /**
     * Prefers the selected lecture's id and falls back to the id read from the intent, which is -1
     * when the intent had none.
     */
    public long getLectureId() {
        return lecture == null ? lectureId : lecture.getLectureId();
    }

    /**
     * Falls back to the id from the intent or from the dropdown before a classroom has loaded,
     * which lets fetchClassroom build its URL before mClassroom exists.
     */
    public long getClassroomId() {
        return mClassroom == null ? mClassroomId : mClassroom.getId();
    }

    /**
     * Asks whichever player fragment exists, checking the ExoPlayer-based fragment first, and
     * returns 0 when neither is present.
     */
    public long getTimeOfVideo() {
        return courseVideoFragment != null ? courseVideoFragment.getVideoTime()
                : courseVideoFragmentVideoView != null ? courseVideoFragmentVideoView.getVideoTime() : 0;
    }

    /**
     * Only one player fragment reference is non-null after addVideoPlayer, so at most one branch
     * acts.
     */
    public void pauseLecture() {
        if(courseVideoFragment != null) {
            courseVideoFragment.pauseVideo();
        } else if (courseVideoFragmentVideoView != null){
            courseVideoFragmentVideoView.onPause();
        }
    }

    public void playNextVideo() {
        if(classroomLecturesFragment!=null) {
            classroomLecturesFragment.playNextVideo();
        }
    }

    /**
     * Posts the join body to the classroom URL with "/join" appended, for example id 42 gives
     * CLASSROOM + "42/join". Success goes to joinClassroomResonseListener and failure to
     * joinNowErrorhandler. mClassroom must already be loaded.
     */
    public void joinClassroomHttpRequest(JoinClassroom joinClassroom) {
        String urlToJoin = UrlConstants.CLASSROOM+mClassroom.getId() + "/join";
        SimpleHttpAgent<ClassroomDownloaded> classroomJoinHttpAgent = new SimpleHttpAgent<>(this, urlToJoin, joinClassroomResonseListener, joinNowErrorhandler, ClassroomDownloaded.class);
        classroomJoinHttpAgent.post(joinClassroom);
    }


    /**
     * On a successful join it hides the stats bar and dropdown, shows the chat button only when
     * chat is enabled, marks the classroom joined, unlocks every lecture and refreshes the
     * fragments. It then saves the classroom in the background. A plain ClassroomActivity that has
     * a selected lecture also opens CourseConsumptionActivity for result with that lecture and
     * classroom.
     */
    ResponseListener<ClassroomDownloaded> joinClassroomResonseListener = new ResponseListener<ClassroomDownloaded>() {

        @Override
        public void response(ClassroomDownloaded responseObject) {
            rlCLassroomStat.setVisibility(View.GONE);
            if(dropdownSpinner!=null) {
                dropdownSpinner.setVisibility(View.GONE);
            }
            if(!mClassroom.isChatEnabled()) {
                buttonChatButton.setVisibility(View.GONE);
            } else {
                buttonChatButton.setVisibility(View.VISIBLE);
                // The chat tour shows once: presentShowcaseView writes the same preference key, so
                // later joins read true and skip it.
                isChatTourShown = getSharedPreferences("tour_shown", MODE_PRIVATE).getBoolean("is_chat_tour_shown", false);

                if(!isChatTourShown) {
                    presentShowcaseView(1000,false);
                }
            }
            if (buttonChatButton != null) {
                buttonChatButton.setImageResource(R.mipmap.ic_ask_translate_black_24dp);
            }
            leaveClassroomMenuItem.setVisible(true);
            mClassroom.hasJoined = true;
            ClassroomActivity.this.setTitle(mClassroom.getUnitName());
            updateLecturePlayable();
            if(classroomLecturesFragment!=null) {
                classroomLecturesFragment.updateLectureList();
            }
            if (attachmentFragment != null) {
                attachmentFragment.onViewVisible();
            }
            UpdateClassroomDataTask updateClassroomDataTask = new UpdateClassroomDataTask();
            // The thread-pool executor keeps this save from queueing behind other AsyncTasks on
            // the serial default executor.
            updateClassroomDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,mClassroom);

            // The check stops CourseConsumptionActivity, which reaches this listener as well, from
            // starting another copy of itself.
            if(!(ClassroomActivity.this instanceof CourseConsumptionActivity)) {
                LectureDownloadStatus lectureDownloadStatus = getLecture();
                if (lectureDownloadStatus != null) {
                    Intent intent = new Intent(ClassroomActivity.this, CourseConsumptionActivity.class);
                    intent.putExtra("imageUrl", "http://www.made-in-england.org/images/monoface2.jpg");
                    intent.putExtra("examId", "1");
                    intent.putExtra("courseId", "364");
                    intent.putExtra("examCategory", "CA");
                    intent.putExtra("exam", "IPCC");
                    intent.putExtra("courseName", "Taxation by Prof XYZ");
                    intent.putExtra("examSlug", "slug");
                    // Only the lecture id, the lecture name and the classroom come from live data
                    // here; the other extras are fixed values.
                    intent.putExtra("lectureId", lectureDownloadStatus.id);
                    intent.putExtra("lectureName", lectureDownloadStatus.name);
                    intent.putExtra("classroom", mClassroom);
                    startActivityForResult(intent,CLASSROOM_CONSUMPTION_JOIN);
                }
            }
        }
    };

    /**
     * Shared by join and leave requests. A message containing "Classroom Already joined" only
     * hides the stats bar, and any other status below 500 opens the feedback-reasons dialog;
     * server errors of 500 and up are ignored here.
     */
    ContextErrorListener joinNowErrorhandler  = new ContextErrorListener() {

        @Override
        public void handleError(int statusCode, String errorMessage) {
            if(errorMessage.contains("Classroom Already joined")) {
                rlCLassroomStat.setVisibility(View.GONE);
            } else if(statusCode < 500) {
                showClassroomLeaveDialog(false, 1);
            }
        }
    };

    /**
     * Records an analytics click with unit, professor and unit id, then either starts the join
     * flow or, when the classroom cannot be joined, offers the pricing plans.
     */
    public void joinNowClicked() {
        Properties properties = new Properties()
                .putValue("UNIT_NAME", mClassroom.getUnitName())
                .putValue("PROF_NAME", mClassroom.getProfessor().getName())
                .putValue("UNIT_ID", mClassroom.getUnitId());
        SegmentIOUtils.sendClickEvent(this, "classroom", "click-join", properties);
        if(mClassroom.canJoin) {
            joinClassroom(null);
        } else {
            viewPlanDialogCreate();
        }
    }

    /**
     * Same decision as joinNowClicked without the analytics event, for callers that already logged
     * the click.
     */
    public void viewPlanJoinNowClicked() {
        if (mClassroom.canJoin) {
            joinClassroom(null);
        } else {
            viewPlanDialogCreate();
        }
    }

    /**
     * The dialog returns VIEW_PLAN_CODE to onPositiveButtonCLicked, which opens
     * PricingPlansActivity.
     */
    public void viewPlanDialogCreate() {
        ViewPlanDialog.checkAndShow(
            getSupportFragmentManager(),
            getString(R.string.view_all_plans_text),
            getString(R.string.view_all_plans_title),
            VIEW_PLAN_CODE,
            null,
            "View Plans".toUpperCase(),
            "cancel".toUpperCase(),
            false
        );
    }

    /**
     * Fetches the feedback reasons first and opens the dialog only after they arrive, so nothing
     * appears if that request fails. leaveCLassroom decides whether the dialog leaves or joins,
     * and joinClassroomId is passed through to it unchanged.
     */
    public void showClassroomLeaveDialog(final boolean leaveCLassroom, final long joinClassroomId) {
        String url = UrlConstants.FEEDBACK_REASONS;
        SimpleHttpAgent<FeedbackReasons[]> feedbackReasonsSimpleHttpAgent = new SimpleHttpAgent<FeedbackReasons[]>(this, url, new ResponseListener<FeedbackReasons[]>() {
            @Override
            public void response(FeedbackReasons[] responseObject) {
                ClassroomActivity.this.joinNowDialog(responseObject, mClassroom, leaveCLassroom, joinClassroomId);
            }
        }, FeedbackReasons[].class);
        feedbackReasonsSimpleHttpAgent.get();
    }

    public void joinNowDialog(FeedbackReasons[] feedbackReasons, ClassroomDownloaded classroomDownloaded, boolean leaveCLassroom, long joinClassroomId) {
        JoinNowClassroomFeedbackReasonsDialogFragment.checkAndShow(getSupportFragmentManager(), feedbackReasons, classroomDownloaded, leaveCLassroom, joinClassroomId);
    }

    /**
     * With a null argument and no current classroom it shows a confirmation whose positive button
     * (JOIN_CLASSROOM_CODE) sends an empty JoinClassroom; a non-null argument posts at once. A
     * current classroom from the intent sends the user to the feedback-reasons dialog instead.
     */
    @Override
    public void joinClassroom(JoinClassroom joinClassroom) {
        if (hasClassroom) {
            showClassroomLeaveDialog(false, 1);
        } else if (joinClassroom != null) {
            joinClassroomHttpRequest(joinClassroom);
        } else {
            ViewPlanDialog.checkAndShow(
                getSupportFragmentManager(),
                getString(R.string.join_classrom_text),
                getString(R.string.join_classroom_title),
                JOIN_CLASSROOM_CODE,
                null,
                null,
                null,
                false
            );
        }
    }

    /**
     * Switches to another classroom: it shows a blocking progress dialog, removes the player and
     * pager views, forgets the loaded classroom and lecture, and refetches. With mClassroom null,
     * fetchClassroom takes its network branch using the new mClassroomId.
     */
    public void updateClassroom(Long joinClassroomId) {
        mClassroomId = joinClassroomId;
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // Views must go before mClassroom is cleared, because the fetch response rebuilds
        // fragments and tabs from scratch.
        removeAllViews();
        mClassroom = null;
        lecture = null;
        lectureId = 0;
        fetchClassroom();
    }

    /**
     * Posts to the classroom URL with "/leave" appended. On success it marks the classroom not
     * joined and starts the request that ends with finish(); errors reuse the join error handler.
     */
    @Override
    public void leaveClassroom(JoinClassroom joinClassroom) {
        String urlToLeave = UrlConstants.CLASSROOM+mClassroom.getId() + "/leave";
        SimpleHttpAgent<ClassroomDownloaded> classroomJoinHttpAgent = new SimpleHttpAgent<>(this, urlToLeave, new ResponseListener<ClassroomDownloaded>() {
            @Override
            public void response(ClassroomDownloaded responseObject) {
                buttonChatButton.setVisibility(View.GONE);
                mClassroom.setHasJoined(false);
                navigateToClassroomLisActivity();
                if(classroomLecturesFragment!=null) {
                    classroomLecturesFragment.updateLectureList();
                }
            }
        }, joinNowErrorhandler, ClassroomDownloaded.class);
        classroomJoinHttpAgent.post(joinClassroom);
    }

    /**
     * Formats the subject id into GET_ALL_UNITS and closes this screen only when that request
     * succeeds; if it fails, the activity stays open.
     */
    private void navigateToClassroomLisActivity() {
        String classroomListUrl = MessageFormat.format(UrlConstants.GET_ALL_UNITS, mClassroom.subject.id);
        SimpleHttpAgent<Subject> subjectHttpAgent = new SimpleHttpAgent<Subject>(this, classroomListUrl, new ResponseListener<Subject>() {
            @Override
            public void response(Subject responseObject) {
                finish();
            }
        }, Subject.class);
        subjectHttpAgent.get();
    }

    /**
     * Dispatch for positive dialog answers. For the delete codes, object is the view holder given
     * to the dialog; lecture deletes go to the online lecture list when present and to the
     * downloaded list otherwise.
     */
    @Override
    public void onPositiveButtonCLicked(int queryCode, Object object) {
        switch (queryCode) {
            case VIEW_PLAN_CODE:
                startActivity(new Intent(getApplicationContext(), PricingPlansActivity.class));
                break;
            case JOIN_CLASSROOM_CODE:
                JoinClassroom joinClassroom = new JoinClassroom();
                joinClassroomHttpRequest(joinClassroom);
                break;
            case DELETE_LECTURE:
                if (classroomLecturesFragment != null) {
                    classroomLecturesFragment.cancelDonwload((LectureItemViewHolder) object);
                } else if (downloadedLectureFragment != null) {
                    downloadedLectureFragment.cancelDownload((LectureItemViewHolder) object);
                }
                break;
            case DELETE_ATTACHMENT:
                if (attachmentFragment != null) {
                    attachmentFragment.cancelDownload((DownloadableViewHolder) object);
                }
                break;
            case DELETE_NOTE:
                // The note view field is typed as a plain Fragment, so the cast is guarded by
                // instanceof.
                if (noteViewFragment != null && noteViewFragment instanceof NoteViewFragment) {
                    ((NoteViewFragment) noteViewFragment).deleteNoteOkClicked();
                }
                break;
            case MUTIPLE_LOGIN:
                // MUTIPLE_LOGIN: the user chose to keep this device, so the video token is
                // re-registered before playback resumes.
                registerVideoTokenUpdate();
                break;
            default:
        }
    }

    /**
     * Sends a PUT with an empty body. On success the current lecture is requested again at "high"
     * quality through the lecture list; on any error the activity finishes.
     */
    private void registerVideoTokenUpdate () {
        String url = UrlConstants.USER_TOKEN_UPDATE;
        SimpleHttpAgent<Object> videoTokenUpdate = new SimpleHttpAgent<Object>(this, url, new ResponseListener<Object>() {
            @Override
            public void response(Object o) {
                if (classroomLecturesFragment != null && getLecture() != null) {
                    classroomLecturesFragment.requestVideoPlay(new RequestPlayVideoEvent(getLecture(), "high"));
                }
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int statusCode, String errorMessage) {
                finish();
            }
        }, Object.class);
        videoTokenUpdate.put("");
    }

    public void setNoteFragment(NotesFragment noteFragment) {
        this.noteFragment = noteFragment;
    }

    /**
     * Stores the fallback id that getLectureId returns while no lecture object is selected.
     */
    public void setLectureId(long lectureId) {
        this.lectureId = lectureId;
    }

    /**
     * Showing downloaded lectures also hides the classroom stats bar when the layout already
     * exists.
     */
    public void setDownloadedLectureFragment(DownloadedClassroomLectureFragment downloadedLectureFragment) {
        this.downloadedLectureFragment = downloadedLectureFragment;
        if (rlCLassroomStat != null) {
            rlCLassroomStat.setVisibility(View.GONE);
        }
    }

    public void updateNotesForCurrentLecture() {
        if(noteFragment != null) {
            noteFragment.updateNotes();
        }
    }

    /**
     * MUTIPLE_LOGIN negative answer: the user gave up this session, so local user data is deleted
     * and the user logged out; the activity finishes even if that throws. The missing break only
     * falls into an empty default.
     */
    @Override
    public void onNegativeButtonClicked(int queryCode, Object object) {
        switch (queryCode) {
            case MUTIPLE_LOGIN:
                // The database is started first because deleteUserData needs a running DbHandler.
                if (!DbHandler.isStarted()) {
                    DbHandler.start(this);
                }
                try {
                    DbHandler.getDbHandler().deleteUserData();
                    UserSetupUtils.logOut(this);
                } catch (Exception e) {
                    AppUtils.log("logout",e);
                }
                finish();
            default:
        }
    }

    public void setAttachmentFragment(AttachmentFragment attachmentFragment) {
        this.attachmentFragment = attachmentFragment;
    }

    /**
     * Fire-and-forget post of the chosen reason; success is only logged, and no error listener is
     * given.
     */
    @Override
    public void sendLectureFeedbackReason(LectureFeedbackReason feedback) {
        String url = UrlConstants.LECTURE_FEEDBACK_POST;
        SimpleHttpAgent<AccessLogService.AccessLogReply> simpleHttpAgent = new SimpleHttpAgent<AccessLogService.AccessLogReply>(
                getApplicationContext(),
                url,
                new ResponseListener<AccessLogService.AccessLogReply>() {
                    @Override
                    public void response(AccessLogService.AccessLogReply responseObject) {
                        Log.i("classroom", "lecture feedback reason set");
                    }
                },
                AccessLogService.AccessLogReply.class);
        simpleHttpAgent.post(feedback);
    }

    public boolean isOffline() {
        return this.isOffline;
    }

    public boolean isUpdateAll() {
        return this.isUpdateAll;
    }

    /**
     * Linear search through every section's lectures by lecture id; returns null when none
     * matches. Requires a loaded classroom, since its sections are read directly.
     */
    public LectureDownloadStatus getLectureFor(long courseLectureId) {
        ClassroomDownloaded classroomDownloaded = getmClassroom();
        for(ChapterDownloaded chapter : classroomDownloaded.getSections()) {
            for(LectureDownloadStatus lecture: chapter.lectures) {
                // getLectureId returns an object here, and the long argument is boxed for equals,
                // so values are compared rather than references.
                if (lecture.getLectureId().equals(courseLectureId)) {
                    return lecture;
                }
            }
        }
        return null;
    }

    public void playVideoIfPaused() {
        if(courseVideoFragment != null) {
            courseVideoFragment.playVideoIfPaused();
        }
    }

    public void disableFloatingButtonInDownload(){
        if(buttonChatButton != null) {
            buttonChatButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs because the activity handles orientation changes itself. The media controller is hidden
     * first on both player kinds so it is not left floating over the new layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(courseVideoFragment != null) {
            courseVideoFragment.hideMediaController();
        }
        if(courseVideoFragmentVideoView != null) {
            courseVideoFragmentVideoView.hideMediaController();
        }

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Height 0 with weight 100 makes the video container take the vertical space the
            // hidden pager gives up.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 100f);
            mVideoContainer.setLayoutParams(layoutParams);

            getWindow().getDecorView();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // While a note view is visible the action bar stays, so note editing keeps its toolbar
            // in landscape.
            if (getSupportActionBar() != null && (noteViewFragment == null || !noteViewFragment.isVisible())) {
                getSupportActionBar().hide();
                toggleHideyBar();
            }
            rlCLassroomStat.setVisibility(View.GONE);
            mClassPagerContainer.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = videoFrameLayout.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            videoFrameLayout.setLayoutParams(params);
            orientationChangeLandscape();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
                getWindow().getDecorView();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                toggleHideyBar();
            }
            if(getmClassroom() != null && getmClassroom().hasJoined!=true
                    && !isOffline) {
                rlCLassroomStat.setVisibility(View.GONE);
            }
            // Portrait gives the container wrap-content height again and sizes the frame itself.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mVideoContainer.setLayoutParams(params);
            ViewGroup.LayoutParams params1 = videoFrameLayout.getLayoutParams();
            params1.width = Device.getPortraitWidth();
            // Keeps a 16:9 frame using integer division, for example a 1080 px width gives 1080 *
            // 9 / 16 = 607 px height.
            int height = params1.width * 9/16;
            params1.height = height;
            videoFrameLayout.setLayoutParams(params1);
            mClassPagerContainer.setVisibility(View.VISIBLE);
            orientationChangePotrait();
		}
    }

    /**
     * Shows the chat button only in a portrait-valued stored orientation, with no note view open,
     * when online, and when chat is enabled or the classroom is not yet joined; the not-joined
     * case lets the button start the join flow.
     */
    protected void orientationChangePotrait() {
        if(buttonChatButton != null) {
            // The two portrait values are those the listener stores for the portrait positions. The
            // landscape values it stores fall to the else branch, so the chat button is hidden in
            // landscape.
            if ((mClassroom != null) && (ClassroomActivity.getOrientation() == Configuration.ORIENTATION_PORTRAIT || ClassroomActivity.getOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT || ClassroomActivity.getOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)) {
                if (noteViewFragment == null && !isOffline && (mClassroom.isChatEnabled() || !mClassroom.isHasJoined())) {
                    buttonChatButton.setVisibility(View.VISIBLE);
                } else {
                    buttonChatButton.setVisibility(View.GONE);
                }
            } else {
                buttonChatButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Applies the same visibility rule as orientationChangePotrait; with a landscape value stored
     * in mOrientation the outer test fails and the button is hidden.
     */
    protected void orientationChangeLandscape() {
        if (buttonChatButton != null) {
            if ((mClassroom != null) && (ClassroomActivity.getOrientation() == Configuration.ORIENTATION_PORTRAIT || ClassroomActivity.getOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT || ClassroomActivity.getOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)) {
                if (noteViewFragment == null && !isOffline && (mClassroom.isChatEnabled() || !mClassroom.isHasJoined())) {
                    buttonChatButton.setVisibility(View.VISIBLE);
                } else {
                    buttonChatButton.setVisibility(View.GONE);
                }
            } else {
                buttonChatButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Does nothing here; the configuration-change and action-bar code call it after changing
     * fullscreen flags.
     */
    public void toggleHideyBar() {
    }

    /**
     * Order matters: isRunning is set before setupView and setupActionBar, the progress dialog is
     * created before fetchClassroom uses it, and dragChatButton needs the chat button found by
     * setupView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the SDK is initialised before any view or fragment is
        // created.
        FacebookSdk.sdkInitialize(getApplicationContext());
        super.onCreate(savedInstanceState);
        PlayerEventsHandler.init(getApplicationContext());
        requestPhoneStatePermission();
        getSupportActionBar();
        getDataFromIntent();
        // Trims the course name at the first " by ", ignoring case, for example "Physics by Team"
        // becomes "Physics". A match at index 0 is left alone because the test needs i > 0.
        if(courseName != null && StringUtils.isNotBlank(courseName)) {
            TypeFaceSpan tfs;
            String courseNameTest = courseName.toLowerCase();
            int i = courseNameTest.indexOf(" by ");
            if (i > 0) {
                courseName = courseName.substring(0,i);
                tfs = new TypeFaceSpan(Constants.FONT_FACTORY.getFont("fontRegular"));
                SpannableString s = new SpannableString(courseName);
                s.setSpan(tfs, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        }
        isRunning = true;
        runningSetHere = true;

            setupView();
            setupActionBar();

        // The join tour shows once; presentShowcaseView stores the flag under the same key.
        isJoinTourShown = getSharedPreferences("tour_shown", MODE_PRIVATE).getBoolean("is_join_tour_shown", false);

        if(!isJoinTourShown) {
            presentShowcaseView(1000,true);
        }

        DeviceUtils.changeStatusBarColor(this, R.color.status_bar_color);

        // Initialize everything
        DbHandler.start(getApplicationContext());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean disableExoPlayerPref = preferences.getBoolean("disable_exo_player", false);
        // Cancelling is disabled so the user cannot dismiss the dialog while the first classroom
        // fetch runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Setting up your classroom.");
        progressDialog.setInverseBackgroundForced(true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Either builds the screen from data already present or starts the HTTP fetch whose
        // listener builds it.
        fetchClassroom();
        startNoteUploadService();
        startDownloadService();
        dragChatButton();
        // The call-state listener pauses playback when a call rings; onDestroy unregisters it with
        // LISTEN_NONE.
        TelephonyManager myTelephony= (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new ClassroomPhoneStateListener();
        myTelephony.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);

    }


    /**
     * Called only after a classroom loads, because the visibility test reads mClassroom. The click
     * handler checks again: joined users open a chat addressed to the professor's email, and
     * others enter the join flow.
     */
    private void setStudentChat() {
        if (buttonChatButton != null){
            if (noteViewFragment == null && !isOffline &&  (mClassroom.isChatEnabled() || !mClassroom.isHasJoined())   ) {
                buttonChatButton.setVisibility(View.VISIBLE);
            } else {
                buttonChatButton.setVisibility(View.GONE);
            }
            buttonChatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClassroom!=null && mClassroom.isHasJoined()) {
                        Intent chatIntent =   new Intent(   ClassroomActivity.this,  ConversationActivity.class  );
                        chatIntent.putExtra("userId", mClassroom.getProfessor().getEmail());
                        chatIntent.putExtra("displayName",  mClassroom.getProfessor().getFirstName());
                        chatIntent.putExtra("takeOrder",true);
                        ClassroomActivity.this.startActivity(chatIntent);

                    } else {
                        joinNowClicked();
                    }

                }
            });
        }

    }

    /**
     * Starts the note upload service; starting a service that is already running delivers only
     * another start command.
     */
    private void startNoteUploadService() {
        Intent intent = new Intent(this,NoteUpdateService.class);
        startService(intent);
    }


    /**
     * Copies launch extras into fields. The lecture id defaults to -1 and the classroom id, read
     * under the key "clasroomId", defaults to 1. A missing image URL falls back to the built-in
     * default.
     */
    protected void getDataFromIntent() {
        Intent intent = getIntent();
        classrooms = (ArrayList<Classroom>) intent.getSerializableExtra("classroomList");
        courseName= intent.getStringExtra("courseName");
        hasClassroom = intent.getBooleanExtra("hasClassroom", false);
        imageUrl = intent.getStringExtra("imageUrl");
        if ( imageUrl == null) {
            imageUrl = "http://www.made-in-england.org/images/monoface2.jpg";
        }
        examCategory = intent.getStringExtra("examCategory");
        exam = intent.getStringExtra("exam");
        examSlug = intent.getStringExtra("examSlug");
        lectureId = intent.getLongExtra("lectureId", -1);
        isOffline = intent.getBooleanExtra("isOffline",false);
        mClassroomId = intent.getLongExtra("clasroomId", 1);
        isUpdateAll = intent.getBooleanExtra("updateAll",false);
    }

    protected void hideAll() {
        mVideoContainer.setVisibility(View.INVISIBLE);
        mLectureTabContainer.setVisibility(View.INVISIBLE);
        mClassPagerContainer.setVisibility(View.INVISIBLE);
    }

    protected void showAll() {
        mVideoContainer.setVisibility(View.VISIBLE);
        mLectureTabContainer.setVisibility(View.VISIBLE);
        mClassPagerContainer.setVisibility(View.VISIBLE);
    }

    protected ProgressDialog progressDialog;

    /**
     * Inflates the layout and looks up the views. The stats bar starts hidden, and the join button
     * delegates to joinNowClicked.
     */
    protected void setupView() {
        setContentView(R.layout.activity_classroom);

        mVideoContainer = (FrameLayout) findViewById(R.id.main_layout);
        mLectureTabContainer = (LinearLayout) findViewById(R.id.ll_course_lecture_tab_container);
        mClassPagerContainer = (LinearLayout) findViewById(R.id.ll_course_lecture_tab_container);
        mClassTabViewPager = (ViewPager) findViewById(R.id.vp_class);
        rlCLassroomStat = (RelativeLayout) findViewById(R.id.rl_classroom_stat);
        tvRatingCount = (TextView) findViewById(R.id.tv_classroom_rating);
        tvStrudentsJoined = (TextView) findViewById(R.id.tv_joined_count);
        tvDuration = (TextView) findViewById(R.id.tv_classroom_duration);
        rbRating = (RatingBar) findViewById(R.id.rb_classroom_rating);
        btJoinNow = (Button) findViewById(R.id.bt_classroom_join);
        btJoinNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinNowClicked();
            }
        });
        rlCLassroomStat.setVisibility(View.GONE);
        buttonChatButton =  (FloatingActionButton) findViewById(R.id.button_student_chat);

    }

    /**
     * Adds the classroom dropdown only when the intent carried a classroom list, then applies the
     * current orientation's window flags, sizes the video frame and locks the requested
     * orientation to match.
     */
    protected void setupActionBar() {
        toolbar = (Toolbar) findViewById(R.id.tb_course);
        if(classrooms != null) {
            dropdownSpinner = (Spinner)LayoutInflater.from(this).inflate(R.layout.unit_list_dropdown, null);
            DeviceUtils.changeSpinnerArrowColor(dropdownSpinner, this);
            toolbar.addView(dropdownSpinner);
            setProfessorDropDown();
            dropdownSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    Classroom classroom = classrooms.get(position);
                    Properties properties = new Properties().putValue(
                            "CLASSROOM_NAME", classroom.getName());
                    SegmentIOUtils.sendClickEvent(ClassroomActivity.this, "classroom", "click-replay-video", properties);
                    // Picking the classroom already shown does nothing; any other pick reloads
                    // through updateClassroom.
                    if(classroom.getId() != mClassroomId ) {
                        updateClassroom(classroom.getId());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            setTitle("");
        }
        setSupportActionBar(toolbar);
        // Allow users to press back action bar button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        videoFrameLayout = (FrameLayout) findViewById(R.id.course_video_framelayout);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
                View decorView = getWindow().getDecorView();
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Hide the status bar.
                int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
                decorView.setSystemUiVisibility(uiOptions);
                toggleHideyBar();
            }

            mClassPagerContainer.setVisibility(View.GONE);
            // Locking the requested orientation here means later changes come from the sensor
            // listener, which requests orientations explicitly.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
                View decorView = getWindow().getDecorView();
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
                decorView.setSystemUiVisibility(uiOptions);
                toggleHideyBar();
            }
            // Portrait width gives the 16:9 height, the same rule onConfigurationChanged uses.
            ViewGroup.LayoutParams params = videoFrameLayout.getLayoutParams();
            params.width = Device.getPortraitWidth();
            int height = params.width * 9/16;
            params.height = height;
            videoFrameLayout.setLayoutParams(params);
            mClassPagerContainer.setVisibility(View.VISIBLE);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Removes whichever player fragment exists and clears the pager's child views before a
     * different classroom is loaded.
     */
    private void removeAllViews() {

        if(courseVideoFragment!=null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft  = fm.beginTransaction();
            ft.remove(courseVideoFragment);
            ft.commit();
        } else if(courseVideoFragmentVideoView != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft  = fm.beginTransaction();
            ft.remove(courseVideoFragmentVideoView);
            ft.commit();
        }
        mClassTabViewPager.removeAllViews();
    }

    /**
     * Marks every lecture in every chapter playable once the user has joined. It also calls
     * setmClassroom with the same object so the result intent is rebuilt. Chapters with a null
     * lecture list are skipped.
     */
    public void updateLecturePlayable() {
        List<ChapterDownloaded> chapters = mClassroom.getChapters();
        setmClassroom(mClassroom);
        for (ChapterDownloaded chapterDownloaded : chapters) {
            if(chapterDownloaded.lectures != null) {
                for (LectureDownloadStatus lecture : chapterDownloaded.lectures) {
                    lecture.isPlayable = true;
                }
            }
        }

    }

    /**
     * Builds "First  Last" professor names, joined by two spaces, in list order and finds the
     * index of the current classroom, for example ids 7, 9 and 12 with mClassroomId 9 give
     * position 1. The selection is applied only while isFirstTime is set.
     */
    private void setProfessorDropDown() {
        ArrayList<String> unitArray = new ArrayList<String>();
        int i =0;
        int position = 0;
        for(Classroom classroom: classrooms) {
            if(mClassroomId == classroom.getId()) {
                position = i;
            }
            i++;
            unitArray.add(classroom.getProfessor().getFirstName()+"  "+classroom.getProfessor().getLastName());
        }
        CustomSpinnerAdapter fontStyleAdapter = new CustomSpinnerAdapter(this, R.layout.spinner_item, unitArray, true);
        dropdownSpinner.setAdapter(fontStyleAdapter);

        dropdownSpinner.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        fontStyleAdapter.notifyDataSetChanged();
        dropdownSpinner.setVisibility(View.VISIBLE);
        dropdownSpinner.setSelected(true);
        if(isFirstTime) {
            dropdownSpinner.setSelection(position);
        }
    }

    /**
     * Builds the screen for a loaded classroom: the joined state decides title, dropdown, stats
     * and leave item, and then the player is added before the tab adapter is created, because the
     * adapter receives the player fragment references. Requires mClassroom and, when the classroom
     * is not joined, the classroom list.
     */
    protected void addFragmentsAndTabs() {

        if (mClassroom.hasJoined) {
            if (dropdownSpinner != null) {
                dropdownSpinner.setVisibility(View.GONE);
            }
            rlCLassroomStat.setVisibility(View.GONE);
            leaveClassroomMenuItem.setVisible(true);
            updateLecturePlayable();
            toolbar.setTitle(this.mClassroom.getName());
        } else {
            // The dropdown replaces the title only when there is more than one classroom to choose
            // from.
            if (classrooms.size() >1) {
                toolbar.setTitle("");
                dropdownSpinner.setVisibility(View.VISIBLE);
            } else {
                toolbar.setTitle(this.mClassroom.getName());
                dropdownSpinner.setVisibility(View.GONE);
            }
            rlCLassroomStat.setVisibility(View.GONE);
            if (mClassroom.getClassroomStat() != null) {
                tvDuration.setText(DateTimeUtil.getDurationHoursFullFromSeconds(mClassroom.getClassroomStat().getContentDuration().intValue()));
                tvStrudentsJoined.setText(mClassroom.getClassroomStat().getJoinedStudentCount()+" Joined");
            }
            leaveClassroomMenuItem.setVisible(false);
        }

        // The join button's label follows canJoin, matching the branch joinNowClicked takes.
        if (this.mClassroom.canJoin) {
            btJoinNow.setText("JOIN NOW");
        } else {
            btJoinNow.setText("VIEW PLANS");
        }

        Properties properties = new Properties()
                .putValue("UNIT_NAME", mClassroom.getUnitName())
                .putValue("PROF_NAME", mClassroom.getProfessor().getName())
                .putValue("UNIT_ID", mClassroom.getUnitId());
        SegmentIOUtils.sendClickEvent(this, "classroom", "click-view-plans", properties);

        // Add the video player
        addVideoPlayer(true);

        // initialize pager
        ClassroomTabAdapter classTabAdapter = new ClassroomTabAdapter(getSupportFragmentManager(),
                courseVideoFragment,
                courseVideoFragmentVideoView,
                lectureId,
                imageUrl,
                examCategory,
                exam,
                examSlug);
        // An offscreen limit of 2 keeps pages up to two positions away alive, so tabs 0 to 2 are
        // all kept while page 1 is showing.
        mClassTabViewPager.setAdapter(classTabAdapter);
        mClassTabViewPager.setOffscreenPageLimit(2);
        mClassTabViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Properties properties = new Properties()
                        .putValue("UNIT_NAME", mClassroom.getUnitName())
                        .putValue("PROF_NAME", mClassroom.getProfessor().getName())
                        .putValue("UNIT_ID", mClassroom.getUnitId());
                // Each of tabs 0, 1 and 2 sends its own analytics event; other positions send
                // nothing.
                switch (position) {
                    case 0:
                        SegmentIOUtils.sendClickEvent(ClassroomActivity.this, "classroom", "Viewed Professor", properties);
                        break;
                    case 1:
                        SegmentIOUtils.sendClickEvent(ClassroomActivity.this, "classroom", "click-description", properties);
                        break;
                    case 2:
                        SegmentIOUtils.sendClickEvent(ClassroomActivity.this, "classroom", "Clicked on Lectures Tab", properties);
                        break;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Stats are filled in for joined and not-joined classrooms alike; the rating is cut to an
        // int before it is set.
        if (mClassroom.classroomStat != null) {
            tvRatingCount.setText("" + mClassroom.classroomStat.getReviewCount());
            tvStrudentsJoined.setText(mClassroom.classroomStat.getJoinedStudentCount()+" Joined");
            rbRating.setRating(mClassroom.classroomStat.getOverallRating().intValue());
        }
        // Show fragment 1 by default
        mClassTabViewPager.setCurrentItem(1);
    }

    /**
     * The database is started before super.onStart because fragments started by the super call may
     * use it.
     */
    @Override
    public void onStart() {
        if (!DbHandler.isStarted()) {
            DbHandler.start(getApplicationContext());
        }
        super.onStart();
    }

    /**
     * Undoes onResume: the orientation listener is disabled, the bandwidth handler removed and the
     * bus unregistered, so no events reach a paused activity. isTobePaused is also set again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(courseActivityOrientationEventListener != null) {
            courseActivityOrientationEventListener.disable();
        }
        DefaultBandwidthMeter.setCustomHandler(null);
        MainApplication.BUS.unregister(this);

        isRunning = false;
        runningSetHere = false;
        setTobePaused();

    }

    /**
     * The first resume creates the listener, whose constructor enables it; later resumes re-enable
     * the existing one. The handler installed here turns bandwidth-meter messages into bus events.
     */
    @Override
    protected void onResume() {
        if(courseActivityOrientationEventListener != null) {
            courseActivityOrientationEventListener.enable();
        } else {
            courseActivityOrientationEventListener = new CourseActivityOrientationEventListener(getApplicationContext());
        }
        super.onResume();

        DefaultBandwidthMeter.setCustomHandler(new DownloadEventHandler());
        MainApplication.BUS.register(this);
        if(classroomLecturesFragment != null) {
            classroomLecturesFragment.updateLectureList();
        }
        isRunning = true;

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Bus subscribers run only while registered between onResume and onPause.
     */
    @Subscribe
    public void onShowVideoSettingsDialogEvent(ShowVideoSettingsDialogEvent showVideoSettingsDialogEvent) {
        if (this.onShowSettingsDialog != null) {
            this.onShowSettingsDialog.onShowSettingsDialogClicked(showVideoSettingsDialogEvent);
        }

    }

    @Subscribe
    public void onReportProblemEvent(ReportProblemEvent reportProblemEvent) {
       reportErrorReason();
    }

    /**
     * Forwards to whichever player exists, preferring the ExoPlayer-based fragment; synchronized
     * on the activity.
     */
    @Subscribe
    public synchronized void onPlayVideoEvent(PlayVideoEvent playVideoEvent) {
        if(this.courseVideoFragment!=null) {
            this.courseVideoFragment.onPlayVideoEvent(playVideoEvent);
        }
        else if(courseVideoFragmentVideoView!=null) {
            courseVideoFragmentVideoView.onPlayVideoEvent(playVideoEvent);
        }
    }

    /**
     * Only the ExoPlayer-based fragment handles switch events; with the other player the event is
     * dropped.
     */
    @Subscribe
    public void onSwitchVideoEvent(SwitchVideoEvent switchVideoEvent) {
        if(this.courseVideoFragment!=null) {
            this.courseVideoFragment.onSwitchVideoEvent(switchVideoEvent);
        }
        else if(courseVideoFragmentVideoView!=null) {

        }
    }

    /**
     * Opens FeedbackActivity with feedback_st 2 at once, and separately fetches lecture feedback
     * reasons, showing the reason dialog only when at least one reason arrives.
     */
    public void reportErrorReason() {
        Intent intent = new Intent(this, FeedbackActivity.class);
        intent.putExtra("feedback_st",2);
        startActivity(intent);
        String url = UrlConstants.LECTURE_FEEDBACK;
        SimpleHttpAgent<FeedbackReasons[]> simpleHttpAgent = new SimpleHttpAgent<FeedbackReasons[]>(
                getApplicationContext(),
                url,
                new ResponseListener<FeedbackReasons[]>() {
                    @Override
                    public void response(FeedbackReasons[] responseObject) {
                        if(responseObject != null && responseObject.length > 0) {
                            reportErrorReasonShow(responseObject);
                        }
                    }
                },
                FeedbackReasons[].class);
        simpleHttpAgent.get();
    }

    /**
     * The dialog receives the selected lecture, which may be null when none is chosen.
     */
    public void reportErrorReasonShow(FeedbackReasons[] reasons) {
        LectureFeedbackReasonDialog.checkAndShow(
                getSupportFragmentManager(),
                reasons,
                getLecture()
        );
    }

    /**
     * Replaces the video frame's content with a new player fragment and nulls the other reference,
     * so at most one player reference is set. commitAllowingStateLoss lets this run from a network
     * callback after state may have been saved.
     */
    public void addVideoPlayer(boolean isPreview) {
        if (isRunning) {
            Boolean disableExoPlayer = Boolean.valueOf(false);
            if(disableExoPlayer) {
                courseVideoFragment = null;
                courseVideoFragmentVideoView = new CourseVideoFragmentVideoView();
                courseVideoFragmentVideoView.setIsOffline(isOffline);
                getSupportFragmentManager().beginTransaction().replace(R.id.course_video_framelayout, courseVideoFragmentVideoView).commitAllowingStateLoss();
            } else {
                courseVideoFragmentVideoView = null;
                courseVideoFragment = new CourseVideoFragment();
                courseVideoFragment.setIsOffline(isOffline);
                courseVideoFragment.setPreview(isPreview);
                getSupportFragmentManager().beginTransaction().replace(R.id.course_video_framelayout, courseVideoFragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Before a classroom has loaded, a refresh retries the fetch; afterwards it only resumes the
     * ExoPlayer-based player.
     */
    @Subscribe
    public void onRefreshNeededEvent(RefreshNeededEvent refreshNeededEvent) {
        if (mClassroom == null) {
            fetchClassroom();
        } else if (this.courseVideoFragment != null) {
            this.courseVideoFragment.resumeAfterNetConnection();
        }
    }

    /**
     * Returns the video to play for a lecture. The play_base_line preference forces the "baseline"
     * resolution, a null lecture gets a fixed manifest, and a lecture without videos gives null.
     * Otherwise VideoSelectionAlgorithm picks from an unmodifiable view using the lecture list's
     * average bitrate.
     */
    public Video getOptimuimVideo(LectureDownloadStatus lecture, String videoResolution) {
        Video optimalVideo = null;
        Boolean playBaseLine = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("play_base_line", false);
        if (playBaseLine) {
            videoResolution = "baseline";
        }
        if (lecture == null) {
            optimalVideo = new Video("http://content.jwplatform.com/manifests/vM7nH0Kl.m3u8");
        } else {
            ArrayList<Video> videosList = lecture.getVideos();
            if (videosList == null || videosList.size() == 0) {
                return null;
            }
            List<Video> videos = Collections.unmodifiableList(videosList);
            if (videos == null || videos.size() == 0)
                return null;
            optimalVideo = VideoSelectionAlgorithm.selectVideo(getApplicationContext(), videos, ClassroomLecturesFragment.averageBitrateInKbps, videoResolution);
        }
        return optimalVideo;
    }

    /**
     * Cancelling a refresh closes the screen.
     */
    @Subscribe
    public void onRefreshCancel(CancelRefreshEvent cancelRefreshEvent) {
        finish();
    }

    /**
     * Uses the platform fragment manager, unlike the no-net dialog, which uses the support one.
     */
    @Subscribe
    public void onApiErrorEvent(ApiErrorEvent apiErrorEvent) {
        ApiFatiFragment.checkAndShow(getFragmentManager());
    }

    @Subscribe
    public void onApiErrorEvent(NoNetEvent noNetEvent) {
        NoNetDialogFragment.checkAndShow(getSupportFragmentManager());
    }

    /**
     * Bandwidth events reach the bus through DownloadEventHandler and are passed to the lecture
     * list, which keeps the average bitrate used by getOptimuimVideo.
     */
    @Subscribe
    public void onBandWidthEvent(BandWidthEvent bandWidthEvent) {
        if (classroomLecturesFragment != null) {
            classroomLecturesFragment.onBandWidthEvent(bandWidthEvent);
        }
    }

    /**
     * Inner class so it can read and write the activity's reject flags and request orientations
     * directly.
     */
    public class CourseActivityOrientationEventListener extends OrientationEventListener {

        /**
         * Enables itself on construction, so creating it in onResume is enough to start receiving
         * readings.
         */
        public CourseActivityOrientationEventListener (Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
            enable();
        }

        /**
         * Readings outside the four bands, such as 45 degrees or the unknown value the platform
         * sends when the device lies flat, change nothing. Inside a band the orientation is
         * requested only when it differs from mOrientation, and the player's fullscreen icon is
         * flipped.
         */
        @Override
        public void onOrientationChanged(int orientation) {
            // Snaps the requested orientation to whichever of the four screen positions
            // the device is within 10 degrees of.
            if((orientation>=0&&orientation<=10) || (350 <= orientation && orientation <=360 )) {
                rejectOrientationChangesFullScreen = false;
                // A request is skipped when mOrientation already matches, so repeated readings in
                // the same band do not re-request or re-flip the icon; the chat button rule still
                // runs every time.
                if(mOrientation != Configuration.ORIENTATION_PORTRAIT && !rejectOrientationChangesSmallScreen) {
                    mOrientation = Configuration.ORIENTATION_PORTRAIT;
                    setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
                    if(courseVideoFragment !=null) {
                        courseVideoFragment.invertFullScreenImage();
                    }
                    if(courseVideoFragmentVideoView != null) {
                        courseVideoFragmentVideoView.invertFullScreenImage();
                    }
                }
                orientationChangePotrait();
            }
            // Readings from 80 to 100 degrees map to reverse landscape, and readings from 260 to
            // 280 degrees to normal landscape.
            if(80 <= orientation && orientation <= 100) {
                rejectOrientationChangesSmallScreen = false;
                // Blocked while rejectOrientationChangesFullScreen is set; the portrait bands
                // clear that flag.
                if(mOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE && !rejectOrientationChangesFullScreen) {
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    if (courseVideoFragment != null) {
                        courseVideoFragment.invertFullScreenImage();
                    }
                    if(courseVideoFragmentVideoView != null) {
                        courseVideoFragmentVideoView.invertFullScreenImage();
                    }
                }
                orientationChangeLandscape();
            }
            // Readings from 170 to 190 degrees map to reverse portrait, under the same
            // small-screen reject rule as the upright band.
            if(170<=orientation && orientation<=190) {
                rejectOrientationChangesFullScreen = false;
                if (mOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT && !rejectOrientationChangesSmallScreen) {
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    if (courseVideoFragment != null) {
                        courseVideoFragment.invertFullScreenImage();
                    }
                    if(courseVideoFragmentVideoView != null) {
                        courseVideoFragmentVideoView.invertFullScreenImage();
                    }
                }
                orientationChangePotrait();
            }
            if(260<=orientation&&orientation<=280) {
                rejectOrientationChangesSmallScreen = false;
                if (mOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !rejectOrientationChangesFullScreen) {
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    if (courseVideoFragment != null) {
                        courseVideoFragment.invertFullScreenImage();
                    }
                    if(courseVideoFragmentVideoView != null) {
                        courseVideoFragmentVideoView.invertFullScreenImage();
                    }
                }
                orientationChangeLandscape();
            }
        }
    }

    /**
     * Called by the lecture list fragment so lecture, permission and bandwidth calls can reach it;
     * null checks at each use cover the time before it arrives.
     */
    public void setClassroomLecturesFragment(ClassroomLecturesFragment classroomLecturesFragment) {
        this.classroomLecturesFragment = classroomLecturesFragment;
    }

    /**
     * Sends a back analytics event when a classroom was loaded, dismisses the progress dialog and
     * unregisters the call-state listener. isRunning is reset only if this instance still has
     * runningSetHere set.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mClassroom != null) {
            Properties properties = new Properties().putValue(
                    "CLASSROOM_NAME", mClassroom.getName());
            SegmentIOUtils.sendClickEvent(this, "classroom", "click-back", properties);
        }
        this.progressDialog.dismiss();
        if (phoneStateListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (runningSetHere) {
            isRunning = false;
        }
    }

    /**
     * The player is told about the back press after the super call has begun finishing the
     * activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(courseVideoFragment != null) {
            courseVideoFragment.setBackPressed(true);
        }
    }

    /**
     * The leave item is kept in a field because join and leave responses and addFragmentsAndTabs
     * toggle it later; it starts visible only for a joined classroom.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_class, menu);
        leaveClassroomMenuItem = menu.findItem(R.id.action_leave_classroom);
        if (mClassroom != null && mClassroom.hasJoined) {
            leaveClassroomMenuItem.setVisible(true);
        } else {
            leaveClassroomMenuItem.setVisible(false);
        }
        return true;
    }

    /**
     * Home only flags the player before the super call handles it. Settings is started from the
     * application context, which requires FLAG_ACTIVITY_NEW_TASK. Leave opens the feedback dialog
     * with the current classroom id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            if(courseVideoFragment != null) {
                courseVideoFragment.setBackPressed(true);
            }
        }else if (id == R.id.action_settings) {
            SegmentIOUtils.sendClickEvent(this, "classroom", "click-settings-video", null);
            Intent intent = new Intent(getApplicationContext(), SettingsActivityNew.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        } else if(id == R.id.action_leave_classroom) {
            showClassroomLeaveDialog(true, mClassroom.getId());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A CLASSROOM_CONSUMPTION_JOIN result brings back the classroom and its chapters from the
     * child screen and refreshes the joined state here. Any other result sets RESULT_OK with an
     * empty intent, which replaces any classroom result setmClassroom had set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if(resultCode == CLASSROOM_CONSUMPTION_JOIN) {
            ClassroomDownloaded classroom = (ClassroomDownloaded)data.getSerializableExtra("classroom");
            ArrayList<ChapterDownloaded> chapters = (ArrayList<ChapterDownloaded>)data.getSerializableExtra("chapters");
            if(classroom != null) {
                // Chapters come back in their own extra and are put back before the classroom is
                // stored, so setmClassroom rebuilds this screen's result with them.
                classroom.setSections(chapters);
                setmClassroom(classroom);
            }
            if (classroom != null && classroom.isHasJoined()) {
                updateLecturePlayable();
                rlCLassroomStat.setVisibility(View.GONE);
                if (leaveClassroomMenuItem != null) {
                    leaveClassroomMenuItem.setVisible(true);
                }
            } else {
                rlCLassroomStat.setVisibility(View.GONE);
            }
            if (classroomLecturesFragment != null) {
                classroomLecturesFragment.updateLectureList();
            }
        } else {
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK,returnIntent);
        }


    }

    /**
     * A null response is treated like a lost connection. Notes and the chat button are set up only
     * for a loaded classroom.
     */
    ResponseListener<ClassroomDownloaded> classroomDownloadedResponseListener = new ResponseListener<ClassroomDownloaded>() {
        @Override
        public void response(ClassroomDownloaded responseObject) {
            // setmClassroom runs before the null check, so a null response still overwrites the
            // result intent.
            setmClassroom(responseObject);
            progressDialog.hide();

            if (mClassroom != null) {
                addFragmentsAndTabs();
            } else {
                onApiErrorEvent(new NoNetEvent());
            }
            updateNotesForClassroom();
            if (mClassroom != null) {
                setStudentChat();
            }
        }
    };

    /**
     * Either builds the screen from data at hand or requests the classroom and shows the progress
     * dialog until the response or error listener hides it.
     */
    public void fetchClassroom() {
        AppUtils.log(TAG, "fetching classroom :"+getClassroomId());
        // && binds tighter than ||, so offline mode always takes the first branch; online, a
        // classroom is reused only when it already has at least one section.
        if(this.mClassroom != null && (this.mClassroom.getSections() != null && this.mClassroom.getSections().size() != 0) || isOffline) {
            addFragmentsAndTabs();
            if(progressDialog.isShowing()) {
                progressDialog.hide();
            }
        } else {
            String url = UrlConstants.CLASSROOM+getClassroomId();
            Log.d(ClassroomActivity.class.getSimpleName(),url);
            SimpleHttpAgent<ClassroomDownloaded> simpleHttpAgent =
                    new SimpleHttpAgent<ClassroomDownloaded>(this, url, classroomDownloadedResponseListener, errorListener, ClassroomDownloaded.class);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            simpleHttpAgent.get();
        }

    }
    /**
     * A failed fetch only hides the progress dialog; the screen stays without fragments until a
     * refresh event triggers another fetch.
     */
    ContextErrorListener errorListener = new ContextErrorListener()  {

        @Override
        public void handleError(int statusCode, String errorMessage) {
            progressDialog.hide();
        }
    };

    /**
     * Requests the classroom's notes and saves them in the background when at least one arrives;
     * does nothing before a classroom loads.
     */
    private void updateNotesForClassroom() {
        if( getmClassroom() != null) {
            String url = UrlConstants.CLASSROOM+getmClassroom().getId()+"/notes";
            SimpleHttpAgent<LectureNotes[]> noteHttpAgent = new SimpleHttpAgent<LectureNotes[]>(getApplicationContext(),
                    url,
                    new ResponseListener<LectureNotes[]>() {
                        @Override
                        public void response(LectureNotes[] responseObject) {
                            if(responseObject != null && responseObject.length > 0) {
                                ClassroomNoteUpdater classroomNoteUpdater = new ClassroomNoteUpdater();
                                classroomNoteUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,responseObject);
                            }
                        }
                    },
                    LectureNotes[].class);
            noteHttpAgent.get();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * READ_PHONE_STATE is requested only when not already granted; the call-state listener
     * registered in onCreate needs it to see ringing.
     */
    public void requestPhoneStatePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_PHONE_STATE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            getPermissionRequest(PERM_PHONE_STATE, new String[]{Manifest.permission.READ_PHONE_STATE}, null);
        }
    }

    /**
     * Stores the payload before requesting so onRequestPermissionsResult can hand it to the
     * fragment that asked.
     */
    public void getPermissionRequest(int requestCode, String[] permission, Object payload) {
        this.permissionPayload = payload;
        ActivityCompat.requestPermissions(this,
                permission,
                requestCode);
    }

    /**
     * Download requests resume only when the first result is granted. An empty result array, which
     * means the request was interrupted, re-asks for the phone permission; a denial does not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode) {
            case PERM_LECTURE_DOWNLOAD:
                if (this.classroomLecturesFragment != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.classroomLecturesFragment.onDownloadClicked((DownloadableViewHolder)permissionPayload);
                }
                break;
            case PERM_ATTACHMENT_DOWNLOAD:
                if (this.attachmentFragment != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.attachmentFragment.onDownloadClicked((DownloadableViewHolder)permissionPayload);
                }
                break;
            case PERM_PHONE_STATE:
                if (grantResults.length < 1) {
                    requestPhoneStatePermission();
                }
                break;
            default:
                break;
        }
        // Cleared for every request code so a stale payload is never passed to a later request.
        permissionPayload = null;
    }

    /**
     * Started on every activity creation; a service that is already running only receives another
     * start command.
     */
    public void startDownloadService() {
        Intent intent = new Intent(getApplicationContext(), DownloadService.class);
        startService(intent);
    }

    /**
     * A long press starts a drag showing the button as its shadow. The button's own drag listener
     * hides it while the drag is inside it and places it where the drag leaves.
     */
    public void dragChatButton(){

            buttonChatButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    View.DragShadowBuilder dragshadow = new View.DragShadowBuilder(buttonChatButton);

                    v.startDrag(null, dragshadow, null,0);
                    return true;
                }
            });


        buttonChatButton.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                int action = event.getAction();
                switch (action) {
                    case DragEvent.ACTION_DRAG_ENTERED:
                        buttonChatButton.setVisibility(View.INVISIBLE);
                        break;
                    case DragEvent.ACTION_DROP:
                        buttonChatButton.setVisibility(View.VISIBLE);
                        break;
                    // Places the button centred on the exit point but no further right or lower
                    // than the screen size minus the button size.
                    case DragEvent.ACTION_DRAG_EXITED:
                        Display display = getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);

                        float right = size.x - buttonChatButton.getWidth();
                        float bottom = size.y - buttonChatButton.getHeight();

                        // For example, a 1080 px wide screen and a 168 px button give right = 912;
                        // an exit x of 500 moves it to 500 - 84 = 416, while an exit x of 1060
                        // would give 976, so 912 is kept.
                        if (right  > (event.getX() - (buttonChatButton.getWidth()/2))){
                            right =     (event.getX() - (buttonChatButton.getWidth()/2));

                        }
                        if (bottom  > (event.getY()  - (buttonChatButton.getHeight()/2))){
                            bottom =    (event.getY()  - (buttonChatButton.getHeight()/2));
                        }

                        buttonChatButton.setX(right);
                        buttonChatButton.setY(bottom);

                        buttonChatButton.setVisibility(View.VISIBLE);

                        break;
                    default:
                        break;
                }
                return true;
            }
        });


    }

    /**
     * Shows one of two one-time tours on the chat button after withDelay milliseconds: true gives
     * the join tour and false the chat tour. The matching flag is written right away with commit,
     * so the tour is marked shown even if the user never dismisses it.
     */
    protected void presentShowcaseView(int withDelay,boolean joinOrChat) {

        if(joinOrChat) {
            materialShowcaseView = new MaterialShowcaseView.Builder(this)
                .setTarget(buttonChatButton)
                .setTitleText(" Join this Classroom")
                    .setDismissText("GOT IT")
                .setContentText("Join to Unlock all lectures, Ask Doubts and Download Attachments")
                .setDelay(withDelay)
                .setShapePadding(50)
                .show()
                    ;
            SharedPreferences settings = getSharedPreferences("tour_shown", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("is_join_tour_shown", true);
            editor.commit();
        } else {
            materialShowcaseView = new MaterialShowcaseView.Builder(this)
                    .setTarget(buttonChatButton)
                    .setTitleText("Ask a Doubt !")
                    .setDismissText("GOT IT")
                    .setContentText("Click on the \"ASK\" button to talk to your professor and clear your doubts.")
                    .setDelay(withDelay)
                    .setShapePadding(50)
                    .show();
            SharedPreferences settings = getSharedPreferences("tour_shown", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("is_chat_tour_shown", true);
            editor.commit();
        }


    }

    /**
     * Saves fetched notes on a background thread, tagging each with the classroom id and name read
     * when the task runs. The database is started if needed because the task can run before other
     * code starts it.
     */
    class ClassroomNoteUpdater extends AsyncTask<LectureNotes[], Integer, Void>{


        @Override
        protected Void doInBackground(LectureNotes[]... params) {
            LectureNotes[] lectureNotes = params[0];
            ClassroomDownloaded classroomDownloaded = getmClassroom();
            NotesDownloaded notesDownloaded;
            if (!DbHandler.isStarted()) {
                DbHandler.start(getApplicationContext());
            }
            DbHandler dbHandler = DbHandler.getDbHandler();
            for(LectureNotes lNotes: lectureNotes) {
                notesDownloaded = new NotesDownloaded(lNotes, false);
                notesDownloaded.classroomId = classroomDownloaded.getId();
                notesDownloaded.classroomName = classroomDownloaded.getName();
                dbHandler.saveNotesDownladed(notesDownloaded);
            }
            return null;
        }
    }

    /**
     * Stores the classroom's cache image path, downloads the first professor image to it and
     * updates the database, all off the main thread. onPostExecute then stores the returned
     * classroom through setmClassroom on the main thread.
     */
    class UpdateClassroomDataTask extends AsyncTask<ClassroomDownloaded,Integer,ClassroomDownloaded> {


        @Override
        protected ClassroomDownloaded doInBackground(ClassroomDownloaded... params) {
            ClassroomDownloaded classroom = params[0];
            if (!DbHandler.isStarted()) {
                DbHandler.start(getApplicationContext());
            }
            // Only the first external cache directory is used, and the image step is skipped when
            // none is available.
            File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(getApplicationContext());
            if(externalCacheDirs != null && externalCacheDirs.length > 0) {
                try {
                    // The "cls" + id name is placed inside the cache directory. For example
                    // "/data/cache" and id 42 give "/data/cache/cls42".
                    String imageFilePath = externalCacheDirs[0].getAbsolutePath().concat(File.separator + "cls"+classroom.getId());
                    classroom.setIconLocation(imageFilePath);
                    // Failures here, including a professor with no images, are logged, and the
                    // database update below still runs.
                    ImageUtil.storeImage(((UserImage) classroom.professor.getImages().get(0)).getUrl(),imageFilePath);
                } catch (Exception e) {
                    AppUtils.log("CLASS_IMAGE_DOWN",e);
                }
            }
            DbHandler.getDbHandler().updateClassroomDownload(classroom);
            return classroom;
        }

        @Override
        protected void onPostExecute(ClassroomDownloaded classroom) {
            super.onPostExecute(classroom);
            setmClassroom(classroom);
        }
    }

    /**
     * Installed on the bandwidth meter in onResume; each message's obj is posted as an event on
     * the app bus, and posting failures are logged rather than thrown.
     */
    protected class DownloadEventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                MainApplication.BUS.post(msg.obj);
            } catch (Exception e) {
                Log.e(TAG, "cannot send event to subscriber", e);
            }
        }
    }

    /**
     * Pauses whichever player exists when a call starts ringing; other call states are ignored.
     */
    class ClassroomPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if(courseVideoFragment != null) {
                    courseVideoFragment.pauseVideo();
                } else if (courseVideoFragmentVideoView != null){
                    courseVideoFragmentVideoView.onPause();
                }
            }

        }
    }
}
