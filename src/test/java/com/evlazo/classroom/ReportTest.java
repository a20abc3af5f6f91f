package com.evlazo.classroom;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.database.tables.UserData;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.screens.classroom.fragment.preferences.LectureFeedbackReasonDialog;
import com.evlazo.screens.classroom.video.CourseVideoFragment;
import com.evlazo.screens.feedback.activity.activity.FeedbackActivity;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReportTest extends AppTest {

    /** The lecture reports the stand-in server has stored for this user. */
    @SuppressWarnings("unchecked")
    static List<ObjectNode> reports(long userId) throws Exception {
        // The store is locked while its feedback list is walked, because the test polls this
        // method while the report request may still be appending to it.
        Object store = PlaybackTest.field(server, "store");
        List<ObjectNode> reports = new ArrayList<>();
        synchronized (store) {
            for (ObjectNode entry : (List<ObjectNode>) PlaybackTest.field(store, "feedback")) {
                // Jackson's path() returns a missing node for an absent field, so entries without
                // kind or userId are skipped instead of throwing.
                if (entry.path("kind").asText().equals("lecture-report") && entry.path("userId").asLong() == userId) {
                    reports.add(entry);
                }
            }
        }
        // A new list is returned each call and is empty when nothing matches, so the poll below
        // can simply compare its size.
        return reports;
    }

    @Test
    public void problemWithTheLectureIsReportedWithItsReasons() throws Exception {
        final CourseConsumptionActivity activity = ClassroomTest.openFromStudy(501);
        CourseVideoFragment video = PlaybackTest.playing(activity, PlaybackTest.stream(1001, "high"));
        final long userId = UserData.getUser(activity).getId();

        // The player's report icon.
        ((View) PlaybackTest.field(video, "ivReportError")).performClick();
        Intent feedback = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // The default 0 makes a missing extra fail the assertion instead of passing by accident.
        assertEquals(2, feedback.getIntExtra("feedback_st", 0));
        Dialog report = JoinTest.dialog(activity, LectureFeedbackReasonDialog.class);
        assertEquals("Report a problem", JoinTest.text(report, R.id.title_text));
        LinearLayout reasons = (LinearLayout) report.findViewById(R.id.ll_feedback_reasons);
        // The layout's four children are the reason rows, and child 1 is a CheckBox; the ticks
        // below rely on these indexes.
        assertEquals(4, reasons.getChildCount());
        assertEquals("Audio is not clear", ((CheckBox) reasons.getChildAt(1)).getText().toString());

        // Nothing ticked: nothing is sent and the dialog says so.
        report.findViewById(R.id.bt_select).performClick();
        // A click with no reason ticked must leave the dialog open, and the prompt's text must
        // turn red.
        assertTrue(report.isShowing());
        assertEquals(activity.getResources().getColor(R.color.red),
                ((TextView) report.findViewById(R.id.tv_please_select_reason)).getCurrentTextColor());

        ((CheckBox) reasons.getChildAt(1)).setChecked(true);
        ((CheckBox) reasons.getChildAt(3)).setChecked(true);
        // Children 1 and 3 are ticked here, and they come back as reasonIds 2 and 4 in the stored
        // body checked at the end.
        report.findViewById(R.id.bt_select).performClick();
        // The report is sent asynchronously, so the test waits until exactly one report for this
        // user is stored.
        waitFor("the report stored", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return reports(userId).size() == 1;
            }
        });
        ObjectNode body = (ObjectNode) reports(userId).get(0).path("body");
        assertEquals(1001, body.path("lectureId").asLong());
        assertEquals(userId, body.path("personId").asLong());
        // Compares the whole JSON array text, so both the order and the field name of the reasons
        // matter.
        assertEquals("[{\"reasonId\":2},{\"reasonId\":4}]", body.path("feedbackReasons").toString());
    }
}
