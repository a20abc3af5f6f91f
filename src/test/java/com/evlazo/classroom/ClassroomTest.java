/*
 * Drives the app through Robolectric to open a classroom screen the way a user does, from the
 * drawer's study list, and supplies lookups the other classroom tests reuse: the pager's
 * fragments, the lecture list, a lecture row found by its shown title, and the resource a row's
 * play icon was made from. openFromStudy comes first, because the other helpers expect a
 * CourseConsumptionActivity that already holds its classroom. Each wait polls through waitFor from
 * AppTest, since screens fill in after they are created. The test checks the classroom's unit
 * name, tab labels, lock icons, join button, description and professor.
 */
package com.evlazo.classroom;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.models.Unit;
import com.evlazo.models.sidebar.MenuOptions;
import com.evlazo.models.sidebar.MenuOptionsMap;
import com.evlazo.models.professor.Classroom;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.screens.classroom.fragment.AttachmentFragment;
import com.evlazo.screens.classroom.fragment.ClassromDesciptionFragment;
import com.evlazo.screens.classroom.fragment.CourseConsumptionFragment;
import com.evlazo.screens.classroom.fragment.NotesFragment;
import com.evlazo.screens.classroom.fragment.ProfessorFragment;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.screens.subject.fragment.StudyFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class ClassroomTest extends AppTest {

    /** The account's token, as another device of the user would hold it. */
    static String token(String[] account) throws Exception {
        // Posts the username at index 0 with the shared PASSWORD to the login endpoint and reads
        // the access token nested under oauth2AccessToken.
        return api("POST", "api/v1/auth/login", null, map("username", account[0], "password", PASSWORD))
                .path("oauth2AccessToken").path("access_token").asText();
    }

    /** As below, for a new user. */
    static CourseConsumptionActivity openFromStudy(long classroomId) throws Exception {
        // Delegates with an account made by newAccount(true) for this call alone.
        return openFromStudy(newAccount(true), classroomId);
    }

    /**
     * The user, signed in through the app, goes to the study screen from the drawer and taps the
     * given classroom's card; returns the classroom screen that card opens, once it has the
     * classroom.
     */
    static CourseConsumptionActivity openFromStudy(String[] account, long classroomId) throws Exception {
        // setup() runs create, start and resume on the main screen built from signIn's intent, so
        // it opens already signed in as that username.
        ActivityController<GlobalActivity> main = Robolectric.buildActivity(GlobalActivity.class, signIn(account[0])).setup();
        final GlobalActivity global = main.get();
        // The drawer item can be handled only once the main screen has put its first fragment in
        // content_frame.
        waitFor("the main screen's first screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return global.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null;
            }
        });
        // The drawer's "Study" row.
        global.onNavigationDrawerItemSelected(MenuOptionsMap.getMenuString(MenuOptions.STUDY));
        // A one-element array lets the anonymous Callable hand the found list back out, since it
        // can capture only final locals.
        final RecyclerView[] list = new RecyclerView[1];
        waitFor("the study screen's classroom cards", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = global.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                // Checks for a StudyFragment with a view, because an earlier fragment may still
                // fill content_frame until the drawer's replacement commits.
                if (f instanceof StudyFragment && f.getView() != null) {
                    list[0] = (RecyclerView) f.getView().findViewById(R.id.recycler_view);
                }
                // Both the list and its adapter must exist before positions can be counted.
                return list[0] != null && list[0].getAdapter() != null;
            }
        });
        // Rebuilds adapter positions with every unit shown expanded: each unit takes one row and
        // its classrooms the rows after it. With units [a, b] and [c], the unit rows are 0 and 3
        // and a, b, c sit at 1, 2 and 4; found stays -1 when no classroom matches and keeps the
        // last match when an id repeats.
        int position = 0;
        int found = -1;
        for (Object unit : ((com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter<?, ?>) list[0].getAdapter()).getParentItemList()) {
            position++;
            for (Classroom classroom : ((Unit) unit).getClassrooms()) {
                if (classroom.getId() == classroomId) {
                    found = position;
                }
                position++;
            }
        }
        // A fixed 1080 by 4000 pixel layout binds the rows so that view holders exist; before
        // measure and layout the list has no children to click.
        list[0].measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list[0].layout(0, 0, 1080, 4000);
        // performClick goes through the card's own click listener, as a tap would.
        list[0].findViewHolderForAdapterPosition(found).itemView.performClick();
        // The intent the card started is checked and then used to build the classroom screen by
        // hand, since Robolectric does not launch started activities itself.
        Intent intent = nextStarted(global);
        assertEquals(CourseConsumptionActivity.class.getName(), intent.getComponent().getClassName());
        // The main screen goes to the background as the classroom screen comes up.
        main.pause();
        // The order mirrors Android's: the old screen pauses, the new one is created, started and
        // resumed by setup(), then the old one stops.
        final CourseConsumptionActivity activity = Robolectric.buildActivity(CourseConsumptionActivity.class, intent).setup().get();
        main.stop();
        // Waits until getmClassroom is set, since callers read it directly.
        waitFor("the classroom", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getmClassroom() != null;
            }
        });
        return activity;
    }

    /** The classroom screen's fragment of the given type, once the pager has made it. */
    static <T extends Fragment> T tab(CourseConsumptionActivity activity, Class<T> type) {
        // Scans every fragment the activity's support manager holds and returns the first of the
        // type or a subclass; null means the pager has not made it yet, which lectureList treats
        // as a reason to keep waiting.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The lecture list, once the lectures have been read. */
    static ExpandableListView lectureList(final CourseConsumptionActivity activity) throws Exception {
        final ExpandableListView[] list = new ExpandableListView[1];
        waitFor("the lecture list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CourseConsumptionFragment lectures = tab(activity, CourseConsumptionFragment.class);
                // Either a missing fragment or a view not yet created means the list is not there
                // yet.
                list[0] = lectures == null || lectures.getView() == null ? null
                        : (ExpandableListView) lectures.getView().findViewById(R.id.elv_lectures);
                return list[0] != null && list[0].getExpandableListAdapter() != null;
            }
        });
        return list[0];
    }

    /** The row of the lecture list whose title is the given one (as shown: "n.name"). */
    static View lectureRow(ExpandableListView list, String title) {
        // The 5000 pixel height makes the list lay out every row it shows, because an
        // ExpandableListView has child views only for rows that fit; rows inside collapsed groups
        // are not children and cannot be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        // Titles repeat their number across groups, so the whole shown text is compared, and the
        // first matching row wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_lecture_name_list_item);
            if (name != null && name.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        // Failing with AssertionError turns a missing row into a test failure whose message names
        // the title.
        throw new AssertionError("no lecture row " + title);
    }

    /** Taps a lecture row as the user does. */
    static void tapLecture(ExpandableListView list, String title) {
        View row = lectureRow(list, title);
        // getPositionForView gives the flat position that performItemClick and getItemIdAtPosition
        // need, so the list's own click handling runs with the row's id.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /**
     * Returns the resource id the play icon's drawable was loaded from, read through Robolectric's
     * shadow, so it can be compared with R.mipmap ids.
     */
    static int icon(View row) {
        ImageView play = (ImageView) row.findViewById(R.id.iv_lecture_play);
        return Shadows.shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    /**
     * Classroom 501 is in the unit "Accounting Basics" and, for a user who has not joined, shows
     * two playable lectures and two locked ones.
     */
    @Test
    public void classroomCardOpensTheClassroomWithItsTabs() throws Exception {
        CourseConsumptionActivity activity = openFromStudy(501);
        assertEquals(501L, activity.getmClassroom().getId().longValue());
        assertEquals("Accounting Basics", activity.getmClassroom().getUnitName());

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs_class);
        List<String> titles = new ArrayList<>();
        // Labels are trimmed before they are compared with the upper-case titles.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString().trim());
        }
        assertEquals(Arrays.asList("LECTURES", "NOTES", "ATTACHMENTS", "DESCRIPTION", "PROFESSOR"), titles);

        // Public lectures can be played; the others are locked until the user joins.
        ExpandableListView lectures = lectureList(activity);
        assertEquals(R.mipmap.ic_play_circle_outline_black, icon(lectureRow(lectures, "1.What accounting is")));
        assertEquals(R.mipmap.ic_play_circle_outline_black, icon(lectureRow(lectures, "2.Accounting concepts")));
        assertEquals(R.mipmap.ic_lock_black, icon(lectureRow(lectures, "1.Rules of debit and credit")));
        assertEquals(R.mipmap.ic_lock_black, icon(lectureRow(lectures, "2.Compound entries")));
        assertEquals("JOIN NOW", ((Button) activity.findViewById(R.id.bt_classroom_join)).getText().toString());

        // tab() is used here without waiting, so this relies on the pager having made all five
        // fragments by the time the lecture list loaded.
        ClassromDesciptionFragment description = tab(activity, ClassromDesciptionFragment.class);
        assertEquals("Learn the accounting cycle: journal, ledger and trial balance, with solved questions.",
                ((TextView) description.getView().findViewById(R.id.tv_classroom_description)).getText().toString().trim());
        ProfessorFragment professor = tab(activity, ProfessorFragment.class);
        assertEquals("Ravi Sharma", ((TextView) professor.getView().findViewById(R.id.tv_classroom_professor)).getText().toString());
        assertEquals("Mumbai", ((TextView) professor.getView().findViewById(R.id.tv_classroom_professor_region)).getText().toString());
        assertNotNull(tab(activity, NotesFragment.class).getView());
        assertNotNull(tab(activity, AttachmentFragment.class).getView());
    }
}
