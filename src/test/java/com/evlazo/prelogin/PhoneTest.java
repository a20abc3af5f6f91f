/*
 * Robolectric tests of adding and verifying a phone number on accounts without a verified one. The
 * first test signs in through the Google button with an account built from JSON, then enters a
 * fresh number and its code. It reaches the dashboard because that account already holds an
 * attempt. The second test covers a wrong code, the resend limit and changing the number through a
 * dialog; it then reaches exam enrollment, where the account holds no attempt. Codes are read from
 * the server's record, and waits use await so the main looper's clock moves on.
 */
package com.evlazo.prelogin;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.screens.exam.activity.ExamEnrollmentActivity;
import com.evlazo.screens.prelogin.activity.MainActivity;
import com.evlazo.screens.prelogin.activity.MobileVerificationActivity;
import com.evlazo.screens.prelogin.activity.PhoneActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhoneTest extends PreloginTest {

    /** What Google's sign-in screen hands back for the account (the service itself is not rebuilt). */
    private static Intent googleSignInResult(String email) throws Exception {
        // The id carries System.nanoTime() so each call builds a distinct account, and the email
        // is the one registered through the API in the test.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g-" + System.nanoTime() + "\",\"tokenId\":\"google-id-token\","
                + "\"email\":\"" + email + "\",\"displayName\":\"Meera Nair\",\"expirationTime\":\"" + Long.MAX_VALUE / 2 + "\","
                + "\"obfuscatedIdentifier\":\"meera\",\"grantedScopes\":[\"email\",\"profile\"]}");
        // The account travels in the googleSignInAccount extra of an otherwise empty intent.
        return new Intent().putExtra("googleSignInAccount", account);
    }

    @Test
    public void anAccountWithoutAPhoneAddsOneAndVerifiesIt() throws Exception {
        // An account made through Google's sign-in, with an exam attempt chosen, has no phone yet.
        String email = "google." + System.nanoTime() + "@example.com";
        JsonNode user = api("POST", "api/v1/users/social", null, map("sourceType", "Google", "sourceUserId", "g-1",
                "accessToken", "google-id-token", "signupData", map("firstName", "Meera", "lastName", "Nair", "email", email)));
        // The attempt is added with the access token from the social sign-up answer, so the
        // account holds attempt 101 before the app sees it.
        api("POST", "api/v1/users/me/attempts", user.path("oauth2AccessToken").path("access_token").asText(), map("examAttempt", 101));

        MainActivity main = openMain();
        ((ViewGroup) main.findViewById(R.id.google_login_button)).getChildAt(0).performClick();
        // The result goes back for the intent the click started, with RESULT_OK and the built
        // account.
        shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_OK, googleSignInResult(email));
        PhoneActivity phoneScreen = follow(main, PhoneActivity.class);
        String phone = freshPhone();
        type(phoneScreen, R.id.email_or_mobile_number, phone);
        click(phoneScreen, R.id.get_otp);

        MobileVerificationActivity verify = follow(phoneScreen, MobileVerificationActivity.class);
        // The number is stored on the local user before it is verified.
        assertEquals(phone, DbHandler.getDbHandler().getUserData().getPhone());
        type(verify, R.id.otp_text, server.lastOtp(phone));
        click(verify, R.id.create_account);
        // The attempt chosen before leads past exam choice, to the dashboard.
        Intent next = next(verify);
        assertEquals(GlobalActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(DbHandler.getDbHandler().getUserData().isPhoneNumberVerified());
        // setup runs the dashboard's start-up with the given intent, so an exception there fails
        // the test.
        Robolectric.buildActivity(GlobalActivity.class, next).setup();
    }

    @Test
    public void aWrongCodeIsRefusedResendsCountDownAndTheNumberCanChange() throws Exception {
        String[] account = unverifiedAccount();
        final MobileVerificationActivity verify = Robolectric.buildActivity(MobileVerificationActivity.class, signIn(account[0])).setup().get();
        String code = server.lastOtp(account[1]);
        type(verify, R.id.otp_text, code.equals("111111") ? "222222" : "111111");
        click(verify, R.id.create_account);
        waitForSnackbar(verify, "Invalid OTP");
        // The refused code leaves this screen in place; no activity was started.
        assertNull(nextStarted(verify));

        final TextView resend = (TextView) verify.findViewById(R.id.resend_otp);
        // The server allows three resends: the third answer says none is left.
        for (int i = 0; i < 3; i++) {
            // Each round records the log size first and waits until it grows, so every one of the
            // three resends is shown to reach the server.
            final int sent = server.otpLog().size();
            click(verify, R.id.resend_otp);
            await("a new code", () -> server.otpLog().size() > sent);
        }
        await("the resend link to be disabled", () -> !resend.isEnabled());
        assertEquals("You have exceeded the maximum limit for resending OTP.", ShadowToast.getTextOfLatestToast());

        TextView otpText = (TextView) verify.findViewById(R.id.enter_otp_text);
        ((Spanned) otpText.getText()).getSpans(0, otpText.length(), ClickableSpan.class)[0].onClick(otpText);
        final DialogFragment[] change = new DialogFragment[1];
        // The one-element array lets the lambda keep the fragment it finds; the wait also needs
        // its Dialog, which a DialogFragment creates later than the fragment itself.
        await("the change-number dialog", () -> (change[0] = (DialogFragment) verify.getSupportFragmentManager()
                .findFragmentByTag("ChangePhoneNumberDialog")) != null && change[0].getDialog() != null);
        final String phone = freshPhone();
        ((EditText) change[0].getDialog().findViewById(R.id.phone_number)).setText(phone);
        change[0].getDialog().findViewById(R.id.change).performClick();
        await("a code sent to the new number", () -> server.lastOtp(phone) != null);
        await("the prompt to name the new number", () -> otpText.getText().toString().contains(phone));
        assertEquals(phone, DbHandler.getDbHandler().getUserData().getPhone());

        type(verify, R.id.otp_text, server.lastOtp(phone));
        click(verify, R.id.create_account);
        // This account holds no exam attempt, so verification leads to ExamEnrollmentActivity
        // rather than the dashboard.
        assertEquals(ExamEnrollmentActivity.class.getName(), next(verify).getComponent().getClassName());
        assertTrue(DbHandler.getDbHandler().getUserData().isPhoneNumberVerified());
        // Logging in by the new number, the server's answer carries the verified flag.
        assertTrue(api("POST", "api/v1/auth/login", null, map("username", phone, "password", PASSWORD)).path("phoneNumberVerified").asBoolean());
    }
}
