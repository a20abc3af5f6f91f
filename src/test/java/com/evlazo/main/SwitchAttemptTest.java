/*
 * Switches the selected attempt from the drawer's user details list. It then checks that the
 * choice reaches the selectedExamData preferences, the local database, the server and the reloaded
 * main screen. withSecondAttempt adds an attempt through the server before sign-in, so the list
 * holds two. Choosing the other attempt finishes the main screen and starts a new GlobalActivity,
 * which the test builds from the started intent to check the reloaded state.
 */
package com.evlazo.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.SelectedAttempt;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static com.evlazo.main.MainScreenTest.labels;
import static com.evlazo.main.MainScreenTest.loaded;
import static com.evlazo.main.MainScreenTest.started;
import static com.evlazo.main.MainScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SwitchAttemptTest extends AppTest {

    @Test
    public void anAttemptFromTheDrawerBecomesTheSelectedOneAndTheScreenReloadsForIt() throws Exception {
        String[] account = withSecondAttempt(newAccount(true), 201);
        GlobalActivity main = loaded(Robolectric.buildActivity(GlobalActivity.class, signIn(account[0])).setup().get());
        // With attempt 201 added, exam 2 is the one the screen starts on.
        assertEquals("2", main.examId);
        assertEquals("May 2026", ((TextView) main.findViewById(R.id.current_attempt)).getText().toString());
        main.findViewById(R.id.change_view_layout).performClick();
        RecyclerView user = (RecyclerView) main.findViewById(R.id.user_details_list);
        // The labels serve as the failure message, so a miss shows what the list held.
        assertTrue(labels(user).toString(), labels(user).containsAll(java.util.Arrays.asList("June 2026", "May 2026")));

        tap(user, "June 2026");
        Intent reload = started(main);
        assertEquals(GlobalActivity.class.getName(), reload.getComponent().getClassName());
        // The old main screen is finishing, so the reload replaces it.
        assertTrue(main.isFinishing());
        SharedPreferences selected = RuntimeEnvironment.getApplication().getSharedPreferences("selectedExamData", 0);
        assertEquals("1 101 June 2026", selected.getString("selectedExamId", "") + " " + selected.getString("selectedAttemptId", "")
                + " " + selected.getString("selectedAttempt", ""));
        // The user's exam id follows the chosen attempt: it is 1 after attempt 101 is chosen.
        assertEquals("1", DbHandler.getDbHandler().getUserData().getExamId());
        StringBuilder stored = new StringBuilder();
        for (SelectedAttempt attempt : DbHandler.getDbHandler().getSelectedAttempts()) {
            // Each attempt is written as its id, with a star when selected; for example, 101
            // selected and 201 not give "101* 201 ".
            stored.append(attempt.getExamAttemptId()).append(attempt.getSelected() ? "* " : " ");
        }
        // "201 " does not match "201* ", so this check also proves that 201 is no longer selected.
        assertTrue(stored.toString(), stored.toString().contains("101* ") && stored.toString().contains("201 "));
        JsonNode server = api("POST", "api/v1/auth/login", null, map("username", account[0], "password", PASSWORD));
        for (JsonNode attempt : server.path("selectedAttempts")) {
            // On the server, attempt 101 must be selected and every other attempt must not be.
            assertEquals(attempt.toString(), attempt.path("examAttemptId").asText().equals("101"), attempt.path("selected").asBoolean());
        }

        // The new main screen is built from the reload intent, as the system would build it.
        main = loaded(Robolectric.buildActivity(GlobalActivity.class, reload).setup().get());
        assertEquals("1", main.examId);
        assertEquals("Fundamentals of Accounting", main.selectedSubject.getDisplayName());
        assertEquals("June 2026", ((TextView) main.findViewById(R.id.current_attempt)).getText().toString());
    }

    /** The account, with the attempt added (and selected) from another device. */
    static String[] withSecondAttempt(String[] account, long attemptId) throws Exception {
        // Logs in through the server rather than through the device.
        String token = api("POST", "api/v1/auth/login", null, map("username", account[0], "password", PASSWORD))
                .path("oauth2AccessToken").path("access_token").asText();
        api("POST", "api/v1/users/me/attempts", token, map("examAttempt", attemptId));
        // The same array comes back, so the call can wrap newAccount directly.
        return account;
    }
}
