/*
 * Tests joining and leaving a classroom through the classroom screen's join button, its
 * confirmation dialog, the toolbar menu and the leave-reason dialog. Dialogs are found under the
 * shared tag "TAG" by their fragment class. Outcomes are checked in the screen's classroom model
 * through waitJoined and on the server through joined, which asks the REST API which classrooms
 * the user is in. Screens come from ClassroomTest.openFromStudy; the second test makes an earlier
 * join through the API before it opens the screen.
 */
package com.evlazo.classroom;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.database.tables.UserData;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.screens.classroom.fragment.preferences.JoinNowClassroomFeedbackReasonsDialogFragment;
import com.evlazo.screens.classroom.fragment.preferences.ViewPlanDialog;
import com.evlazo.screens.pricingPlan.activity.PricingPlansActivity;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class JoinTest extends AppTest {

    /** The dialog the classroom screen shows (its dialogs are all tagged "TAG"), once shown. */
    static Dialog dialog(final CourseConsumptionActivity activity, final Class<? extends DialogFragment> type) throws Exception {
        // Holds the dialog the poll found so that it can be returned after the wait.
        final Dialog[] dialog = new Dialog[1];
        waitFor("a " + type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.support.v4.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("TAG");
                // Because every dialog shares the tag, the type check keeps an earlier dialog of
                // another class from matching; the dialog must also be showing, not just created.
                dialog[0] = type.isInstance(fragment) ? ((DialogFragment) fragment).getDialog() : null;
                return dialog[0] != null && dialog[0].isShowing();
            }
        });
        return dialog[0];
    }

    static String text(Dialog dialog, int id) {
        // Works for any TextView inside the dialog, Buttons included, as the plans test uses.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The ids of the classrooms the server counts the signed-in user in. */
    static String joined(CourseConsumptionActivity activity) throws Exception {
        // Uses the id and access token the app stored for the signed-in user, so this checks the
        // server's record rather than the screen's.
        UserData user = UserData.getUser(activity);
        JsonNode ids = api("GET", "api/v1/users/" + user.getId() + "/classrooms", user.getAccessToken(), null);
        // Returns the JSON text, for example "[501]" after joining classroom 501, so tests compare
        // plain strings.
        return ids.toString();
    }

    static void waitJoined(final CourseConsumptionActivity activity, final boolean joined) throws Exception {
        waitFor(joined ? "the join" : "the leave", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the screen's classroom model; joined picks the value to wait for and the
                // label shown if the wait fails.
                return activity.getmClassroom().isHasJoined() == joined;
            }
        });
    }

    @Test
    public void joinUnlocksTheLecturesAndLeaveReturnsToTheUnits() throws Exception {
        // Classroom 501 can be joined straight away, and its lecture "1.Rules of debit and credit"
        // is locked until then.
        CourseConsumptionActivity activity = ClassroomTest.openFromStudy(501);
        ExpandableListView lectures = ClassroomTest.lectureList(activity);
        assertEquals(R.mipmap.ic_lock_black, ClassroomTest.icon(ClassroomTest.lectureRow(lectures, "1.Rules of debit and credit")));

        activity.findViewById(R.id.bt_classroom_join).performClick();
        Dialog confirm = dialog(activity, ViewPlanDialog.class);
        assertEquals(activity.getString(R.string.join_classrom_text), text(confirm, R.id.tv_dialog_text));
        // bt_select confirms; the join request goes out after it, so the wait follows.
        confirm.findViewById(R.id.bt_select).performClick();
        waitJoined(activity, true);
        assertEquals("[501]", joined(activity));
        // The list laid out before the join is reused; lectureRow lays it out again, so the row
        // carries the updated icon.
        assertEquals(R.mipmap.ic_play_circle_outline_black, ClassroomTest.icon(ClassroomTest.lectureRow(lectures, "1.Rules of debit and credit")));
        assertEquals("Accounting Basics", activity.getSupportActionBar().getTitle().toString());
        // A lecture that was locked now plays.
        ClassroomTest.tapLecture(lectures, "1.Rules of debit and credit");
        // The tapped lecture is 1003, and its high-quality stream is what plays.
        PlaybackTest.playing(activity, PlaybackTest.stream(1003, "high"));

        // Leave, from the menu: the reasons first, then back to the units.
        MenuItem leave = ((Toolbar) activity.findViewById(R.id.tb_course)).getMenu().findItem(R.id.action_leave_classroom);
        assertTrue(leave.isVisible());
        // clickMenuItem hands the item to the activity's options-item handling, as a tap on it
        // would.
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_leave_classroom);
        Dialog reasons = dialog(activity, JoinNowClassroomFeedbackReasonsDialogFragment.class);
        assertEquals("Give reason for leaving this classroom", text(reasons, R.id.title_text));
        ((CheckBox) ((LinearLayout) reasons.findViewById(R.id.ll_feedback_reasons)).getChildAt(0)).setChecked(true);
        reasons.findViewById(R.id.bt_select).performClick();
        final CourseConsumptionActivity screen = activity;
        // Leaving finishes the classroom screen, which is how the user gets back to the units.
        waitFor("the classroom screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertFalse(activity.getmClassroom().isHasJoined());
        assertEquals("[]", joined(activity));
    }

    @Test
    public void joinRefusedForASecondClassroomOfTheUnitAsksWhyThenSwitches() throws Exception {
        String[] account = newAccount(true);
        // Joins 501 through the API with a token from a separate login, so the app learns of it
        // only from the server.
        api("POST", "api/v1/classrooms/501/join", ClassroomTest.token(account), map());
        CourseConsumptionActivity activity = ClassroomTest.openFromStudy(account, 502);
        activity.findViewById(R.id.bt_classroom_join).performClick();
        // The join is confirmed the same way as in the first test.
        dialog(activity, ViewPlanDialog.class).findViewById(R.id.bt_select).performClick();

        // The server refuses: the reasons for leaving the other classroom are asked.
        Dialog reasons = dialog(activity, JoinNowClassroomFeedbackReasonsDialogFragment.class);
        assertEquals("Give reason for leaving the other classroom", text(reasons, R.id.title_text));
        // A refused join leaves the model unjoined until a reason is given.
        assertFalse(activity.getmClassroom().isHasJoined());
        // No reason ticked: the dialog stays and says so.
        reasons.findViewById(R.id.bt_select).performClick();
        assertTrue(reasons.isShowing());
        // The hint's text color turns red to ask for a reason; getColor(int) is the theme-free
        // lookup.
        assertEquals(activity.getResources().getColor(R.color.red),
                ((TextView) reasons.findViewById(R.id.tv_please_select_reason)).getCurrentTextColor());
        ((CheckBox) ((LinearLayout) reasons.findViewById(R.id.ll_feedback_reasons)).getChildAt(1)).setChecked(true);
        // The second reason this time; with it the app leaves 501 and joins 502, as the server's
        // list then shows.
        reasons.findViewById(R.id.bt_select).performClick();
        waitJoined(activity, true);
        assertEquals("[502]", joined(activity));
    }

    @Test
    public void classroomThatCannotBeJoinedOffersThePlans() throws Exception {
        // Classroom 503 offers the plans instead of a join.
        CourseConsumptionActivity activity = ClassroomTest.openFromStudy(503);
        Button join = (Button) activity.findViewById(R.id.bt_classroom_join);
        assertEquals("VIEW PLANS", join.getText().toString());
        join.performClick();
        Dialog offer = dialog(activity, ViewPlanDialog.class);
        assertEquals(activity.getString(R.string.view_all_plans_title), text(offer, R.id.title_text));
        offer.findViewById(R.id.bt_cancel).performClick();
        // Cancel only closes the offer; nothing is joined.
        assertFalse(offer.isShowing());
        // A locked lecture leads to the same offer.
        ClassroomTest.tapLecture(ClassroomTest.lectureList(activity), "2.Adjustments");
        Dialog plans = dialog(activity, ViewPlanDialog.class);
        assertEquals(activity.getString(R.string.view_all_plans_text), text(plans, R.id.tv_dialog_text));
        assertEquals("VIEW PLANS", text(plans, R.id.bt_select));
        plans.findViewById(R.id.bt_select).performClick();
        // Robolectric records the started intent rather than launching the screen.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PricingPlansActivity.class.getName(), next.getComponent().getClassName());
        // Viewing the plans joins nothing.
        assertEquals("[]", joined(activity));
    }
}
