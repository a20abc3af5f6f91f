/*
 * Checks the sign-out paths: the drawer's user list and the close buttons of the
 * phone-verification and phone-number screens. Each must ask the same question, then clear the
 * stored user, attempts, tokens and exam preferences and open MainActivity on a cleared task. Both
 * tests end in assertSignedOut, which then starts StartActivity again to prove it routes to
 * MainActivity once nothing is stored. The phone screens are reached as a user would reach them: a
 * password account whose phone is unverified, and a Google sign-up without a number.
 */
package com.evlazo.prelogin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.screens.prelogin.activity.MainActivity;
import com.evlazo.screens.prelogin.activity.MobileVerificationActivity;
import com.evlazo.screens.prelogin.activity.PhoneActivity;
import com.evlazo.screens.prelogin.activity.StartActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.evlazo.main.MainScreenTest.loaded;
import static com.evlazo.main.MainScreenTest.signOutQuestion;
import static com.evlazo.main.MainScreenTest.tap;
import static com.evlazo.prelogin.SocialSignInTest.googleHandsBack;
import static com.evlazo.prelogin.SocialSignInTest.openMain;
import static com.evlazo.prelogin.SocialSignInTest.started;
import static com.evlazo.prelogin.SocialSignInTest.storedUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SignOutTest extends AppTest {

    @Test
    public void drawerSignOutClearsTheUserAndStartOpensMainActivity() throws Exception {
        String[] account = newAccount(true);
        // The main screen is built from the intent the phone sign-in returns, so it opens with a
        // real signed-in user.
        GlobalActivity main = loaded(Robolectric.buildActivity(GlobalActivity.class, signIn(account[0])).setup().get());
        // This view opens the user details list in which the Sign Out row is tapped.
        main.findViewById(R.id.change_view_layout).performClick();
        tap((RecyclerView) main.findViewById(R.id.user_details_list), "Sign Out");
        assertEquals("Are you sure you want to sign out ?", signOutQuestion());
        // The positive button confirms, which is what triggers the wipe checked by
        // assertSignedOut.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertSignedOut(main);
    }

    @Test
    public void closeButtonsOfThePhoneScreensSignOut() throws Exception {
        // Phone not verified yet: the code screen.
        String email = "close." + System.nanoTime() + "@example.com";
        // The phone is 9000000000 plus nanoTime mod 1000000000, always ten digits starting with 9;
        // a nanoTime ending in 123456789 gives 9123456789, so each run registers a new number.
        api("POST", "api/v1/users", null, map("firstName", "Ravi", "email", email,
                "phoneNumber", String.valueOf(9000000000L + System.nanoTime() % 1000000000L), "password", PASSWORD));
        // With the phone still unverified, signing in must route to the code screen instead of
        // GlobalActivity.
        Intent next = signIn(email);
        assertEquals(MobileVerificationActivity.class.getName(), next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(MobileVerificationActivity.class, next).setup().get();
        screen.findViewById(R.id.close_button).performClick();
        // CANCEL keeps the user signed in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The user must still be stored after CANCEL, so the second press below starts from a
        // signed-in state.
        assertNotNull(storedUser());
        // The close button asks again; this time signOutFrom confirms.
        screen.findViewById(R.id.close_button).performClick();
        signOutFrom(screen);

        // Signed up through Google, no number yet: the number screen.
        email = "close." + System.nanoTime() + "@example.com";
        // A Google sign-up with only name and email leaves the account without a phone number,
        // which is what routes the later sign-in to PhoneActivity.
        api("POST", "api/v1/users/social", null, map("sourceType", "Google", "sourceUserId", "g3", "accessToken", "t",
                "signupData", map("firstName", "Dev", "email", email)));
        MainActivity mainActivity = openMain();
        googleHandsBack(mainActivity, email, "Dev");
        // started waits for the routed screen, since the sign-in request completes asynchronously.
        next = started(mainActivity);
        assertEquals(PhoneActivity.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(PhoneActivity.class, next).setup().get();
        screen.findViewById(R.id.close_button).performClick();
        signOutFrom(screen);
    }

    /**
     * Expects the caller to have just opened the sign-out question; it checks its text, confirms
     * it and then checks the signed-out state.
     */
    private static void signOutFrom(Activity screen) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to sign out ?", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertSignedOut(screen);
    }

    /** MainActivity opens with nothing behind it, the stored user and tokens are gone, and start opens MainActivity again. */
    private static void assertSignedOut(Activity screen) throws Exception {
        // started skips service intents, so this is the screen that sign-out opens.
        Intent next = started(screen);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK leaves nothing behind MainActivity, so Back cannot return to a
        // signed-in screen.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(storedUser());
        // Sign-out must empty every store: the attempts table, both tokens and every key of
        // selectedExamData.
        assertTrue(DbHandler.getDbHandler().getSelectedAttempts().isEmpty());
        SharedPreferences tokens = RuntimeEnvironment.getApplication().getSharedPreferences("accessToken", 0);
        assertNull(tokens.getString("accessToken", null));
        assertNull(tokens.getString("refreshToken", null));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("selectedExamData", 0).getAll().isEmpty());
        // A fresh StartActivity with nothing stored must route to MainActivity, proving the wipe
        // is what the launcher sees.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), started(start).getComponent().getClassName());
    }
}
