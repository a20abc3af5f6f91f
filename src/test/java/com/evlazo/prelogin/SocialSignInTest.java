/*
 * Tests Google and Facebook sign-in from MainActivity and holds helpers that the other prelogin
 * tests import. googleHandsBack delivers a built GoogleSignInAccount as the sign-in screen's
 * result. facebookHandsBack delivers a built login result, holds the Graph calls the SDK queues
 * and calls the app's profile callback directly. After either, started polls for the screen the
 * app routes to. That screen depends on whether the email is known, whether the phone is verified
 * and whether an attempt has been chosen.
 */
package com.evlazo.prelogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.UserData;
import com.evlazo.screens.exam.activity.ExamEnrollmentActivity;
import com.evlazo.screens.prelogin.activity.MainActivity;
import com.evlazo.screens.prelogin.activity.MobileVerificationActivity;
import com.evlazo.screens.prelogin.activity.SignUpSocialActivity;
import com.evlazo.screens.prelogin.activity.StartActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Google's and Facebook's sign-in services are not rebuilt: a test stands in for them where they
 * hand the app an account (Google's sign-in result to MainActivity.onActivityResult; the Graph
 * profile to the app's own GraphJSONObjectCallback); from there the app's code runs.
 */
public class SocialSignInTest extends AppTest {

    @Test
    public void googleSignsInAnExistingEmailAndFacebookSignsUpANewOne() throws Exception {
        String[] account = newAccount(true);
        MainActivity main = openMain();
        googleHandsBack(main, account[0], "Asha Rao");
        Intent next = started(main);
        assertEquals(GlobalActivity.class.getName(), next.getComponent().getClassName());
        // An existing verified account goes to GlobalActivity, which is asked to open its
        // Dashboard fragment.
        assertEquals("Dashboard", next.getStringExtra("showFragment"));
        assertEquals(account[0], storedUser().getEmailAddresses());
        // The default "" makes isEmpty true when no token was stored, so this asserts that a token
        // was saved.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("accessToken", 0).getString("accessToken", "").isEmpty());

        String email = "fb." + System.nanoTime() + "@example.com";
        main = openMain();
        // The profile's email is new to the server, so the app must route to SignUpSocialActivity
        // instead of signing in.
        facebookHandsBack(main, "{\"id\":\"10001\",\"first_name\":\"Meera\",\"last_name\":\"Nair\",\"email\":\"" + email + "\"}");
        next = started(main);
        assertEquals(SignUpSocialActivity.class.getName(), next.getComponent().getClassName());
        SignUpSocialActivity signUp = Robolectric.buildActivity(SignUpSocialActivity.class, next).setup().get();
        // The greeting is built from the profile's first_name only.
        assertEquals("Hi Meera!", ((TextView) signUp.findViewById(R.id.user_name)).getText().toString());
        // Ten digits starting with 9, for example 9000000000 plus 123456789 gives 9123456789, so
        // the number is new to the server.
        String phone = String.valueOf(9000000000L + System.nanoTime() % 1000000000L);
        ((EditText) signUp.findViewById(R.id.email_or_mobile_number)).setText(phone);
        signUp.findViewById(R.id.sign_up_text).performClick();
        next = started(signUp);
        assertEquals(MobileVerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(phone, next.getStringExtra("phoneNumber"));
        // The account exists on the server only after the phone has been submitted.
        assertTrue(api("GET", "api/v1/users/exists/" + email, null, null).asBoolean());
    }

    @Test
    public void socialSignInRoutesByPhoneVerificationAndAttempts() throws Exception {
        // Phone not verified yet, an attempt chosen on another device: the code screen, which
        // then skips the exam choice.
        String email = "g." + System.nanoTime() + "@example.com";
        String phone = String.valueOf(9000000000L + System.nanoTime() % 1000000000L);
        JsonNode user = api("POST", "api/v1/users", null, map("firstName", "Kiran", "email", email, "phoneNumber", phone, "password", PASSWORD));
        // The access token comes from the sign-up response at oauth2AccessToken.access_token and
        // is used to choose attempt 101 for that user on the server.
        api("POST", "api/v1/users/me/attempts", user.path("oauth2AccessToken").path("access_token").asText(), map("examAttempt", 101));
        MainActivity main = openMain();
        googleHandsBack(main, email, "Kiran");
        Intent next = started(main);
        assertEquals(MobileVerificationActivity.class.getName(), next.getComponent().getClassName());
        // examSelected tells the code screen that an attempt already exists, so it can skip the
        // exam choice.
        assertTrue(next.getBooleanExtra("examSelected", false));

        // Verified, no attempt yet: the exam choice.
        main = openMain();
        // A new account made with false signs in through Google with no attempt, so the app must
        // open the exam choice.
        googleHandsBack(main, newAccount(false)[0], "Asha Rao");
        assertEquals(ExamEnrollmentActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void facebookWithoutEmailAndSocialSignUpWithABadOrUsedPhoneAreRefused() throws Exception {
        MainActivity main = openMain();
        // The profile carries no email field at all.
        facebookHandsBack(main, "{\"id\":\"10002\",\"first_name\":\"Meera\",\"last_name\":\"Nair\"}");
        waitForText(main, "Email is mandatory field");
        // With no email the app shows its message and starts nothing.
        assertNull(nextStarted(main));

        String email = "fb." + System.nanoTime() + "@example.com";
        // The same MainActivity is used again; this profile has an email but no last_name and must
        // still reach the sign-up screen.
        facebookHandsBack(main, "{\"id\":\"10003\",\"first_name\":\"Meera\",\"email\":\"" + email + "\"}");
        SignUpSocialActivity signUp = Robolectric.buildActivity(SignUpSocialActivity.class, started(main)).setup().get();
        EditText phone = (EditText) signUp.findViewById(R.id.email_or_mobile_number);
        // Five digits fail the app's own ten-digit check, so the field shows an error and no
        // request is sent.
        phone.setText("98765");
        signUp.findViewById(R.id.sign_up_text).performClick();
        assertEquals("Enter valid 10 digit Mobile Number", String.valueOf(phone.getError()));
        // An existing account's phone passes the local check but the server refuses it.
        phone.setText(newAccount(false)[1]);
        signUp.findViewById(R.id.sign_up_text).performClick();
        waitForText(signUp, "User already exists with this mobile number");
        assertNull(nextStarted(signUp));
        // The refused sign-up must not have created the Facebook account on the server.
        assertFalse(api("GET", "api/v1/users/exists/" + email, null, null).asBoolean());
    }

    // ---------------------------------------------------------------- shared with the other prelogin tests of tB

    static MainActivity openMain() {
        // With no user stored, StartActivity starts MainActivity, and that intent builds the
        // MainActivity that is returned.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        return Robolectric.buildActivity(MainActivity.class, nextStarted(start)).setup().get();
    }

    public static UserData storedUser() {
        // Starts the database when no activity has started it yet, so the stored user can be read
        // at any point in a test.
        if (!DbHandler.isStarted()) {
            DbHandler.start(RuntimeEnvironment.getApplication());
        }
        return DbHandler.getDbHandler().getUserData();
    }

    /** The Google button is pressed and Google's sign-in screen hands back the account. */
    static void googleHandsBack(MainActivity main, String email, String displayName) throws Exception {
        // The button's own inner button takes the press.
        ((ViewGroup) main.findViewById(R.id.google_login_button)).getChildAt(0).performClick();
        // The app must have started Google's sign-in action, whose intent is then answered as that
        // screen's result.
        Intent signInScreen = nextStarted(main);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signInScreen.getAction());
        // The account as Google's library keeps it (its JSON form); the ID token is what the app sends.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", "g-" + email.hashCode())
                .put("tokenId", "google-id-token").put("email", email).put("displayName", displayName)
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", "o").put("grantedScopes", new org.json.JSONArray().put("profile").put("email")).toString());
        // Delivered as an OK result for the sign-in screen's own intent, so MainActivity's
        // onActivityResult treats it as Google's answer; the expiration time is one hour after
        // now, in seconds.
        shadowOf(main).receiveResult(signInScreen, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    }

    /**
     * The Facebook button is pressed, Facebook's login screen hands back a token and the Graph
     * API the profile: the SDK's Graph calls are held (none reaches a network) and the one the app
     * made for the profile gets it, through the app's own callback.
     */
    static void facebookHandsBack(MainActivity main, String profile) throws Exception {
        // Graph calls go through the SDK's executor; replacing it queues each call here instead of
        // running it.
        final List<Runnable> graphCalls = new ArrayList<>();
        // The SDK's own executor is kept and put back in the finally block, even when an assertion
        // fails.
        Executor sdkExecutor = FacebookSdk.getExecutor();
        FacebookSdk.setExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                graphCalls.add(command);
            }
        });
        try {
            main.findViewById(R.id.fb_login_button).performClick();
            // The click must have started Facebook's login activity, whose intent carries the
            // request answered below.
            Intent loginScreen = nextStarted(main);
            assertEquals("com.facebook.FacebookActivity", loginScreen.getComponent().getClassName());
            // The request the login fragment sent is reused in the result, so the result answers
            // that same request.
            Parcelable request = loginScreen.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
            // A token for user 10001 with the email and public_profile permissions that expires in
            // one hour.
            AccessToken token = new AccessToken("fb-access-token", FacebookSdk.getApplicationId(), "10001", Arrays.asList("email", "public_profile"),
                    null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000L), new Date());
            // The login screen's result, LoginClient.Result (package-private), as its parcel carries it.
            Parcel parcel = Parcel.obtain();
            // The fields must be written in the order LoginClient.Result's CREATOR reads them:
            // code, token, two strings, request, then an int; a different order fails when the
            // parcel is read.
            parcel.writeString("SUCCESS");
            parcel.writeParcelable(token, 0);
            parcel.writeString(null);
            parcel.writeString(null);
            parcel.writeParcelable(request, 0);
            parcel.writeInt(-1);
            // Rewinds the parcel so that createFromParcel reads from the first field.
            parcel.setDataPosition(0);
            // The class is package-private, so its CREATOR is reached by reflection.
            Parcelable result = (Parcelable) ((Parcelable.Creator<?>) Class.forName("com.facebook.login.LoginClient$Result")
                    .getField("CREATOR").get(null)).createFromParcel(parcel);
            parcel.recycle();
            // Delivered as the login activity's OK result; the SDK then queues the profile request
            // on the held executor.
            shadowOf(main).receiveResult(loginScreen, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", result));
        } finally {
            FacebookSdk.setExecutor(sdkExecutor);
        }
        // Only queued calls from a GraphRequestAsyncTask are inspected; anything else the SDK
        // queued is dropped.
        for (Runnable call : graphCalls) {
            // An AsyncTask's future, whose task holds the batch of Graph requests.
            Object task = field(call, "this$0");
            // field returns null when no field of that name exists, and instanceof is false for
            // null, so unrelated runnables are skipped.
            if (task instanceof GraphRequestAsyncTask) {
                for (GraphRequest request : (GraphRequestBatch) field(task, "requests")) {
                    // The request's callback wraps the app's callback in a captured field; reading
                    // it reaches the app's GraphJSONObjectCallback.
                    Object callback = field(request.getCallback(), "val$callback");
                    if ("me".equals(request.getGraphPath()) && callback instanceof GraphRequest.GraphJSONObjectCallback) {
                        // The app must ask the "me" request for the email field, which the sign-up
                        // flow relies on.
                        assertTrue(request.getParameters().getString("fields").contains("email"));
                        ((GraphRequest.GraphJSONObjectCallback) callback).onCompleted(new JSONObject(profile), null);
                        // Only the first matching request is answered; the rest of the queue never
                        // runs.
                        return;
                    }
                }
            }
        }
        // Reached when no queued batch held a "me" request with the app's callback.
        fail("the app asked Facebook for no profile");
    }

    private static Object field(Object object, String name) throws Exception {
        // Walks from the object's class up through its superclasses, because the field may be
        // declared in any of them.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                // The fields read this way are private or synthetic, so access checks are switched
                // off first.
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        // Returns null when no class in the chain declares the name; callers use instanceof and do
        // not fail on it.
        return null;
    }

    static Intent started(final Activity activity) throws Exception {
        // A one-element array lets the polling callable hand its last result back out.
        final Intent[] next = new Intent[1];
        waitFor("a screen started by " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = nextStarted(activity);
                // Intents whose class name ends in Service are skipped, so a started service is
                // not mistaken for the next screen.
                return next[0] != null && !next[0].getComponent().getClassName().endsWith("Service");
            }
        });
        // This is the intent from the last poll, which waitFor has seen match.
        return next[0];
    }

    /** Whether the screen shows the text (a snackbar's, among others). */
    public static boolean shows(Activity activity, String text) {
        // Searches the whole window from its decor view, so it also finds views added outside the
        // layout, such as a snackbar's.
        return shows(activity.getWindow().getDecorView(), text);
    }

    /**
     * A depth-first search that needs the text to match exactly; it stops at the first TextView
     * that does.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void waitForText(final Activity activity, final String text) throws Exception {
        // Polls with shows until the text appears; waitFor decides how long to wait and how to
        // fail.
        waitFor("\"" + text + "\" on " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(activity, text);
            }
        });
    }
}
