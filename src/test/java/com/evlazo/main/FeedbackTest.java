/*
 * Walks the general feedback flow through three activities, building each by hand from the intent
 * the previous one started, since Robolectric only records started activities. The Feedback drawer
 * row starts the category grid. The first category starts the reason screen, where submit is
 * checked against a missing choice and a missing comment through toasts. A complete submit starts
 * the thanks screen. The test then checks the latest body stored by the test server, and the done
 * button closes the thanks screen.
 */
package com.evlazo.main;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.screens.feedback.activity.activity.FeedbackActivity;
import com.evlazo.screens.feedback.activity.activity.FeedbackResaonActivity;
import com.evlazo.screens.feedback.activity.activity.FeedbackSubmitActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FeedbackTest extends AppTest {

    @Test
    public void categoryReasonAndCommentAreSubmitted() throws Exception {
        String[] account = newAccount(true);
        GlobalActivity main = Robolectric.buildActivity(GlobalActivity.class, signIn(account[0])).setup().get();
        StudyTest.tapDrawerRow(main, "Feedback");
        Intent categoriesIntent = StudyTest.started(main);
        assertEquals(FeedbackActivity.class.getName(), categoriesIntent.getComponent().getClassName());

        // The general form's categories.
        final FeedbackActivity categories = Robolectric.buildActivity(FeedbackActivity.class, categoriesIntent).setup().get();
        final GridView grid = (GridView) categories.findViewById(R.id.gv_categories);
        // Categories arrive asynchronously, so the grid's adapter stands for loaded data.
        waitFor("the feedback categories", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter() != null;
            }
        });
        assertEquals(2, grid.getAdapter().getCount());
        // A fresh row is inflated outside the grid, so the click below reaches only a listener on
        // the row itself, not the grid's item listener.
        View appExperience = grid.getAdapter().getView(0, null, grid);
        assertEquals("App experience", ((TextView) appExperience.findViewById(R.id.tv_category)).getText().toString());
        assertEquals("Payments", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.tv_category)).getText().toString());
        appExperience.performClick();
        // Choosing a category finishes the category screen as it opens the reasons screen.
        assertTrue(categories.isFinishing());

        // Its reasons; "Something else" demands a comment.
        final FeedbackResaonActivity reasons = Robolectric.buildActivity(FeedbackResaonActivity.class, nextStarted(categories)).setup().get();
        assertEquals("App experience", ((TextView) reasons.findViewById(R.id.tv_category_title)).getText().toString());
        RadioGroup group = (RadioGroup) reasons.findViewById(R.id.rg_feedback_reason);
        assertEquals(2, group.getChildCount());
        assertEquals("The app is slow", ((RadioButton) group.getChildAt(0)).getText().toString());
        RadioButton somethingElse = (RadioButton) group.getChildAt(1);
        assertEquals("Something else", somethingElse.getText().toString());
        View submit = reasons.findViewById(R.id.btn_submit);

        submit.performClick();
        // With no radio button checked, submit shows this toast.
        assertEquals("Please select 1 reason", ShadowToast.getTextOfLatestToast());
        somethingElse.performClick();
        submit.performClick();
        // "Something else" with an empty comment is rejected with its own toast, and no next
        // screen is started.
        assertEquals("Please enter the reason", ShadowToast.getTextOfLatestToast());
        // nextStarted returns null when no activity was started, which proves the rejected submits
        // went nowhere.
        assertNull(nextStarted(reasons));

        ((EditText) reasons.findViewById(R.id.et_optional_comment)).setText("Videos stop at night");
        submit.performClick();
        Intent thanks = StudyTest.started(reasons);
        assertEquals(FeedbackSubmitActivity.class.getName(), thanks.getComponent().getClassName());
        // A successful submit starts the thanks screen and finishes the reasons screen.
        assertTrue(reasons.isFinishing());
        List<JsonNode> stored = server.feedbackLog();
        // Takes the most recent stored entry, so earlier feedback in the log does not affect the
        // checks.
        JsonNode body = stored.get(stored.size() - 1).path("body");
        // The body carries mapping id 102, the typed comment, exam id 1 and the account's name
        // under metadata.
        assertEquals(102, body.path("feedbackReasonMappingId").asInt());
        assertEquals("Videos stop at night", body.path("comment").asText());
        assertEquals(1, body.path("activeExamId").asInt());
        assertEquals("Asha", body.path("metadata").path("name").asText());

        FeedbackSubmitActivity done = Robolectric.buildActivity(FeedbackSubmitActivity.class, thanks).setup().get();
        done.findViewById(R.id.btn_feedback_done).performClick();
        // The done button only finishes the thanks screen.
        assertTrue(done.isFinishing());
    }
}
