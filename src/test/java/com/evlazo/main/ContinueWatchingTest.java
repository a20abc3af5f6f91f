/*
 * Checks that the dashboard lists watched classrooms newest first, one row per classroom, and that
 * Resume starts the right lecture. A new account first shows the empty state. Three access logs
 * are then posted to the test API. Pausing and resuming the activity makes the dashboard fetch
 * again, and the test waits for the list's adapter before reading the laid-out rows. dashboard()
 * polls the fragment manager, log() builds one log entry, and texts() flattens each row into
 * "professor / unit / classroom".
 */
package com.evlazo.main;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.screens.subject.fragment.ContinueWatchingFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class ContinueWatchingTest extends AppTest {

    @Test
    public void watchedClassroomsNewestFirstAndResumeOpensTheLecture() throws Exception {
        String[] account = newAccount(true);
        ActivityController<GlobalActivity> controller = Robolectric.buildActivity(GlobalActivity.class, signIn(account[0])).setup();
        final GlobalActivity main = controller.get();
        // Nothing watched yet: the dashboard says so.
        final Fragment dashboard = dashboard(main);
        // With no logs yet, the no_videos view is visible.
        assertEquals(View.VISIBLE, dashboard.getView().findViewById(R.id.no_videos).getVisibility());

        // Lectures watched on another device, as the access-log service posts them: the newest log per classroom counts.
        api("POST", "api/v1/access-logs", StudyTest.token(account[0]), map("accessLogs", new Object[]{
                log(1001, 501, 1000), log(1041, 505, 1500), log(1002, 501, 2000)}));

        // Back on the main screen the dashboard fetches them again.
        controller.pause().resume();
        final RecyclerView list = (RecyclerView) dashboard.getView().findViewById(R.id.recycler_view);
        waitFor("the watched classrooms", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is set only once the fetched list has arrived, which makes it the
                // readiness signal.
                return list.getAdapter() != null;
            }
        });
        assertEquals(View.GONE, dashboard.getView().findViewById(R.id.no_videos).getVisibility());
        List<View> rows = StudyTest.laidOut(list);
        // One row per classroom, ordered by each classroom's newest log, as traced above.
        assertEquals("[Ravi Sharma / Accounting Basics / 501, Anita Desai / Indian Contract Act / 505]", texts(rows).toString());

        rows.get(0).findViewById(R.id.resume).performClick();
        Intent lecture = nextStarted(main);
        assertEquals(CourseConsumptionActivity.class.getName(), lecture.getComponent().getClassName());
        // The -1 defaults make a missing extra fail instead of matching by chance.
        assertEquals(501L, lecture.getLongExtra("clasroomId", -1));
        assertEquals(1002L, lecture.getLongExtra("lectureId", -1));
    }

    static Fragment dashboard(final GlobalActivity main) throws Exception {
        // A one-element array is used so the anonymous Callable can store its result; captured
        // locals must be effectively final.
        final Fragment[] dashboard = new Fragment[1];
        waitFor("the dashboard", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                dashboard[0] = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                // The fragment must be a ContinueWatchingFragment with its view created; a pending
                // transaction or an unattached view keeps the poll going.
                return dashboard[0] instanceof ContinueWatchingFragment && dashboard[0].getView() != null;
            }
        });
        return dashboard[0];
    }

    private static Object log(long lectureId, long classroomId, long t) {
        // Every log has exam 1, a 0 to 60000 play span and appName ANDROID; only the ids and t
        // vary, and t decides the order.
        return map("lectureId", lectureId, "classroomId", classroomId, "examId", 1, "startPosition", 0,
                "stopPosition", 60000, "t", t, "appName", "ANDROID");
    }

    private static List<String> texts(List<View> rows) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            texts.add(text(row, R.id.prof_name) + " / " + text(row, R.id.unit_name) + " / " + text(row, R.id.classroom_id));
        }
        return texts;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
