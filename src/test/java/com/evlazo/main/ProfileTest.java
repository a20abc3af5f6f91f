/*
 * Drives the profile editor from the signed-in main screen and checks where a save lands: on the
 * screen itself, in the next screen started, in the local user record and attempt preferences, and
 * in the server's login response. openProfile signs an account in, opens the user details list
 * from the main screen and starts the activity from the intent of the "Edit Profile" row, so each
 * test begins on a fully set-up profile screen. The first test edits name, location and attempt
 * before saving. The second shows the empty-name check made on the device and the blank-name check
 * coming back from the server.
 */
package com.evlazo.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.database.tables.UserData;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.screens.sidebar.activity.ProfileActivity;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.evlazo.main.MainScreenTest.loaded;
import static com.evlazo.main.MainScreenTest.opens;
import static com.evlazo.main.MainScreenTest.started;
import static com.evlazo.main.MainScreenTest.tap;
import static com.evlazo.main.SwitchAttemptTest.withSecondAttempt;
import static com.evlazo.prelogin.ExamChoiceTest.dialogList;
import static com.evlazo.prelogin.ExamChoiceTest.pickPlace;
import static com.evlazo.prelogin.ExamChoiceTest.text;
import static com.evlazo.prelogin.SocialSignInTest.storedUser;
import static com.evlazo.prelogin.SocialSignInTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    @Test
    public void nameCityAndAttemptAreSavedAndTheDashboardOpens() throws Exception {
        // The account gets attempt 201 added through the server before sign-in, so the attempt
        // dialog has a second entry to pick.
        String[] account = withSecondAttempt(newAccount(true), 201);
        ProfileActivity profile = openProfile(account[0]);
        // The two spaces before the attempt label come from an empty location field: with no
        // location yet, user_location adds an empty string between its separators.
        assertEquals("Asha Rao " + account[0] + " " + account[1] + "  May 2026", text(profile, R.id.name) + " " + text(profile, R.id.user_email_or_phone)
                + " " + text(profile, R.id.email_or_mobile_number) + " " + text(profile, R.id.user_location) + " " + text(profile, R.id.user_attempt));
        ((EditText) profile.findViewById(R.id.name)).setText("Asha K Rao");
        // With no location stored yet, the button reads "Add".
        assertEquals("Add", text(profile, R.id.change_location));
        profile.findViewById(R.id.change_location).performClick();
        pickPlace(profile, "Mumbai");
        assertEquals("Mumbai", text(profile, R.id.user_location));
        profile.findViewById(R.id.change_attempt).performClick();
        tap(dialogList(profile), "June 2026");
        assertEquals("June 2026", text(profile, R.id.user_attempt));
        // Saving goes through the options menu item, not through a button in the layout.
        shadowOf(profile).clickMenuItem(R.id.save_profile);

        Intent next = started(profile);
        assertEquals(GlobalActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Dashboard", next.getStringExtra("showFragment"));
        // The stored user is written only after the server answers, so the test polls instead of
        // reading it as soon as the new screen starts.
        waitFor("the profile's answer stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The full name "Asha K Rao" is expected to be split at its last space, giving
                // first name "Asha K" and last name "Rao", as checked below.
                return "Asha K".equals(storedUser().getFirstName());
            }
        });
        UserData user = storedUser();
        assertEquals("Rao Mumbai 1", user.getLastName() + " " + user.getLocation() + " " + user.getExamId());
        SharedPreferences selected = RuntimeEnvironment.getApplication().getSharedPreferences("selectedExamData", 0);
        // The picked attempt is persisted in the selectedExamData preferences as id 101 together
        // with its label.
        assertEquals("101 June 2026", selected.getString("selectedAttemptId", "") + " " + selected.getString("selectedAttempt", ""));
        // A fresh login returns the user as the server stored it, independent of the local copy.
        JsonNode server = api("POST", "api/v1/auth/login", null, map("username", account[0], "password", PASSWORD));
        assertEquals("Asha K Rao Mumbai", server.path("firstName").asText() + " " + server.path("lastName").asText() + " " + server.path("location").asText());
        assertEquals("Profile Updated Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyFirstNameIsRefused() throws Exception {
        String[] account = newAccount(true);
        ProfileActivity profile = openProfile(account[0]);
        EditText name = (EditText) profile.findViewById(R.id.name);
        name.setText("");
        shadowOf(profile).clickMenuItem(R.id.save_profile);
        // An empty field is caught on the device: the error sits on the EditText.
        assertEquals("Enter First Name", String.valueOf(name.getError()));
        // Blanks pass the screen's check; the server refuses them and the screen shows why.
        name.setText("   ");
        shadowOf(profile).clickMenuItem(R.id.save_profile);
        waitForText(profile, "First name is required");
        // No screen is started when the server refuses the save.
        assertNull(nextStarted(profile));
        // Both the server's first name and the local first name keep the account's original value
        // after the refused save.
        assertEquals("Asha", api("POST", "api/v1/auth/login", null, map("username", account[0], "password", PASSWORD)).path("firstName").asText());
        assertEquals("Asha", storedUser().getFirstName());
    }

    /** The profile screen, opened from the signed-in user's drawer. */
    private static ProfileActivity openProfile(String email) throws Exception {
        GlobalActivity main = loaded(Robolectric.buildActivity(GlobalActivity.class, signIn(email)).setup().get());
        // change_view_layout switches the drawer to the user details list, where the "Edit
        // Profile" row is.
        main.findViewById(R.id.change_view_layout).performClick();
        // opens taps that row and returns the intent it starts, which is checked to target
        // ProfileActivity.
        Intent intent = opens(main, (RecyclerView) main.findViewById(R.id.user_details_list), "Edit Profile", ProfileActivity.class);
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }
}
