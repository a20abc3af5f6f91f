/*
 * Drives the sign-in screen against the server in two cases. A correct phone sign-in must reach
 * GlobalActivity with the user, both tokens and one selected attempt stored. Empty fields must be
 * refused before any request is sent, and a wrong password must end in the invalid-login dialog,
 * whose negative button leads to password recovery.
 */
package com.evlazo.prelogin;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;

import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.UserData;
import com.evlazo.screens.prelogin.activity.ForgotPasswordActivity;
import com.evlazo.screens.prelogin.activity.SignInActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SignInTest extends PreloginTest {

    @Test
    public void signInByPhoneStoresTheUserAndItsTokens() throws Exception {
        // account[0] is the account's email and account[1] its phone number, as the assertions
        // here use them; with true, signing in yields exactly one selected attempt.
        String[] account = newAccount(true);
        // signIn hands back the intent of the screen the sign-in starts, so routing is checked by
        // that intent's component name.
        Intent next = signIn(account[1]);
        assertEquals(GlobalActivity.class.getName(), next.getComponent().getClassName());

        UserData user = DbHandler.getDbHandler().getUserData();
        assertEquals(account[0], user.getEmailAddresses());
        assertTrue(user.isPhoneNumberVerified());
        SharedPreferences tokens = RuntimeEnvironment.getApplication().getSharedPreferences("accessToken", 0);
        assertEquals(user.getAccessToken(), tokens.getString("accessToken", null));
        assertNotNull(tokens.getString("refreshToken", null));
        // The stored token is the server's: it opens the account's own resources.
        assertTrue(api("GET", "api/v1/users/" + user.getId() + "/phone/verified", user.getAccessToken(), null)
                .path("success").asBoolean());
        // The local database and the selectedExamData preferences must agree on the single
        // attempt, whose id is 101.
        assertEquals(1, DbHandler.getDbHandler().getSelectedAttempts().size());
        assertEquals("101", RuntimeEnvironment.getApplication().getSharedPreferences("selectedExamData", 0)
                .getString("selectedAttemptId", null));
        // Building the next screen from that intent checks that it sets up with the stored data.
        Robolectric.buildActivity(GlobalActivity.class, next).setup();
    }

    @Test
    public void emptyFieldsSendNothingAndAWrongPasswordShowsTheInvalidLoginDialog() throws Exception {
        String[] account = newAccount(false);
        final SignInActivity signIn = openSignIn();
        type(signIn, R.id.user_password, PASSWORD);
        // Only the identifier is empty here, so the click must set an error on that field alone
        // and send nothing.
        click(signIn, R.id.signin);
        assertNotNull(signIn.<android.widget.EditText>findViewById(R.id.user_email_or_phone).getError());
        type(signIn, R.id.user_email_or_phone, account[0]);
        // Then the reverse: the identifier is filled and the password cleared, which must flag the
        // password field.
        type(signIn, R.id.user_password, "");
        click(signIn, R.id.signin);
        assertNotNull(signIn.<android.widget.EditText>findViewById(R.id.user_password).getError());
        // A request would have put up the "Verifying Credentials..." dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // A password one character longer than the real one passes the local checks, reaches the
        // server and is refused.
        type(signIn, R.id.user_password, PASSWORD + "x");
        click(signIn, R.id.signin);
        // The dialog is added only after the refused request returns, so it is polled for by its
        // fragment tag.
        waitFor("the invalid-login dialog", () -> signIn.getSupportFragmentManager().findFragmentByTag("InvalidLoginDialogFragment") != null);
        DialogFragment invalid = (DialogFragment) signIn.getSupportFragmentManager().findFragmentByTag("InvalidLoginDialogFragment");
        ((AlertDialog) invalid.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(ForgotPasswordActivity.class.getName(), next(signIn).getComponent().getClassName());
        // The refused sign-in must leave no user in the database.
        assertNull(DbHandler.getDbHandler().getUserData());
    }
}
