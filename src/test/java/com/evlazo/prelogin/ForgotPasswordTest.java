/*
 * Robolectric tests of password recovery started from the sign-in screen, checked through api(...)
 * and the server object's record of sent codes. One test resets by email and then signs in with
 * the new password. The other works by phone: it meets a too-short entry, an unknown number, a
 * wrong code, the support dialog and a resend before it succeeds. Both end by comparing login
 * status codes for the old and new passwords.
 */
package com.evlazo.prelogin;

import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.screens.prelogin.activity.ForgotPasswordActivity;
import com.evlazo.screens.prelogin.activity.ResetPasswordActivity;
import com.evlazo.screens.prelogin.activity.SignInActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ForgotPasswordTest extends PreloginTest {

    private static final String NEW_PASSWORD = "fresh123";

    private static ForgotPasswordActivity openForgotPassword() throws Exception {
        SignInActivity signIn = openSignIn();
        click(signIn, R.id.forgot_password_text);
        return follow(signIn, ForgotPasswordActivity.class);
    }

    private static int signInStatus(String username, String password) throws Exception {
        // path gives a missing node when the answer has no status field, and asInt(200) turns that
        // into 200, so a successful login reads as 200.
        return api("POST", "api/v1/auth/login", null, map("username", username, "password", password)).path("status").asInt(200);
    }

    @Test
    public void aPasswordResetByEmailSignsInWithTheNewPassword() throws Exception {
        String[] account = newAccount(true);
        ForgotPasswordActivity forgot = openForgotPassword();
        type(forgot, R.id.email_or_mobile_number, account[0]);
        click(forgot, R.id.continue_text);

        // The code goes to the account's phone, which the server's answer names.
        ResetPasswordActivity reset = follow(forgot, ResetPasswordActivity.class);
        assertTrue(((TextView) reset.findViewById(R.id.forgot_password_text)).getText().toString()
                .contains("***" + account[1].substring(7)));
        type(reset, R.id.otp_text, server.lastOtp(account[1]));
        type(reset, R.id.user_new_password, NEW_PASSWORD);
        click(reset, R.id.reset_text);

        SignInActivity signIn = follow(reset, SignInActivity.class);
        type(signIn, R.id.user_email_or_phone, account[0]);
        type(signIn, R.id.user_password, NEW_PASSWORD);
        click(signIn, R.id.signin);
        assertEquals(GlobalActivity.class.getName(), next(signIn).getComponent().getClassName());
        // The old PASSWORD now fails with 400, so the reset replaced it.
        assertEquals(400, signInStatus(account[0], PASSWORD));
    }

    @Test
    public void byPhoneAnUnknownNumberAndAWrongCodeAreRefusedAndTheCodeIsResent() throws Exception {
        String[] account = newAccount(false);
        ForgotPasswordActivity forgot = openForgotPassword();
        // Five digits fail a check on the screen itself: the field's error is already set when the
        // click returns.
        assertNotNull(typeAndContinue(forgot, "98765").getError());
        typeAndContinue(forgot, "1234567890");
        waitForSnackbar(forgot, "No account found for 1234567890");

        typeAndContinue(forgot, account[1]);
        ResetPasswordActivity reset = follow(forgot, ResetPasswordActivity.class);
        String code = server.lastOtp(account[1]);
        // The typed code always differs from the real one: 222222 when the server sent 111111,
        // otherwise 111111.
        type(reset, R.id.otp_text, code.equals("111111") ? "222222" : "111111");
        type(reset, R.id.user_new_password, NEW_PASSWORD);
        click(reset, R.id.reset_text);
        waitForSnackbar(reset, "Invalid OTP");
        // A refused code empties the OTP field, so the retry later types the fresh code into a
        // blank field.
        assertEquals("", ((TextView) reset.findViewById(R.id.otp_text)).getText().toString());
        final ResetPasswordActivity stuck = reset;
        click(reset, R.id.contact_support_text);
        waitFor("the contact-support dialog", () -> stuck.getSupportFragmentManager().findFragmentByTag("ContactSupportDialogFragment") != null);
        ((DialogFragment) reset.getSupportFragmentManager().findFragmentByTag("ContactSupportDialogFragment")).dismiss();

        // The log size taken before the resend lets the growth check show that a new code went
        // out.
        int sent = server.otpLog().size();
        click(reset, R.id.resend_otp_text);
        waitForSnackbar(reset, "OTP has been resent");
        assertTrue(server.otpLog().size() > sent);
        type(reset, R.id.otp_text, server.lastOtp(account[1]));
        // The new password typed earlier is still in its field, so only the fresh code is entered
        // before retrying.
        click(reset, R.id.reset_text);
        follow(reset, SignInActivity.class);
        // Both logins use the phone as the username.
        assertEquals(200, signInStatus(account[1], NEW_PASSWORD));
        assertEquals(400, signInStatus(account[1], PASSWORD));
    }

    private static TextView typeAndContinue(ForgotPasswordActivity forgot, String emailOrPhone) {
        // The field is returned so a caller can read the error the screen sets on it.
        TextView field = type(forgot, R.id.email_or_mobile_number, emailOrPhone);
        click(forgot, R.id.continue_text);
        return field;
    }
}
