/*
 * Exercises the sign-up form reached from MainActivity. A new email and phone create the account
 * on the server, store the user and access token locally and move to phone verification with the
 * phone and user id. A taken email keeps the form open with the server's message and the button
 * enabled, and the form's terms link opens TermsAndConditionActivity.
 */
package com.evlazo.prelogin;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.UserData;
import com.evlazo.screens.prelogin.activity.MainActivity;
import com.evlazo.screens.prelogin.activity.MobileVerificationActivity;
import com.evlazo.screens.prelogin.activity.SignUpActivity;
import com.evlazo.screens.prelogin.activity.TermsAndConditionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SignUpTest extends PreloginTest {

    /**
     * Opens the form the way a user does, from MainActivity's sign-up link, and fills all four
     * fields; the caller presses sign up.
     */
    private static SignUpActivity openSignUp(String name, String email, String phone) throws Exception {
        MainActivity main = openMain();
        click(main, R.id.signup_text);
        // follow returns the activity that the click on MainActivity started.
        SignUpActivity signUp = follow(main, SignUpActivity.class);
        type(signUp, R.id.name, name);
        type(signUp, R.id.user_email_or_phone, email);
        type(signUp, R.id.user_password, PASSWORD);
        type(signUp, R.id.email_or_mobile_number, phone);
        return signUp;
    }

    @Test
    public void signUpCreatesTheUserAndMovesToPhoneVerification() throws Exception {
        String email = "new." + System.nanoTime() + "@example.com";
        String phone = freshPhone();
        // The three-word name checks the split: the last word becomes the last name and the rest
        // the first name, so "Asha Devi Rao" gives "Asha Devi" and "Rao".
        SignUpActivity signUp = openSignUp("Asha Devi Rao", email, phone);
        click(signUp, R.id.sign_up_text);

        Intent next = next(signUp);
        assertEquals(MobileVerificationActivity.class.getName(), next.getComponent().getClassName());
        // The verification screen gets the phone and the new user's id as extras, and both must
        // match what was typed and stored.
        assertEquals(phone, next.getStringExtra("phoneNumber"));
        UserData user = DbHandler.getDbHandler().getUserData();
        assertEquals(String.valueOf(user.getId()), next.getStringExtra("user_id"));
        assertEquals("Asha Devi", user.getFirstName());
        assertEquals("Rao", user.getLastName());
        assertFalse(user.isPhoneNumberVerified());
        assertEquals(user.getAccessToken(), RuntimeEnvironment.getApplication()
                .getSharedPreferences("accessToken", 0).getString("accessToken", null));
        // The server has the account, and has sent its code to the phone.
        assertTrue(api("GET", "api/v1/users/exists/" + email, null, null).asBoolean());
        // The server must also hold a code for the new phone, which shows that sign-up asked for
        // one to be sent.
        assertNotNull(server.lastOtp(phone));
    }

    @Test
    public void aTakenEmailShowsTheServersErrorAndTheTermsOpen() throws Exception {
        String[] account = newAccount(false);
        // The email of an existing account, with a new phone, so only the email clash can cause
        // the refusal.
        SignUpActivity signUp = openSignUp("Asha", account[0], freshPhone());
        click(signUp, R.id.sign_up_text);
        waitForSnackbar(signUp, "User already exists with this email");
        // After the refusal the button is enabled again so the form can be resubmitted, and no
        // screen has been started.
        assertTrue(signUp.findViewById(R.id.sign_up_text).isEnabled());
        assertNull(nextStarted(signUp));

        TextView terms = (TextView) signUp.findViewById(R.id.terms_condition_text);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        Intent next = nextStarted(signUp);
        assertEquals(TermsAndConditionActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(TermsAndConditionActivity.class, next).setup();
    }
}
