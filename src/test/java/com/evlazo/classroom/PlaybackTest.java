/*
 * Tests lecture playback in the classroom screen and a download-resume question. playing polls the
 * player fragment until its HLS url matches and its state text reads ready, and watch advances the
 * main looper's clock so playback time passes without real waiting. Watched intervals are checked
 * as rows in the local access-log table and, after AccessLogService runs, as entries in the server
 * object's store, read by reflection. The second test checks that a retained
 * DownloadResumePopupFragment keeps its dialog and its answer across an activity recreation.
 */
package com.evlazo.classroom;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.AccessLogTable;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.screens.classroom.video.CourseVideoFragment;
import com.evlazo.screens.classroom.video.DownloadResumePopupFragment;
import com.evlazo.services.AccessLogService;
import com.evlazo.videoSettings.SelectVideoFragment;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.exoplayer.ExoPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PlaybackTest extends AppTest {

    static CourseVideoFragment player(CourseConsumptionActivity activity) {
        // The player sits in course_video_framelayout; the cast fails if another fragment is
        // there.
        return (CourseVideoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.course_video_framelayout);
    }

    /** Waits until the classroom's player fragment has heard its player play the given stream. */
    static CourseVideoFragment playing(final CourseConsumptionActivity activity, final String url) throws Exception {
        waitFor("the player playing " + url, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CourseVideoFragment video = player(activity);
                // The fragment and its player can change, as after a quality switch, so each poll
                // looks the fragment up again.
                if (video == null || video.player == null || !url.equals(video.getCurrentPlayingHlsUrl())) {
                    return false;
                }
                TextView state = (TextView) video.getView().findViewById(R.id.player_state_view);
                // The state view must read "playWhenReady=true, playbackState=" followed by
                // ExoPlayer.STATE_READY and "ready", meaning playback is on and buffered.
                return state.getText().toString().equals("playWhenReady=true, playbackState=" + ExoPlayer.STATE_READY + "ready");
            }
        });
        // Looked up again so the caller gets the fragment that satisfied the wait.
        return player(activity);
    }

    static String stream(long lectureId, String quality) {
        // For lecture 1002 and "low" this gives the server's base URL followed by
        // media/lectures/1002/low/chunklist.m3u8.
        return server.baseUrl() + "media/lectures/" + lectureId + "/" + quality + "/chunklist.m3u8";
    }

    static void watch(long millis) {
        // Runs queued main-looper work while advancing the looper's clock by millis, so timed work
        // and the playback position move on by that much.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, not at its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static List<AccessLogTable> accessLogs(long lectureId) {
        List<AccessLogTable> logs = new ArrayList<>();
        // Keeps the rows of one lecture, leaving other lectures' rows out.
        for (AccessLogTable log : DbHandler.getDbHandler().getAccessLog()) {
            if (log.getAccessLog().getLectureId() == lectureId) {
                logs.add(log);
            }
        }
        return logs;
    }

    /** The access logs the stand-in server has stored (what the backend's admin would see). */
    @SuppressWarnings("unchecked")
    static List<ObjectNode> serverAccessLogs() throws Exception {
        // The server keeps its access logs in a private store object, so both are read by
        // reflection.
        Object store = field(server, "store");
        // The copy is taken under the store's lock, so the returned list is a snapshot that later
        // additions do not change.
        synchronized (store) {
            return new ArrayList<>((List<ObjectNode>) field(store, "accessLogs"));
        }
    }

    @Test
    public void tappedLecturePlaysPausesResumesLogsAndSwitchesQuality() throws Exception {
        final CourseConsumptionActivity activity = ClassroomTest.openFromStudy(501);
        ExpandableListView lectures = ClassroomTest.lectureList(activity);
        // The first lecture starts on its own; the user taps the second one.
        playing(activity, stream(1001, "high"));
        ClassroomTest.tapLecture(lectures, "2.Accounting concepts");
        final CourseVideoFragment video = playing(activity, stream(1002, "high"));
        assertEquals(1002L, video.getPlayingLecture().getLectureId().longValue());

        // Five seconds of simulated playback before the pause.
        watch(5000);
        activity.findViewById(R.id.play_pause_main_button).performClick();
        assertFalse(video.player.getPlayerControl().isPlayingWithoutEvent());
        final long pausedAt = video.player.getCurrentPosition();
        // At least 5000, since the stream was already playing before the watch.
        assertTrue(pausedAt >= 5000);
        waitFor("the watched interval in the access log table", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return accessLogs(1002).size() == 1;
            }
        });
        // stopPosition is in seconds: a pause at 5000 ms is logged as 5.
        assertEquals(pausedAt / 1000, accessLogs(1002).get(0).getAccessLog().getStopPosition().longValue());
        watch(3000);
        // Paused for three seconds, the position has not moved.
        assertEquals(pausedAt, video.player.getCurrentPosition());

        activity.findViewById(R.id.play_pause_main_button).performClick();
        assertTrue(video.player.getPlayerControl().isPlayingWithoutEvent());
        watch(2000);
        final long switchedAt = video.player.getCurrentPosition();
        // Resumed, it moves by exactly the two simulated seconds.
        assertEquals(pausedAt + 2000, switchedAt);

        // The quality dialog, from the player's settings icon: the low stream, at the same place.
        ((android.view.View) field(video, "settingsImageView")).performClick();
        waitFor("the quality dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag(SelectVideoFragment.class.getSimpleName()) != null;
            }
        });
        SelectVideoFragment quality = (SelectVideoFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SelectVideoFragment.class.getSimpleName());
        // A frame, so the shown dialog has its buttons.
        watch(20);
        AlertDialog dialog = (AlertDialog) quality.getDialog();
        ListView choices = dialog.getListView();
        // Four quality choices are listed; choosing index 2 is what switches to the low stream, as
        // the wait after shows.
        assertEquals(4, choices.getCount());
        Shadows.shadowOf(dialog).clickOnItem(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CourseVideoFragment low = playing(activity, stream(1002, "low"));
        // The low stream carries on from the reached position, within one second of it.
        assertTrue(low.player.getCurrentPosition() >= switchedAt);
        assertTrue(low.player.getCurrentPosition() < switchedAt + 1000);

        // The logs go to the server with ACCESS_LOG_URL, signed, and leave the table.
        Robolectric.buildService(AccessLogService.class, new Intent(activity, AccessLogService.class)).create().startCommand(0, 1);
        waitFor("the access logs sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DbHandler.getDbHandler().getAccessLog().isEmpty();
            }
        });
        boolean stored = false;
        for (ObjectNode log : serverAccessLogs()) {
            // Looks for an entry of lecture 1002 that is signed and stops at the paused second.
            stored |= log.path("lectureId").asLong() == 1002 && log.path("signed").asBoolean()
                    && log.path("stopPosition").asLong() == pausedAt / 1000;
        }
        assertTrue(stored);
    }

    @Test
    public void resumeOrDeleteQuestionKeepsTheAnswerGivenAfterARotation() throws Exception {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        // A plain Activity hosts the question through the framework FragmentManager rather than
        // the support one.
        DownloadResumePopupFragment question = DownloadResumePopupFragment.getInstance("lecture");
        question.show(host.get().getFragmentManager(), "resume");
        // Idling runs the show transaction so the dialog exists before the recreation.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The turn is the controller's own, which keeps retained fragments. Its last step, window
        // focus, wants a frame that has not come yet; the new screen is made and shown by then.
        try {
            host.recreate();
        } catch (NullPointerException noFrameYet) {
            // 100 ms of idle lets the recreated screen's queued work run.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // assertSame proves the very same instance came back rather than a new one.
        assertSame(question, host.get().getFragmentManager().findFragmentByTag("resume"));
        AlertDialog dialog = (AlertDialog) question.getDialog();
        assertTrue(dialog.isShowing());
        // The positive button gives the resume answer.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // getResult reports the answer given on the dialog shown after the recreation.
        assertEquals(DownloadResumePopupFragment.ResumeEnum.RESUME, question.getResult());
    }
}
