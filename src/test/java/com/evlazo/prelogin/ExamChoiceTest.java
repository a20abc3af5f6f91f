/*
 * Robolectric tests of the exam-enrollment screen, with results checked against the server through
 * api(...). One test takes a new account through choosing an exam, an attempt and a city. It then
 * checks what lands in shared preferences, the local database, the server and the dashboard. The
 * other test adds an exam from the dashboard and checks the refusals that come before a valid
 * choice. The helpers drive the screen's choice dialogs and place picker, and each waits on a
 * polled condition before acting, so steps run in the order a user would tap them.
 */
package com.evlazo.prelogin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.SelectedAttempt;
import com.evlazo.screens.exam.activity.ExamEnrollmentActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.location.places.ui.PlaceAutocompleteActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.evlazo.main.MainScreenTest.loaded;
import static com.evlazo.main.MainScreenTest.opens;
import static com.evlazo.main.MainScreenTest.tap;
import static com.evlazo.prelogin.SocialSignInTest.started;
import static com.evlazo.prelogin.SocialSignInTest.storedUser;
import static com.evlazo.prelogin.SocialSignInTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ExamChoiceTest extends AppTest {

    @Test
    public void examAttemptAndCityAreSavedAndTheDashboardOpens() throws Exception {
        String[] account = newAccount(false);
        // shown polls until top_layout is VISIBLE and hands the same activity back, so it can wrap
        // the buildActivity call inline.
        ExamEnrollmentActivity enrollment = shown(Robolectric.buildActivity(ExamEnrollmentActivity.class, signIn(account[0])).setup().get());
        assertEquals("Hi Asha!", text(enrollment, R.id.user_name));
        // Both categories opened, an exam of the first taken: its own category is the one saved.
        enrollment.findViewById(R.id.exam_text).performClick();
        RecyclerView exams = dialogList(enrollment);
        tap(exams, "CA");
        // Tapping a category fills the same dialog list with its exams; waiting for CPT makes sure
        // the CA rows are there before the next tap.
        waitFor("the exams of CA", rowShown(exams, "CPT"));
        tap(exams, "CS");
        waitFor("the exams of CS", rowShown(exams, "EXECUTIVE"));
        tap(exams, "CPT");
        assertEquals("CPT", text(enrollment, R.id.exam_text));
        chooseAttempt(enrollment, "December 2026");
        enrollment.findViewById(R.id.city_text).performClick();
        // pickPlace reads the intent this click started, so the click must come first.
        pickPlace(enrollment, "Pune");
        assertEquals("Pune", text(enrollment, R.id.city_text));
        enrollment.findViewById(R.id.confirm_enrollment).performClick();

        Intent next = started(enrollment);
        assertEquals(GlobalActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Dashboard", next.getStringExtra("showFragment"));
        SharedPreferences selected = RuntimeEnvironment.getApplication().getSharedPreferences("selectedExamData", 0);
        // The five saved values are joined with spaces so a failure prints them all: exam id 1,
        // attempt id 102, exam CPT, attempt December 2026, category CA; a missing key shows as an
        // empty slot.
        assertEquals("1 102 CPT December 2026 CA", selected.getString("selectedExamId", "") + " " + selected.getString("selectedAttemptId", "")
                + " " + selected.getString("selectedExam", "") + " " + selected.getString("selectedAttempt", "") + " " + selected.getString("selectedExamCategory", ""));
        // attemptIds reads the local database, so the single entry 102 shows the new attempt was
        // stored there and no other attempt is.
        assertEquals("[102]", attemptIds().toString());
        assertEquals("Pune", storedUser().getLocation());
        // A fresh login answer reports the location, so the city reached the server and not only
        // the local user row.
        JsonNode user = api("POST", "api/v1/auth/login", null, map("username", account[0], "password", PASSWORD));
        assertEquals("Pune", user.path("location").asText());
        // The main screen opens on the chosen exam.
        GlobalActivity main = loaded(Robolectric.buildActivity(GlobalActivity.class, next).setup().get());
        // The dashboard's examId matches the selectedExamId saved above.
        assertEquals("1", main.examId);
        assertEquals("December 2026", text(main, R.id.current_attempt));
    }

    @Test
    public void addExamRefusesMissingChoicesAndAnAttemptAlreadyAdded() throws Exception {
        // This account is expected to hold attempt 101 (June 2026) already, since choosing June
        // 2026 is refused below and the final list is [101, 102].
        String[] account = newAccount(true);
        GlobalActivity main = loaded(Robolectric.buildActivity(GlobalActivity.class, signIn(account[0])).setup().get());
        // Clicking change_view_layout shows user_details_list; opens taps its Add Exam row and
        // returns the intent it started.
        main.findViewById(R.id.change_view_layout).performClick();
        Intent intent = opens(main, (RecyclerView) main.findViewById(R.id.user_details_list), "Add Exam", ExamEnrollmentActivity.class);
        ExamEnrollmentActivity enrollment = shown(Robolectric.buildActivity(ExamEnrollmentActivity.class, intent).setup().get());
        // Entered through Add Exam, the screen hides the city field, so no place picker is used
        // here.
        assertEquals(View.GONE, enrollment.findViewById(R.id.city_text).getVisibility());
        View confirm = enrollment.findViewById(R.id.confirm_enrollment);
        // Each confirm meets the first missing choice in turn: no exam, then no attempt, then an
        // attempt already held; only the fourth starts a screen.
        confirm.performClick();
        waitForText(enrollment, "Select Exam");
        chooseExam(enrollment, "CA", "CPT");
        confirm.performClick();
        waitForText(enrollment, "Select when you are taking the Exam");
        chooseAttempt(enrollment, "June 2026");
        confirm.performClick();
        waitForText(enrollment, "You have already added this particular Exam Attempt");
        // The refused confirm starts no activity, so nextStarted gives null.
        assertNull(nextStarted(enrollment));
        chooseAttempt(enrollment, "December 2026");
        confirm.performClick();
        assertEquals(GlobalActivity.class.getName(), started(enrollment).getComponent().getClassName());
        assertEquals("[101, 102]", attemptIds().toString());
    }

    private static ExamEnrollmentActivity shown(final ExamEnrollmentActivity enrollment) throws Exception {
        waitFor("the exams", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return enrollment.findViewById(R.id.top_layout).getVisibility() == View.VISIBLE;
            }
        });
        return enrollment;
    }

    private static void chooseExam(ExamEnrollmentActivity enrollment, String category, String exam) throws Exception {
        enrollment.findViewById(R.id.exam_text).performClick();
        RecyclerView exams = dialogList(enrollment);
        tap(exams, category);
        // The exam row appears only once the category's exams are listed, so the wait guards the
        // second tap.
        waitFor("the exams of " + category, rowShown(exams, exam));
        tap(exams, exam);
        assertEquals(exam, text(enrollment, R.id.exam_text));
    }

    private static void chooseAttempt(ExamEnrollmentActivity enrollment, String attempt) throws Exception {
        enrollment.findViewById(R.id.attempt_text).performClick();
        tap(dialogList(enrollment), attempt);
        assertEquals(attempt, text(enrollment, R.id.attempt_text));
    }

    private static List<String> attemptIds() {
        List<String> ids = new ArrayList<>();
        // Collects the attempt id of every SelectedAttempt the shared DbHandler holds locally.
        for (SelectedAttempt attempt : DbHandler.getDbHandler().getSelectedAttempts()) {
            ids.add(attempt.getExamAttemptId());
        }
        // Sorted so the assertions compare a fixed order such as [101, 102], whatever order the
        // rows come back in.
        java.util.Collections.sort(ids);
        return ids;
    }

    public static String text(Activity activity, int id) {
        // A missing id makes getText throw NullPointerException; a view that is not a TextView
        // throws ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Callable<Boolean> rowShown(final RecyclerView list, final String label) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row texts come from MainScreenTest.labels and are read again on each poll,
                // so rows added later are seen.
                return com.evlazo.main.MainScreenTest.labels(list).contains(label);
            }
        };
    }

    /** The list of the choice dialog the activity shows (its dialogs are all added as "TAG"). */
    public static RecyclerView dialogList(final FragmentActivity activity) throws Exception {
        // The one-element array lets the anonymous Callable pass the found list back out.
        final RecyclerView[] list = new RecyclerView[1];
        waitFor("a choice dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG");
                // Stays null until the fragment exists, has its Dialog, and that dialog is
                // showing; a missing recycler view also gives null and keeps the wait going.
                list[0] = dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing() ? null
                        : (RecyclerView) dialog.getDialog().findViewById(R.id.recycler_view);
                return list[0] != null;
            }
        });
        return list[0];
    }

    /** The place picker the activity opened (the Places stand-in): the user types the place and selects it. */
    public static void pickPlace(Activity host, String place) {
        // The intent the host started last must be the place picker opened by the city click.
        Intent pickerIntent = nextStarted(host);
        assertEquals(PlaceAutocompleteActivity.class.getName(), pickerIntent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(PlaceAutocompleteActivity.class, pickerIntent).setup().get();
        // The picker's content holds a form whose child 0 is the text field and child 1 the
        // control that submits it.
        ViewGroup form = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(place);
        form.getChildAt(1).performClick();
        // The result code and intent are read after the submit click and handed to the host's
        // onActivityResult, as on a real return.
        shadowOf(host).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }
}
