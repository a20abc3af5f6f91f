/*
 * Checks the study screens reached from the drawer: the subject list beside it, the units and
 * classroom cards a subject shows, switching subjects, and the intent a card starts. The static
 * helpers are shared with other tests. tapDrawerRow sends touch events to a drawer row.
 * openSubject waits for the subject list and clicks a row. studyShown waits for a new
 * StudyFragment whose list has an adapter. laidOut forces a layout so every adapter position has a
 * row view. texts then turns those rows into what a user reads, so one string assertion covers a
 * whole list.
 */
package com.evlazo.main;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.screens.subject.fragment.StudyFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class StudyTest extends AppTest {

    @Test
    public void subjectUnitsAndClassroomsThenAnotherSubjectThenAClassroom() throws Exception {
        String[] account = newAccount(true);
        // GlobalActivity is built from the intent signIn returns, so the main screen opens for the
        // signed-in account.
        final GlobalActivity main = Robolectric.buildActivity(GlobalActivity.class, signIn(account[0])).setup().get();
        // The drawer's Study opens the exam's subjects beside it; a subject opens the study screen.
        StudyFragment study = openSubject(main, 0);
        // Its two units, each with its classroom cards (504 is discontinued and not joined).
        assertEquals("[Accounting Basics, Ravi Sharma, Anita Desai, Final Accounts, Ravi Sharma]", texts(rows(study)).toString());

        // Another subject from the side list, still open in the drawer: its one unit's header is hidden.
        laidOut(subjects(main)).get(1).performClick();
        // Passing the current fragment makes the wait hold out for the fragment the new subject
        // shows.
        study = studyShown(main, study);
        List<View> rows = rows(study);
        // The empty first entry is the hidden unit header, which texts reads as an empty string.
        assertEquals("[, Anita Desai]", texts(rows).toString());

        // A classroom card opens that classroom.
        rows.get(1).performClick();
        Intent classroom = nextStarted(main);
        assertEquals(CourseConsumptionActivity.class.getName(), classroom.getComponent().getClassName());
        // The extra key is spelled clasroomId, and the default of -1 makes a missing extra fail.
        assertEquals(505L, classroom.getLongExtra("clasroomId", -1));
        // The exam id travels as a string.
        assertEquals("1", classroom.getStringExtra("examId"));
    }

    @Test
    public void aJoinedDiscontinuedClassroomStaysListedAndCardsShowJoinedNewOrTheCount() throws Exception {
        String[] account = newAccount(true);
        String token = token(account[0]);
        // The joins are made through the server before sign-in, so the device sees them on its
        // first load.
        api("POST", "api/v1/classrooms/501/join", token, map());
        api("POST", "api/v1/classrooms/504/join", token, map());
        GlobalActivity main = Robolectric.buildActivity(GlobalActivity.class, signIn(account[0])).setup().get();
        List<View> rows = rows(openSubject(main, 0));
        // The joined classroom 504 adds a sixth row that the first test's list does not have.
        assertEquals("[Accounting Basics, Ravi Sharma, Anita Desai, Final Accounts, Ravi Sharma, Vikram Rao]", texts(rows).toString());
        assertEquals("Joined", badge(rows.get(1)));
        assertEquals("New", badge(rows.get(2)));
        // A null badge means the badge is hidden; this card shows the joined count instead.
        assertEquals(null, badge(rows.get(4)));
        assertEquals("540 Joined", ((TextView) rows.get(4).findViewById(R.id.tv_sb_student_joined)).getText().toString());
        assertEquals("Joined", badge(rows.get(5)));
        TextView discontinued = (TextView) rows.get(5).findViewById(R.id.discontinued);
        assertEquals(View.VISIBLE, discontinued.getVisibility());
        // Only the start of the notice is checked, leaving the rest of the text free.
        assertTrue(discontinued.getText().toString().startsWith("This classroom will be discontinued from "));
        // A classroom without the notice keeps the view gone, not just empty.
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.discontinued).getVisibility());
    }

    /** The account's token, as the server gives it to a signed-in device. */
    static String token(String email) throws Exception {
        // The login response nests the token under oauth2AccessToken.access_token. With Jackson's
        // path, a missing field gives an empty string, not an exception.
        return api("POST", "api/v1/auth/login", null, map("username", email, "password", PASSWORD))
                .path("oauth2AccessToken").path("access_token").asText();
    }

    private static String badge(View card) {
        TextView badge = (TextView) card.findViewById(R.id.tv_sb_join_new);
        // Returns null for a hidden badge, so callers can tell it apart from any shown text.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    /** From the main screen: the drawer's Study, then the subject at the given place in the side list. */
    static StudyFragment openSubject(final GlobalActivity main, int position) throws Exception {
        tapDrawerRow(main, "Study");
        waitFor("the subject list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView subjects = subjects(main);
                return subjects != null && subjects.getAdapter() != null;
            }
        });
        List<View> rows = laidOut(subjects(main));
        // Every caller relies on this subject order: position 0 is the first subject and position
        // 1 the second.
        assertEquals("Fundamentals of Accounting", ((TextView) rows.get(0).findViewById(R.id.subject_name)).getText().toString());
        assertEquals("Mercantile Law", ((TextView) rows.get(1).findViewById(R.id.subject_name)).getText().toString());
        rows.get(position).performClick();
        // A null previous accepts the first StudyFragment shown.
        return studyShown(main, null);
    }

    static RecyclerView subjects(GlobalActivity main) {
        // The study screen's own list uses the same recycler_view id, so the lookup is scoped to
        // the subject list container.
        return (RecyclerView) main.findViewById(R.id.subject_list_container).findViewById(R.id.recycler_view);
    }

    /** Taps the drawer's row with the given title, as a finger would. */
    static void tapDrawerRow(final GlobalActivity main, final String title) throws Exception {
        final RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawer_list);
        waitFor("the drawer's menu", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return drawer.getAdapter() != null;
            }
        });
        // laidOut forces a layout first, so each row has real bounds for the touch point.
        for (View row : laidOut(drawer)) {
            TextView name = (TextView) row.findViewById(R.id.item_name);
            // contentEquals compares the label's characters whatever CharSequence type the
            // TextView holds.
            if (name != null && title.contentEquals(name.getText())) {
                // The touch lands at the row's centre; for example, a row at top 200 with height
                // 100 gets y = 250.
                float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                // The up event comes at the same point 50 ms after the down, forming a tap.
                drawer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        // A title with no matching row fails the test.
        fail("no drawer row " + title);
    }

    /** Waits for the screen the activity starts (the drawer's choices start theirs from a worker thread). */
    static Intent started(final android.app.Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor("a screen started by " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The intent found is kept in the slot, because the Callable can only hand back a
                // Boolean.
                next[0] = nextStarted(activity);
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Waits until the study screen shown in the main screen (another than the given one) has drawn its list. */
    static StudyFragment studyShown(final GlobalActivity main, final StudyFragment previous) throws Exception {
        final StudyFragment[] study = new StudyFragment[1];
        waitFor("the study screen's units and classrooms", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                // The identity check skips the previous fragment if it is still in the frame. A
                // fragment without a view cannot be searched, so it is waited out too.
                if (!(fragment instanceof StudyFragment) || fragment == previous || fragment.getView() == null) {
                    return false;
                }
                study[0] = (StudyFragment) fragment;
                // An adapter on the list means the units and classrooms have been set.
                return list(study[0]).getAdapter() != null;
            }
        });
        return study[0];
    }

    static RecyclerView list(Fragment fragment) {
        // Reads recycler_view inside the fragment's own view, so the fragment must already have a
        // view.
        return (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
    }

    /** The rows of the study list once laid out. */
    static List<View> rows(Fragment fragment) {
        return laidOut(list(fragment));
    }

    static List<View> laidOut(RecyclerView list) {
        // Exact measure specs of 1080 by 5000 pixels give the rows room, so the layout pass binds
        // them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A position outside the laid-out area has no view holder, so every row must fit in
            // the 5000 pixels.
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    /** Each row as the user reads it: a unit's name, or a classroom card's professor. */
    static List<String> texts(List<View> rows) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            TextView professor = (TextView) row.findViewById(R.id.tv_sb_prof_name);
            TextView unit = (TextView) row.findViewById(R.id.unit_name);
            // A card has a professor view. Any other row is taken as a unit row, read as its name
            // when visible and as an empty string when hidden.
            texts.add(professor != null ? professor.getText().toString() : row.getVisibility() == View.VISIBLE ? unit.getText().toString() : "");
        }
        return texts;
    }
}
