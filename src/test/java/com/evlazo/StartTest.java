/*
 * Checks where StartActivity, the launcher, hands on to under Robolectric, for a fresh start, for
 * outdated Play Services and for accounts in different states. Each test builds the launcher,
 * takes the next Intent it started through nextStarted and asserts that Intent's target class,
 * sometimes building that target as well. Account state comes first, through AppTest's newAccount,
 * signIn and api helpers, so the launcher finds it. ShadowGoogleApiAvailability.result is a static
 * shared by every test, so the one test that changes it resets it in a finally block.
 */
package com.evlazo;

import android.app.Activity;
import android.content.Intent;

import com.evlazo.screens.exam.activity.ExamEnrollmentActivity;
import com.evlazo.screens.prelogin.activity.MainActivity;
import com.evlazo.screens.prelogin.activity.MobileVerificationActivity;
import com.evlazo.screens.prelogin.activity.StartActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.services.AccessLogService;
import com.evlazo.services.NewClassroomMappingService;
import com.evlazo.services.UrlService;
import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void freshInstallLandsOnMainActivity() throws Exception {
        // This test makes no signIn call first, and the launcher hands on to MainActivity.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = nextStarted(start);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building the target with the launcher's own Intent checks that MainActivity also starts
        // without throwing.
        Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    @Test
    public void outdatedPlayServicesAskForAnUpdateThenTheStartGoesOn() throws Exception {
        // This is set before the launcher is built, so StartActivity's availability check sees the
        // outdated result.
        ShadowGoogleApiAvailability.result = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        // The finally block puts SUCCESS back even when an assertion fails, so later tests still
        // see available Play Services.
        try {
            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            // While the check fails, the launcher starts no next screen.
            assertNull(nextStarted(start));
            // The user updates them from the dialog and comes back.
            ShadowGoogleApiAvailability.result = ConnectionResult.SUCCESS;
            // Hands the launcher an activity result as if the update flow had returned.
            // StartActivity answers by starting itself again, as the next line asserts.
            shadowOf(start).callOnActivityResult(9000, Activity.RESULT_OK, null);
            Intent again = nextStarted(start);
            assertEquals(StartActivity.class.getName(), again.getComponent().getClassName());
            // A new launcher built from that relaunch Intent now passes the check and routes on to
            // MainActivity.
            start = Robolectric.buildActivity(StartActivity.class, again).setup().get();
            assertEquals(MainActivity.class.getName(), nextStarted(start).getComponent().getClassName());
        } finally {
            ShadowGoogleApiAvailability.result = ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void signedInUserWithAnAttemptStartsOnTheDashboard() throws Exception {
        String[] account = newAccount(true);
        // Signing in already lands on GlobalActivity. A new launcher built afterwards must reach
        // the same screen, so the sign-in outlasts the activity that made it.
        assertEquals(GlobalActivity.class.getName(), signIn(account[0]).getComponent().getClassName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = nextStarted(start);
        assertEquals(GlobalActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(GlobalActivity.class, next).setup();
    }

    /**
     * This is the launcher's next Intent, for tests that only need where it goes.
     */
    private static Intent start() {
        return nextStarted(Robolectric.buildActivity(StartActivity.class).setup().get());
    }

    @Test
    public void verifiedUserWithoutAnAttemptStartsOnExamChoice() throws Exception {
        assertEquals(ExamEnrollmentActivity.class.getName(), signIn(newAccount(false)[0]).getComponent().getClassName());
        assertEquals(ExamEnrollmentActivity.class.getName(), start().getComponent().getClassName());
    }

    @Test
    public void unverifiedUserStartsOnPhoneVerification() throws Exception {
        // nanoTime makes the email and phone differ on each run, so the POST does not meet an
        // account made earlier.
        String email = "unverified." + System.nanoTime() + "@example.com";
        // The phone always has ten digits, from 9000000000 to 9999999999. For example, nanoTime
        // ending in 123456789 gives 9123456789.
        String phone = String.valueOf(9000000000L + System.nanoTime() % 1000000000L);
        // The user is created straight through the API and never verifies the phone, so both
        // signIn and the launcher send it to MobileVerificationActivity.
        api("POST", "api/v1/users", null, map("firstName", "Ravi", "email", email, "phoneNumber", phone, "password", PASSWORD));
        assertEquals(MobileVerificationActivity.class.getName(), signIn(email).getComponent().getClassName());
        Intent next = start();
        assertEquals(MobileVerificationActivity.class.getName(), next.getComponent().getClassName());
        // The verification screen gets the account's phone number as the phoneNumber extra.
        assertEquals(phone, next.getStringExtra("phoneNumber"));
    }

    @Test
    public void startRunsTheBackgroundServices() {
        start();
        Set<String> started = new HashSet<>();
        // Drains the application's queue of started services until getNextStartedService returns
        // null, collecting each class name.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(service.getComponent().getClassName());
        }
        // containsAll lets other services start too. The failure message prints every service that
        // did start.
        assertTrue(started.toString(), started.containsAll(Arrays.asList(AccessLogService.class.getName(),
                NewClassroomMappingService.class.getName(), UrlService.class.getName())));
    }
}
