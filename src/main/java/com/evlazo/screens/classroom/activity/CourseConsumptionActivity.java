/*
 * Runs one classroom's lecture screen: a video area above a tabbed pager, plus a floating note
 * icon and a chat button whose visibility depends on orientation, join status, chat settings and
 * offline mode. setupView binds the views and hides the content. addFragmentsAndTabs later shows
 * it again, applies the classroom's join status to the toolbar, chat and join button, adds the
 * player and builds the tab adapter. Notes open as fragments stacked under the "Notes" back-stack
 * name in an overlay container and tracked in noteViewFragment. endNoteTaking and the back key
 * unwind that stack, and the orientation callbacks and chat rules read noteViewFragment to decide
 * what is visible. Bus events are passed to the base class, except that refresh and API-error
 * events are dropped while offline.
 */
package com.evlazo.screens.classroom.activity;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer.custom.BandWidthEvent;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.events.ApiErrorEvent;
import com.evlazo.events.NoNetEvent;
import com.evlazo.events.PlayVideoEvent;
import com.evlazo.events.RefreshNeededEvent;
import com.evlazo.events.ReportProblemEvent;
import com.evlazo.events.ShowVideoSettingsDialogEvent;
import com.evlazo.events.SwitchVideoEvent;
import com.evlazo.models.classroom.LectureNotes;
import com.evlazo.screens.classroom.adapter.CourseConsumptionTabAdapter;
import com.evlazo.screens.classroom.contract.UpdateOnVisibleListener;
import com.evlazo.screens.classroom.fragment.CreateNoteFragment;
import com.evlazo.screens.classroom.fragment.NoteViewFragment;
import com.evlazo.utils.Constants;
import com.evlazo.utils.DateTimeUtil;

import java.util.List;

public class CourseConsumptionActivity extends ClassroomActivity {

    /**
     * Note icon: kept INVISIBLE, so it still holds its layout space, in portrait and during note
     * taking, and shown in landscape.
     */
    ImageView ivCreateNote;
    /**
     * Overlay that hosts the note fragments above the lecture; it turns white while a
     * NoteViewFragment is shown and transparent again in endNoteTaking.
     */
    FrameLayout overLectureFragmentContainer;
    /**
     * Set when a showcase tour is hidden because the chat button went away;
     * orientationChangePotrait reads it to decide whether to present the tour again.
     */
    boolean showViewShownLandscape = false;

