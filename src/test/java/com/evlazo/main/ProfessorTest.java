/*
 * Checks the professor detail screen that opens from a classroom card. The professor picture on
 * the first study card starts ProfessorDetailActivity, which the test builds from that intent. The
 * test checks the name and city, then waits until the container fragment's child fragments include
 * an About page and an Other Classes page, each with a view. Next come the tab titles, the about
 * text and the other classrooms list. Finally, a second copy of the screen is destroyed while
 * loading, and the test waits for its progress dialog to stop showing.
 */
package com.evlazo.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.screens.professor.activity.ProfessorDetailActivity;
import com.evlazo.screens.professor.fragment.AboutProfessorFragment;
import com.evlazo.screens.professor.fragment.OtherClassFragment;
import com.evlazo.screens.professor.fragment.ProfessorDetailFragment;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.screens.subject.fragment.StudyFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class ProfessorTest extends AppTest {

    @Test
    public void classroomCardOpensTheProfessorsAboutAndOtherClasses() throws Exception {
        String[] account = newAccount(true);
        final GlobalActivity main = Robolectric.buildActivity(GlobalActivity.class, signIn(account[0])).setup().get();
        StudyFragment study = StudyTest.openSubject(main, 0);
        // The professor's picture on the first card (Ravi Sharma, unit Accounting Basics).
        StudyTest.rows(study).get(1).findViewById(R.id.iv_classroom_professor).performClick();
        Intent intent = nextStarted(main);
        assertEquals(ProfessorDetailActivity.class.getName(), intent.getComponent().getClassName());

        final ProfessorDetailActivity detail = Robolectric.buildActivity(ProfessorDetailActivity.class, intent).setup().get();
        assertEquals("Ravi Sharma", ((TextView) detail.findViewById(R.id.prof_name)).getText().toString());
        assertEquals("Mumbai", ((TextView) detail.findViewById(R.id.prof_city)).getText().toString());
        // Slot 0 holds the About page and slot 1 the Other Classes page once each has a view.
        final Fragment[] pages = new Fragment[2];
        waitFor("the professor's about and other classes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The tab pages are children of the fragment in container, so they are looked up
                // in its child fragment manager.
                for (Fragment fragment : detail.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments()) {
                    if (fragment instanceof AboutProfessorFragment && fragment.getView() != null) {
                        pages[0] = fragment;
                    } else if (fragment instanceof OtherClassFragment && fragment.getView() != null) {
                        pages[1] = fragment;
                    }
                }
                return pages[0] != null && pages[1] != null;
            }
        });
        TabLayout tabs = (TabLayout) detail.findViewById(R.id.tab_layout);
        // Exactly two tabs, in the order ABOUT then OTHER CLASSES.
        assertEquals(2, tabs.getTabCount());
        assertEquals("ABOUT", tabs.getTabAt(0).getText().toString());
        assertEquals("OTHER CLASSES", tabs.getTabAt(1).getText().toString());
        assertEquals("Ravi Sharma is a chartered accountant who has taught accounting and taxation for twelve years."
                        + " His classes build every topic from first principles, with worked problems from past papers.",
                ((TextView) pages[0].getView().findViewById(R.id.prof_detail)).getText().toString());

        // His classrooms in units other than the card's.
        List<String> others = new ArrayList<>();
        for (View row : StudyTest.laidOut((RecyclerView) pages[1].getView().findViewById(R.id.recycler_view))) {
            others.add(((TextView) row.findViewById(R.id.subject_name)).getText() + " / " + ((TextView) row.findViewById(R.id.unit_name)).getText());
        }
        // Only his classrooms outside the card's unit are listed, with subject and unit per row.
        assertEquals("[Fundamentals of Accounting / Final Accounts, Taxation / Income Tax]", others.toString());

        // Left before the professor's answer came: the answer finds no screen and breaks nothing.
        ActivityController<ProfessorDetailActivity> left = Robolectric.buildActivity(ProfessorDetailActivity.class, intent).setup();
        Field progress = ProfessorDetailFragment.class.getDeclaredField("progressDialog");
        progress.setAccessible(true);
        // The dialog is taken before the screen is destroyed, so it can still be checked
        // afterwards.
        final ProgressDialog dialog = (ProgressDialog) progress.get(left.get().getSupportFragmentManager().findFragmentById(R.id.container));
        left.pause().stop().destroy();
        // The wait ends once the destroyed screen's dialog is no longer showing.
        waitFor("the answer", () -> !dialog.isShowing());
    }
}