    /**
     * Both mLectureTabContainer and mClassPagerContainer are bound to the same LinearLayout, so
     * hiding either one hides the tab area. hideAll() runs last, after every view field is
     * assigned, and addFragmentsAndTabs later reverses it with showAll().
     */
    @Override
    protected void setupView() {
        setContentView(R.layout.activity_course_consumption);
        mVideoContainer = (FrameLayout) findViewById(R.id.main_layout);
        mLectureTabContainer = (LinearLayout) findViewById(R.id.ll_course_lecture_tab_container);

        mClassPagerContainer = (LinearLayout) findViewById(R.id.ll_course_lecture_tab_container);
        mClassTabViewPager = (ViewPager) findViewById(R.id.vp_class);

        ivCreateNote = (ImageView) findViewById(R.id.iv_course_create_note);
        ivCreateNote.setVisibility(View.INVISIBLE);

        ivCreateNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                createNoteClicked();
            }
        });
        overLectureFragmentContainer = (FrameLayout) findViewById(R.id.fl_over_lecture_fragment_container);

        buttonChatButton = (FloatingActionButton) findViewById(R.id.bt_student_chat);

        rlCLassroomStat = (RelativeLayout) findViewById(R.id.rl_classroom_stat);
        tvRatingCount = (TextView) findViewById(R.id.tv_classroom_rating);
        tvDuration = (TextView) findViewById(R.id.tv_classroom_duration);
        tvStrudentsJoined = (TextView) findViewById(R.id.tv_joined_count);
        rbRating = (RatingBar) findViewById(R.id.rb_classroom_rating);
        btJoinNow = (Button) findViewById(R.id.bt_classroom_join);
        btJoinNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinNowClicked();
            }
        });
        rlCLassroomStat.setVisibility(View.GONE);
        hideAll();
    }

    /**
     * The classroom extra is cast to ClassroomDownloaded, so a different Serializable under
     * "classroom" throws ClassCastException. If an extra is missing, the classroom id read under
     * "clasroomId" falls back to 1, the lecture id to 0 and isOffline to false.
     */
    @Override
    protected void getDataFromIntent() {
        super.getDataFromIntent();
        setmClassroom((ClassroomDownloaded) getIntent().getSerializableExtra("classroom"));
        isOffline = getIntent().getBooleanExtra("isOffline", false);
        mClassroomId = getIntent().getLongExtra("clasroomId", 1);
        lectureId = getIntent().getLongExtra("lectureId",0);
    }

    /**
     * The actual orientation is checked again with getOrientation() rather than trusted from the
     * callback. In portrait, chat shows only when there is no note overlay and the user is online,
     * joined and chat-enabled. In any other orientation the note icon shows, chat hides, and a
     * visible tour is interrupted.
     */
    @Override
    protected void orientationChangeLandscape() {
        super.orientationChangeLandscape();
        if(getOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT||getOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || getOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT) {
            if (ivCreateNote != null) {
                ivCreateNote.setVisibility(View.INVISIBLE);
            }
            if(noteViewFragment == null) {
                if (buttonChatButton != null && !isOffline && mClassroom.isHasJoined() && mClassroom.isChatEnabled()) {
                    buttonChatButton.setVisibility(View.VISIBLE);
                } else {
                    buttonChatButton.setVisibility(View.GONE);
                }
            } else {
                if(buttonChatButton!=null)
                buttonChatButton.setVisibility(View.GONE);
            }
        } else {
            ivCreateNote.setVisibility(View.VISIBLE);
            if(buttonChatButton!=null) {
                buttonChatButton.setVisibility(View.GONE);
                if(materialShowcaseView !=null && materialShowcaseView.isShown()){
                    materialShowcaseView.hide();
                    showViewShownLandscape = true;
                    // Clearing the whole "tour_shown" file resets is_join_tour_shown and
                    // is_chat_tour_shown to false, so the portrait callback will present the tour
                    // again; commit() writes synchronously.
                    SharedPreferences settings = getSharedPreferences("tour_shown", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.clear();
                    editor.commit();
                }
            }
        }
    }

    /**
     * In portrait, chat shows when the user is online, the classroom is loaded and no note overlay
     * is open, and either chat is enabled or the user has not joined. If a tour was interrupted
     * earlier, it is shown again from the preference flags. The join and chat tour checks below
     * need opposite join states, so at most one of them fires.
     */
    @Override
    protected void orientationChangePotrait() {
        super.orientationChangePotrait();


        if(getOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT||getOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || getOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT) {
            ivCreateNote.setVisibility(View.INVISIBLE);
            if(!isOffline && mClassroom != null && noteViewFragment == null && (mClassroom.isChatEnabled() || !mClassroom.isHasJoined())) {
                buttonChatButton.setVisibility(View.VISIBLE);
                if(showViewShownLandscape){
                    SharedPreferences prefs = getSharedPreferences("tour_shown", 0);
                    isJoinTourShown = prefs.getBoolean("is_join_tour_shown", false);
                    isChatTourShown = prefs.getBoolean("is_chat_tour_shown", false);
                    if(!mClassroom.isHasJoined()){
                        if(!isJoinTourShown) {
                            // Shown when the user has not joined and the join tour has not been
                            // shown yet; the chat tour below passes false instead, both with the
                            // same 1000.
                            presentShowcaseView(1000,true);
                        }
                    } if(mClassroom.isChatEnabled() && mClassroom.isHasJoined()) {
                        if(!isChatTourShown) {
                            presentShowcaseView(1000,false);
                        }
                    }
                }
            } else {
                buttonChatButton.setVisibility(View.GONE);
                if(materialShowcaseView !=null && materialShowcaseView.isShown()){
                    materialShowcaseView.hide();
                    showViewShownLandscape = true;
                }
            }
        } else {
            buttonChatButton.setVisibility(View.GONE);
            ivCreateNote.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens an empty CreateNoteFragment overlay. The analytics event is sent only when a lecture
     * is loaded, because it carries that lecture's id.
     */
    private void createNoteClicked() {
        startNoteTaking(true, null);
        if(getLecture()!= null) {
            SegmentIOUtils.sendClickEvent(this, "Clicked on Note (In Full Screen Mode)", new Properties().putValue("LECTURE_ID", getLecture().getLectureId()));
        }
    }

    /**
     * Joined users get the unit name as the title, a hidden dropdown, the leave item and the
     * translate icon, and then updateLecturePlayable() runs. Otherwise, with more than one
     * classroom the title is cleared and the dropdown shown (for example 3 classrooms leads to an
     * empty title); with one, none or a null list the classroom name is used.
     */
    protected void updateViewAsPerClassroomStatus() {
        if(mClassroom.hasJoined) {
            toolbar.setTitle(mClassroom.getUnitName());
            if(dropdownSpinner != null){
                dropdownSpinner.setVisibility(View.GONE);
            }
            if(!isOffline && (mClassroom.isChatEnabled() || !mClassroom.isHasJoined())) {
                buttonChatButton.setVisibility(View.VISIBLE);
            } else {
                buttonChatButton.setVisibility(View.GONE);
            }
            buttonChatButton.setImageResource(R.mipmap.ic_ask_translate_black_24dp);
            rlCLassroomStat.setVisibility(View.GONE);
            if(leaveClassroomMenuItem != null) {
                leaveClassroomMenuItem.setVisible(true);
            }
            updateLecturePlayable();
        } else {
            if(dropdownSpinner != null && classrooms !=null && classrooms.size() > 0){
                if(classrooms.size() > 1){
                    toolbar.setTitle("");
                    dropdownSpinner.setVisibility(View.VISIBLE);
                }else {
                    toolbar.setTitle(mClassroom.getName());
                    dropdownSpinner.setVisibility(View.GONE);
                }
            }else {
                if(dropdownSpinner != null){
                    dropdownSpinner.setVisibility(View.GONE);
                }
                toolbar.setTitle(mClassroom.getName());
                setTitle(mClassroom.getName());

            }
            buttonChatButton.setImageResource(R.mipmap.ic_g_translate_black_24dp);
            // On this not-joined path, !isHasJoined() is true, so the chat button shows whenever
            // the user is online.
            if(!isOffline && (mClassroom.isChatEnabled() || !mClassroom.isHasJoined())) {
                buttonChatButton.setVisibility(View.VISIBLE);
            } else {
                buttonChatButton.setVisibility(View.GONE);
            }
            rlCLassroomStat.setVisibility(View.GONE);
            // Skipped when getClassroomStat() is null. The duration is cut to int seconds before
            // formatting.
            if (mClassroom.getClassroomStat() != null) {
                tvDuration.setText(DateTimeUtil.getDurationHoursFullFromSeconds(mClassroom.getClassroomStat().getContentDuration().intValue()));
                // The count is concatenated with no space, so 120 becomes "120JOINED".
                tvStrudentsJoined.setText(mClassroom.getClassroomStat().getJoinedStudentCount()+"JOINED");
            }
            if(leaveClassroomMenuItem != null) {
                leaveClassroomMenuItem.setVisible(false);
            }
        }
        // canJoin decides the join button label on both paths.
        if(mClassroom.canJoin){
            btJoinNow.setText("JOIN NOW");
        }else {
            btJoinNow.setText("VIEW PLANS");
        }
    }


    /**
     * Does nothing unless isRunning. When the adapter has the five positions the listener handles
     * (0–4), an offscreen limit of 4 keeps every page in memory once it has been created. The
     * fonts are applied after setupWithViewPager, because that call creates the tab views.
     */
    protected void addTabsAfterClassroomUpdate() {
        if(isRunning) {
            CourseConsumptionTabAdapter classTabAdapter = new CourseConsumptionTabAdapter(getSupportFragmentManager(), courseVideoFragment, courseVideoFragmentVideoView, getLectureId(), imageUrl, examCategory, exam, examSlug, getClassroomId(), isOffline);
            mClassTabViewPager.setAdapter(classTabAdapter);
            mClassTabViewPager.setOffscreenPageLimit(4);
            TabLayout tabs = (TabLayout) findViewById(R.id.tabs_class);
            tabs.setupWithViewPager(mClassTabViewPager);
            setFontToTabs(tabs, Constants.FONT_FACTORY.getFont("fontMedium"));
            mClassTabViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    handlePageSelectionChangedTo(position);

                    // Built on every selection, even for positions outside 0–4 that send nothing;
                    // getProfessor() must be non-null here.
                    Properties properties = new Properties().putValue("UNIT_NAME", mClassroom.getUnitName()).putValue("PROF_NAME", mClassroom.getProfessor().getName())
                            .putValue("UNIT_ID", mClassroom.getUnitId());
                    switch(position) {
                        case 0: SegmentIOUtils.sendClickEvent(CourseConsumptionActivity.this, "classroom", "click-lecture", properties);
                            break;
                        case 1: SegmentIOUtils.sendClickEvent(CourseConsumptionActivity.this, "classroom", "click-notes", properties);
                            break;
                        case 2: SegmentIOUtils.sendClickEvent(CourseConsumptionActivity.this, "classroom", "click-attachment", properties);
                            break;
                        case 3: SegmentIOUtils.sendClickEvent(CourseConsumptionActivity.this, "classroom", "click-description", properties);
                            break;
                        case 4: SegmentIOUtils.sendClickEvent(CourseConsumptionActivity.this, "classroom", "click-professor", properties);
                            break;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    /**
     * Depends on the TabLayout view tree: child 0 is a LinearLayout strip, each tab is a
     * LinearLayout, and that tab's child 1 is its TextView. A different structure would throw
     * ClassCastException or give a null tv.
     */
    private void setFontToTabs(TabLayout tabLayout, Typeface font){
        for (int i = 0; i < ((LinearLayout)tabLayout.getChildAt(0)).getChildCount(); i++) {
            TextView tv = (TextView) ((LinearLayout)((LinearLayout)tabLayout.getChildAt(0)).getChildAt(i)).getChildAt(1);
            tv.setTypeface(font);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
    }

    /**
     * Order matters: views are shown, then the join-status UI is set, then the player is added.
     * The tab adapter is built last and takes courseVideoFragment and courseVideoFragmentVideoView
     * as they stand at that point. For offline use the leave item is hidden at the end, overriding
     * updateViewAsPerClassroomStatus.
     */
    @Override
    protected void addFragmentsAndTabs() {
        showAll();
        updateViewAsPerClassroomStatus();
        addVideoPlayer(false);
        addTabsAfterClassroomUpdate();

        if(isOffline && leaveClassroomMenuItem != null) {
            leaveClassroomMenuItem.setVisible(false);
        }

    }

    /**
     * The shift is relative and builds up across calls: a Y of 400 shifted by -50 twice ends at
     * 300.
     */
    public void shiftNoteIcon(float position){
        if(ivCreateNote !=null) {
            ivCreateNote.setY(ivCreateNote.getY() + position);
        }

    }

    /**
     * Every fragment in the support manager that implements UpdateOnVisibleListener is notified,
     * not only the newly selected page; null entries fail instanceof and are skipped.
     */
    private void handlePageSelectionChangedTo(int position) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {

            if (fragment instanceof UpdateOnVisibleListener) {
                UpdateOnVisibleListener updateOnVisibleListener = (UpdateOnVisibleListener) fragment;
                updateOnVisibleListener.onViewVisible();
            }
        }
    }

    /**
     * The note icon and chat button are hidden first in both modes. In the view mode, getLecture()
     * must be non-null whenever courseVideoFragment and lectureNotes are both non-null.
     */
    @Override
    public void startNoteTaking(boolean createNote, LectureNotes lectureNotes) {
        ivCreateNote.setVisibility(View.INVISIBLE);
        if(buttonChatButton!=null)
            buttonChatButton.setVisibility(View.INVISIBLE);
        if(createNote){
            noteViewFragment = CreateNoteFragment.newInstance(getLectureId(), "");
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right)
                    .add(R.id.fl_over_lecture_fragment_container, noteViewFragment).addToBackStack("Notes")
                    .commit();
        }else {
            if(courseVideoFragment !=null && lectureNotes !=null) {
                LectureDownloadStatus currentLecture = getLecture();
                if (currentLecture.getLectureId().equals(lectureNotes.getLectureId()))
                    courseVideoFragment.seekTo(((long)lectureNotes.getVideoTime())*1000);
            }
            // A NoteViewFragment is added only when the tracked overlay is not already one; a
            // CreateNoteFragment that is open still gets a NoteViewFragment stacked over it.
            if(noteViewFragment == null || ! (noteViewFragment instanceof NoteViewFragment)) {
                overLectureFragmentContainer.setBackgroundColor(Color.WHITE);
                NoteViewFragment noteVF = NoteViewFragment.newInstance("", "");
                noteVF.setLectureNote(lectureNotes);
                    noteViewFragment = noteVF;
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right)
                        .add(R.id.fl_over_lecture_fragment_container, noteViewFragment).addToBackStack("Notes")
                        .commit();
            }
        }
    }

    /**
     * Restores what startNoteTaking hid. Outside landscape, chat is hidden only for joined users
     * with chat off. The notes and lecture lists are refreshed, and in landscape the full-screen
     * video layout is rebuilt.
     */
    @Override
    public void endNoteTaking() {
        if(!isOffline && buttonChatButton!=null && getOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                && getOrientation() != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE){
            if(!mClassroom.isChatEnabled() && mClassroom.isHasJoined()) {
                buttonChatButton.setVisibility(View.GONE);
            } else {
                buttonChatButton.setVisibility(View.VISIBLE);
            }
        }
        if(noteFragment != null) {
            noteFragment.updateNotes();
        }

        if(getOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE||getOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            getSupportActionBar().hide();
            // A height of 0 with weight 100 makes the video container take all the height its
            // parent's weights give it.
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 100f);
            mVideoContainer.setLayoutParams(linearParams);
            getWindow().getDecorView();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if(getSupportActionBar() != null) {
                // noteViewFragment is still set at this point (it is cleared at the end), so only
                // its visibility decides whether the bars hide.
                if(noteViewFragment == null || !noteViewFragment.isVisible()) {
                    getSupportActionBar().hide();
                    toggleHideyBar();
                }
            }
            rlCLassroomStat.setVisibility(View.GONE);
            mClassPagerContainer.setVisibility(View.GONE);
            ViewGroup.LayoutParams viewGroup = videoFrameLayout.getLayoutParams();
            viewGroup.width = ViewGroup.LayoutParams.MATCH_PARENT;
            viewGroup.height = ViewGroup.LayoutParams.MATCH_PARENT;
            videoFrameLayout.setLayoutParams(viewGroup);
            ivCreateNote.setVisibility(View.VISIBLE);
        }else {
            ivCreateNote.setVisibility(View.INVISIBLE);
        }
        if(classroomLecturesFragment != null)
            classroomLecturesFragment.updateLectureList();


        overLectureFragmentContainer.setBackgroundColor(Color.TRANSPARENT);
        // The "Notes" back stack entries are popped, which removes the overlay fragments from the
        // FragmentManager.
        getSupportFragmentManager().popBackStack("Notes", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Clearing the reference lets onBackPressed finish the activity next time and lets both
        // orientation callbacks show chat again.
        noteViewFragment = null;
    }

    /**
     * Back closes an open note overlay before it leaves the screen; the activity calls finish()
     * directly instead of the default back handling.
     */
    @Override
    public void onBackPressed() {
        if(noteViewFragment != null){
            endNoteTaking();
        }else {
            finish();
        }
    }

    /**
     * The leave item shows only for a loaded, joined classroom while online. Its reference is kept
     * so updateViewAsPerClassroomStatus and addFragmentsAndTabs can change it later; until the
     * menu exists it is null, which is why those callers check for null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_course, menu);
        leaveClassroomMenuItem = menu.findItem(R.id.action_leave_classroom);
        if(mClassroom != null && mClassroom.hasJoined){
            leaveClassroomMenuItem.setVisible(true);
        }else {
            leaveClassroomMenuItem.setVisible(false);
        }
        if(isOffline) {
            leaveClassroomMenuItem.setVisible(false);
        }
        return true;
    }


    @Override
    @Subscribe
    public void onShowVideoSettingsDialogEvent(ShowVideoSettingsDialogEvent showVideoSettingsDialogEvent) {
        if(onShowSettingsDialog != null) {
            onShowSettingsDialog.onShowSettingsDialogClicked(showVideoSettingsDialogEvent);
        }
    }

    /**
     * Re-declared only so Otto picks it up; behaviour is the base class's.
     */
    @Override
    @Subscribe
    public synchronized void onPlayVideoEvent(PlayVideoEvent playVideoEvent) {
       super.onPlayVideoEvent(playVideoEvent);
    }

    @Override
    @Subscribe
    public void onSwitchVideoEvent(SwitchVideoEvent switchVideoEvent) {
        super.onSwitchVideoEvent(switchVideoEvent);
    }

    /**
     * Refresh requests are ignored offline.
     */
    @Override
    @Subscribe
    public void onRefreshNeededEvent(RefreshNeededEvent refreshNeededEvent) {
        if(!isOffline) {
            super.onRefreshNeededEvent(refreshNeededEvent);
        }
    }

    @Override
    @Subscribe
    public void onApiErrorEvent(ApiErrorEvent apiErrorEvent) {
        if(!isOffline) {
            super.onApiErrorEvent(apiErrorEvent);
        }
    }

    /**
     * Otto chooses handlers by parameter type, so this overload receives NoNetEvent and passes it
     * to the matching base overload.
     */
    @Override
    @Subscribe
    public void onApiErrorEvent(NoNetEvent noNetEvent) {
        if(!isOffline) {
            super.onApiErrorEvent(noNetEvent);
        }
    }

    @Override
    @Subscribe
    public void onBandWidthEvent(BandWidthEvent bandWidthEvent) {
        super.onBandWidthEvent(bandWidthEvent);
    }

    /**
     * Opens the problem report without calling the base handler.
     */
    @Override
    @Subscribe
    public void onReportProblemEvent(ReportProblemEvent reportProblemEvent) {
        reportErrorReason();
    }
}
